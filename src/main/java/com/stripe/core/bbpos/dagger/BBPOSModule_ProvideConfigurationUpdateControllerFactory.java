/*
 * Supplies the ReaderConfigurationUpdateController by passing a
 * BBPOSReaderConfigurationUpdateController, read from the held a_2, to
 * BBPOSModule.provideConfigurationUpdateController. The result is returned after passing through
 * c_2.c. The declared return type is the hardware-level interface rather than the BBPOS class, so
 * callers depend only on that interface. Calls run through the constructor or create, then get(),
 * which forwards to the static provideConfigurationUpdateController.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSReaderConfigurationUpdateController;
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideConfigurationUpdateController(BBPOSReaderConfigurationUpdateController)}.
 * It is instantiated through
 * {@code BBPOSModule_ProvideConfigurationUpdateControllerFactory.create(module,
 * bbposReaderConfigurationUpdateControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideConfigurationUpdateControllerFactory implements a_2 {
  private final BBPOSModule module;

  /**
   * Queried on every get() call; the factory stores neither this source's result nor the module's.
   */
  private final a_2<BBPOSReaderConfigurationUpdateController> bbposReaderConfigurationUpdateControllerProvider;

  public BBPOSModule_ProvideConfigurationUpdateControllerFactory(BBPOSModule module,
      a_2<BBPOSReaderConfigurationUpdateController> bbposReaderConfigurationUpdateControllerProvider) {
    this.module = module;
    this.bbposReaderConfigurationUpdateControllerProvider = bbposReaderConfigurationUpdateControllerProvider;
  }

  @Override
  public ReaderConfigurationUpdateController get() {
    return provideConfigurationUpdateController(module, bbposReaderConfigurationUpdateControllerProvider.get());
  }

  public static BBPOSModule_ProvideConfigurationUpdateControllerFactory create(
      BBPOSModule module,
      a_2<BBPOSReaderConfigurationUpdateController> bbposReaderConfigurationUpdateControllerProvider) {
    return new BBPOSModule_ProvideConfigurationUpdateControllerFactory(module, bbposReaderConfigurationUpdateControllerProvider);
  }

  /**
   * Static so it can be called with ready arguments and no factory instance; get() uses it too.
   */
  public static ReaderConfigurationUpdateController provideConfigurationUpdateController(
      BBPOSModule instance,
      BBPOSReaderConfigurationUpdateController bbposReaderConfigurationUpdateController) {
    return c_2.c(instance.provideConfigurationUpdateController(bbposReaderConfigurationUpdateController));
  }
}
