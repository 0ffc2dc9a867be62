/*
 * Supplies a ReaderInfoController by passing a ReaderController, read from the stored provider at
 * get time, to ReaderControllerModule.INSTANCE, with the result passed through c_2.c. It mirrors
 * the connection-controller factory above, differing only in which module method is called.
 */
package com.stripe.core.hardware.dagger;

import com.stripe.core.hardware.ReaderController;
import com.stripe.core.hardware.ReaderInfoController;

import m1.c_2;

import y1.a_2;

public final class ReaderControllerModule_ProvideReaderInfoInterfaceFactory implements a_2<ReaderInfoController> {
  private final a_2<ReaderController> readerControllerProvider;

  public ReaderControllerModule_ProvideReaderInfoInterfaceFactory(
      a_2<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public ReaderInfoController get() {
    return provideReaderInfoInterface(readerControllerProvider.get());
  }

  public static ReaderControllerModule_ProvideReaderInfoInterfaceFactory create(
      a_2<ReaderController> readerControllerProvider) {
    return new ReaderControllerModule_ProvideReaderInfoInterfaceFactory(readerControllerProvider);
  }

  public static ReaderInfoController provideReaderInfoInterface(
      ReaderController readerController) {
    // The ReaderController argument goes straight to the module's shared instance, so no factory
    // object is needed here.
    return c_2.c(ReaderControllerModule.INSTANCE.provideReaderInfoInterface(readerController));
  }
}
