/*
 * Produces ChargeAttemptSummaryHandler objects without dependencies; create() hands back one
 * holder-owned factory, and get() and newInstance() each construct a new handler, so callers
 * sharing the factory still get separate handlers.
 */
package com.stripe.stripeterminal.transaction;

import y1.Provider;

public final class ChargeAttemptSummaryHandler_Factory implements Provider<ChargeAttemptSummaryHandler> {
  @Override
  public ChargeAttemptSummaryHandler get() {
    return newInstance();
  }

  public static ChargeAttemptSummaryHandler_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChargeAttemptSummaryHandler newInstance() {
    return new ChargeAttemptSummaryHandler();
  }

  private static final class InstanceHolder {
    private static final ChargeAttemptSummaryHandler_Factory INSTANCE = new ChargeAttemptSummaryHandler_Factory();
  }
}
