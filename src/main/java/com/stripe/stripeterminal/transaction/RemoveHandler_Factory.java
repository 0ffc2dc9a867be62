/*
 * Makes RemoveHandler objects from a ReaderController: get() resolves a controller through the
 * stored provider and passes it to newInstance(), which returns a new handler per call.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.ReaderController;

import y1.Provider;

public final class RemoveHandler_Factory implements Provider<RemoveHandler> {
  private final Provider<ReaderController> readerControllerProvider;

  public RemoveHandler_Factory(Provider<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public RemoveHandler get() {
    return newInstance(readerControllerProvider.get());
  }

  /**
   * Returns a new factory on every call; no instance is shared.
   */
  public static RemoveHandler_Factory create(Provider<ReaderController> readerControllerProvider) {
    return new RemoveHandler_Factory(readerControllerProvider);
  }

  public static RemoveHandler newInstance(ReaderController readerController) {
    return new RemoveHandler(readerController);
  }
}
