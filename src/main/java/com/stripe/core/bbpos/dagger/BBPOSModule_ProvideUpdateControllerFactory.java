/*
 * Supplies a ReaderUpdateController by handing a BBPOSReaderUpdateController from the held a_2 to
 * BBPOSModule.provideUpdateController, returning the result after it passes through c_2.c.
 * BBPOSManagementModule_ProvideUpdateControllerFactory has the same input and output but calls
 * BBPOSManagementModule instead. Which of the two factories is wired decides which module builds
 * the update controller.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSReaderUpdateController;
import com.stripe.core.hardware.updates.ReaderUpdateController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideUpdateController(BBPOSReaderUpdateController)}. It is instantiated
 * through
 * {@code BBPOSModule_ProvideUpdateControllerFactory.create(module,
 * bbposReaderUpdateControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideUpdateControllerFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<BBPOSReaderUpdateController> bbposReaderUpdateControllerProvider;

  public BBPOSModule_ProvideUpdateControllerFactory(BBPOSModule module,
      a_2<BBPOSReaderUpdateController> bbposReaderUpdateControllerProvider) {
    this.module = module;
    this.bbposReaderUpdateControllerProvider = bbposReaderUpdateControllerProvider;
  }

  @Override
  public ReaderUpdateController get() {
    // Each call fetches the update controller again and reruns the module method; the factory
    // keeps no instance.
    return provideUpdateController(module, bbposReaderUpdateControllerProvider.get());
  }

  public static BBPOSModule_ProvideUpdateControllerFactory create(BBPOSModule module,
      a_2<BBPOSReaderUpdateController> bbposReaderUpdateControllerProvider) {
    return new BBPOSModule_ProvideUpdateControllerFactory(module, bbposReaderUpdateControllerProvider);
  }

  /**
   * Holds the single call into the module, and both get() and direct callers go through it.
   */
  public static ReaderUpdateController provideUpdateController(BBPOSModule instance,
      BBPOSReaderUpdateController bbposReaderUpdateController) {
    return c_2.c(instance.provideUpdateController(bbposReaderUpdateController));
  }
}
