/*
 * Supplies PaymentProcessingHandler objects that need no inputs: create() returns one shared
 * factory from the nested holder, while get() and newInstance() each construct a new handler.
 */
package com.stripe.stripeterminal.transaction;

import y1.Provider;

public final class PaymentProcessingHandler_Factory implements Provider<PaymentProcessingHandler> {
  @Override
  public PaymentProcessingHandler get() {
    return newInstance();
  }

  public static PaymentProcessingHandler_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PaymentProcessingHandler newInstance() {
    return new PaymentProcessingHandler();
  }

  private static final class InstanceHolder {
    private static final PaymentProcessingHandler_Factory INSTANCE = new PaymentProcessingHandler_Factory();
  }
}
