/*
 * Builds ReaderInfoHandler objects around a ReaderController: the provider passed to the
 * constructor or create() is asked for a controller on each get(), and that controller goes to
 * newInstance(), which makes a new handler.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.ReaderController;

import y1.Provider;

public final class ReaderInfoHandler_Factory implements Provider<ReaderInfoHandler> {
  private final Provider<ReaderController> readerControllerProvider;

  public ReaderInfoHandler_Factory(Provider<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public ReaderInfoHandler get() {
    return newInstance(readerControllerProvider.get());
  }

  public static ReaderInfoHandler_Factory create(
      Provider<ReaderController> readerControllerProvider) {
    return new ReaderInfoHandler_Factory(readerControllerProvider);
  }

  public static ReaderInfoHandler newInstance(ReaderController readerController) {
    return new ReaderInfoHandler(readerController);
  }
}
