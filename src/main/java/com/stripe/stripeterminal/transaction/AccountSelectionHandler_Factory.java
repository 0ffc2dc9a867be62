/*
 * Builds AccountSelectionHandler objects that need no inputs: create() returns one shared factory,
 * and get() and newInstance() each make a new handler per call.
 */
package com.stripe.stripeterminal.transaction;

import y1.Provider;

public final class AccountSelectionHandler_Factory implements Provider<AccountSelectionHandler> {
  @Override
  public AccountSelectionHandler get() {
    return newInstance();
  }

  public static AccountSelectionHandler_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AccountSelectionHandler newInstance() {
    return new AccountSelectionHandler();
  }

  /**
   * The JVM initializes this holder, and so INSTANCE, only when create() first reads it, which
   * makes the shared factory lazy.
   */
  private static final class InstanceHolder {
    private static final AccountSelectionHandler_Factory INSTANCE = new AccountSelectionHandler_Factory();
  }
}
