/*
 * Wraps a ReaderController provider to make CollectPaymentPresentHandler objects; create() builds
 * a new factory on each call rather than reusing one, and get() asks the provider for a controller
 * every time it builds a handler.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.ReaderController;

import y1.Provider;

public final class CollectPaymentPresentHandler_Factory implements Provider<CollectPaymentPresentHandler> {
  private final Provider<ReaderController> readerControllerProvider;

  public CollectPaymentPresentHandler_Factory(
      Provider<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public CollectPaymentPresentHandler get() {
    // The controller is looked up once per handler and never cached in the factory.
    return newInstance(readerControllerProvider.get());
  }

  public static CollectPaymentPresentHandler_Factory create(
      Provider<ReaderController> readerControllerProvider) {
    return new CollectPaymentPresentHandler_Factory(readerControllerProvider);
  }

  public static CollectPaymentPresentHandler newInstance(ReaderController readerController) {
    return new CollectPaymentPresentHandler(readerController);
  }
}
