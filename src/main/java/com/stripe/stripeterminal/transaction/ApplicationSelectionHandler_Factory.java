/*
 * Supplies ApplicationSelectionHandler objects that need no dependencies: create() returns the
 * single factory kept in the nested holder, and every get() forwards to newInstance(), which
 * constructs a new handler each time.
 */
package com.stripe.stripeterminal.transaction;

import y1.Provider;

public final class ApplicationSelectionHandler_Factory implements Provider<ApplicationSelectionHandler> {
  @Override
  public ApplicationSelectionHandler get() {
    return newInstance();
  }

  public static ApplicationSelectionHandler_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ApplicationSelectionHandler newInstance() {
    return new ApplicationSelectionHandler();
  }

  private static final class InstanceHolder {
    private static final ApplicationSelectionHandler_Factory INSTANCE = new ApplicationSelectionHandler_Factory();
  }
}
