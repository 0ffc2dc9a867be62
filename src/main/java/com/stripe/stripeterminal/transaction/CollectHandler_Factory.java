/*
 * Creates CollectHandler objects around a ReaderController: get() fetches a controller from the
 * stored provider at call time and hands it to newInstance(), so each handler uses whatever that
 * provider returns then.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.ReaderController;

import y1.Provider;

public final class CollectHandler_Factory implements Provider<CollectHandler> {
  private final Provider<ReaderController> readerControllerProvider;

  public CollectHandler_Factory(Provider<ReaderController> readerControllerProvider) {
    this.readerControllerProvider = readerControllerProvider;
  }

  @Override
  public CollectHandler get() {
    return newInstance(readerControllerProvider.get());
  }

  public static CollectHandler_Factory create(Provider<ReaderController> readerControllerProvider) {
    return new CollectHandler_Factory(readerControllerProvider);
  }

  /**
   * Usable directly when a ReaderController is already at hand, with no factory involved.
   */
  public static CollectHandler newInstance(ReaderController readerController) {
    return new CollectHandler(readerController);
  }
}
