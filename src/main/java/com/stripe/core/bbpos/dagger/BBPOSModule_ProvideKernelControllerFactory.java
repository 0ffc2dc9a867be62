/*
 * Maps the BBPOS EMV KernelController to the hardware-level EMV KernelController through
 * BBPOSModule.provideKernelController, returning the result after it passes through c_2.c. Two
 * unrelated types share the simple name KernelController: the imported one is the input and the
 * fully qualified one is the output.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.emv.KernelController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideKernelController(KernelController)}. It is instantiated through
 * {@code BBPOSModule_ProvideKernelControllerFactory.create(module, bbposKernelControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideKernelControllerFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<KernelController> bbposKernelControllerProvider;

  public BBPOSModule_ProvideKernelControllerFactory(BBPOSModule module,
      a_2<KernelController> bbposKernelControllerProvider) {
    this.module = module;
    this.bbposKernelControllerProvider = bbposKernelControllerProvider;
  }

  /**
   * Written fully qualified because the simple name KernelController already means the imported
   * BBPOS class in this file; shortening it would change the return type, and the same holds for
   * the static method below.
   */
  @Override
  public com.stripe.core.hardware.emv.KernelController get() {
    return provideKernelController(module, bbposKernelControllerProvider.get());
  }

  public static BBPOSModule_ProvideKernelControllerFactory create(BBPOSModule module,
      a_2<KernelController> bbposKernelControllerProvider) {
    return new BBPOSModule_ProvideKernelControllerFactory(module, bbposKernelControllerProvider);
  }

  public static com.stripe.core.hardware.emv.KernelController provideKernelController(
      BBPOSModule instance, KernelController bbposKernelController) {
    return c_2.c(instance.provideKernelController(bbposKernelController));
  }
}
