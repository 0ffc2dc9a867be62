/*
 * Supplies the ReaderController by passing a BBPOSReaderController, taken from the held a_2, to
 * BBPOSModule.provideReaderController. The module's result is returned after passing through
 * c_2.c. Callers receive the general ReaderController type, not the BBPOS class. get() delegates
 * to the static provideReaderController, which holds the single call into the module.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSReaderController;
import com.stripe.core.hardware.ReaderController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideReaderController(BBPOSReaderController)}. It is instantiated through
 * {@code BBPOSModule_ProvideReaderControllerFactory.create(module,
 * bbposReaderControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideReaderControllerFactory implements a_2 {
  private final BBPOSModule module;

  /**
   * Read again on each get(); nothing from it is kept in this factory.
   */
  private final a_2<BBPOSReaderController> bbposReaderControllerProvider;

  public BBPOSModule_ProvideReaderControllerFactory(BBPOSModule module,
      a_2<BBPOSReaderController> bbposReaderControllerProvider) {
    this.module = module;
    this.bbposReaderControllerProvider = bbposReaderControllerProvider;
  }

  @Override
  public ReaderController get() {
    return provideReaderController(module, bbposReaderControllerProvider.get());
  }

  public static BBPOSModule_ProvideReaderControllerFactory create(BBPOSModule module,
      a_2<BBPOSReaderController> bbposReaderControllerProvider) {
    return new BBPOSModule_ProvideReaderControllerFactory(module, bbposReaderControllerProvider);
  }

  /**
   * Static so code that holds a module and a reader controller can skip building a factory.
   */
  public static ReaderController provideReaderController(BBPOSModule instance,
      BBPOSReaderController bbposReaderController) {
    return c_2.c(instance.provideReaderController(bbposReaderController));
  }
}
