/*
 * Makes ConnectHandler objects from a ReaderController: the constructor only stores the provider,
 * and get() resolves a controller and passes it to newInstance(), which builds a new handler every
 * time.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.ReaderController;

import y1.Provider;

public final class ConnectHandler_Factory implements Provider<ConnectHandler> {
  private final Provider<ReaderController> readerControllerProvider;

  public ConnectHandler_Factory(Provider<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public ConnectHandler get() {
    return newInstance(readerControllerProvider.get());
  }

  /**
   * Each call returns a separate factory over the same provider.
   */
  public static ConnectHandler_Factory create(Provider<ReaderController> readerControllerProvider) {
    return new ConnectHandler_Factory(readerControllerProvider);
  }

  public static ConnectHandler newInstance(ReaderController readerController) {
    return new ConnectHandler(readerController);
  }
}
