/*
 * Produces PaymentCompleteHandler objects from a ReaderStatusListener: get() takes a listener from
 * the stored provider and passes it to newInstance(), which constructs a new handler each time.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.status.ReaderStatusListener;

import y1.Provider;

public final class PaymentCompleteHandler_Factory implements Provider<PaymentCompleteHandler> {
  private final Provider<ReaderStatusListener> statusListenerProvider;

  public PaymentCompleteHandler_Factory(Provider<ReaderStatusListener> statusListenerProvider) {
    this.statusListenerProvider = statusListenerProvider;
  }

  @Override
  public PaymentCompleteHandler get() {
    // The listener is fetched anew on each get() and never held by the factory.
    return newInstance(statusListenerProvider.get());
  }

  public static PaymentCompleteHandler_Factory create(
      Provider<ReaderStatusListener> statusListenerProvider) {
    return new PaymentCompleteHandler_Factory(statusListenerProvider);
  }

  public static PaymentCompleteHandler newInstance(ReaderStatusListener statusListener) {
    return new PaymentCompleteHandler(statusListener);
  }
}
