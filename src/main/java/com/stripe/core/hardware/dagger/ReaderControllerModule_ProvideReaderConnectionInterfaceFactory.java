/*
 * Supplies a ReaderConnectionController by passing a ReaderController, read from the stored
 * provider when get runs, to ReaderControllerModule.INSTANCE. The module's result passes through
 * c_2.c before it is returned. The ReaderInfoController factory below draws on the same kind of
 * ReaderController provider.
 */
package com.stripe.core.hardware.dagger;

import com.stripe.core.hardware.ReaderConnectionController;
import com.stripe.core.hardware.ReaderController;

import m1.c_2;

import y1.a_2;

public final class ReaderControllerModule_ProvideReaderConnectionInterfaceFactory implements a_2<ReaderConnectionController> {
  private final a_2<ReaderController> readerControllerProvider;

  public ReaderControllerModule_ProvideReaderConnectionInterfaceFactory(
      a_2<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public ReaderConnectionController get() {
    return provideReaderConnectionInterface(readerControllerProvider.get());
  }

  public static ReaderControllerModule_ProvideReaderConnectionInterfaceFactory create(
      a_2<ReaderController> readerControllerProvider) {
    return new ReaderControllerModule_ProvideReaderConnectionInterfaceFactory(readerControllerProvider);
  }

  public static ReaderConnectionController provideReaderConnectionInterface(
      ReaderController readerController) {
    // This method is static, so a caller holding a ReaderController can get the connection
    // controller without building this factory.
    return c_2.c(ReaderControllerModule.INSTANCE.provideReaderConnectionInterface(readerController));
  }
}
