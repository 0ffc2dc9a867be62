/*
 * Supplies a ReaderUpdateController by taking a BBPOSReaderUpdateController from the held a_2 and
 * passing it to BBPOSManagementModule.provideUpdateController, then returning what c_2.c gives
 * back for that result. An instance is built through the constructor or the static create, and its
 * get() delegates to the static provideUpdateController. Callers that already hold both arguments
 * can call that static method directly.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSReaderUpdateController;
import com.stripe.core.hardware.updates.ReaderUpdateController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSManagementModule#provideUpdateController(BBPOSReaderUpdateController)}. It is
 * instantiated through {@code BBPOSManagementModule_ProvideUpdateControllerFactory.create(module,
 * bbposReaderUpdateControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSManagementModule_ProvideUpdateControllerFactory implements a_2 {
  private final BBPOSManagementModule module;

  /**
   * Read on every get() call, and the factory keeps neither this source's value nor the module's,
   * so how often a new controller appears depends on this source and on the module.
   */
  private final a_2<BBPOSReaderUpdateController> bbposReaderUpdateControllerProvider;

  public BBPOSManagementModule_ProvideUpdateControllerFactory(BBPOSManagementModule module,
      a_2<BBPOSReaderUpdateController> bbposReaderUpdateControllerProvider) {
    this.module = module;
    this.bbposReaderUpdateControllerProvider = bbposReaderUpdateControllerProvider;
  }

  @Override
  public ReaderUpdateController get() {
    return provideUpdateController(module, bbposReaderUpdateControllerProvider.get());
  }

  public static BBPOSManagementModule_ProvideUpdateControllerFactory create(
      BBPOSManagementModule module,
      a_2<BBPOSReaderUpdateController> bbposReaderUpdateControllerProvider) {
    return new BBPOSManagementModule_ProvideUpdateControllerFactory(module, bbposReaderUpdateControllerProvider);
  }

  public static ReaderUpdateController provideUpdateController(BBPOSManagementModule instance,
      BBPOSReaderUpdateController bbposReaderUpdateController) {
    return c_2.c(instance.provideUpdateController(bbposReaderUpdateController));
  }
}
