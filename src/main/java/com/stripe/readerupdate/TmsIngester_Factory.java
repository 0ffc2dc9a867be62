/*
 * Supplies new TmsIngester instances; because they need no dependencies, a single factory object
 * is shared.
 */
package com.stripe.readerupdate;

import provider.Provider;

public final class TmsIngester_Factory implements Provider<TmsIngester> {
  @Override
  public TmsIngester get() {
    return newInstance();
  }

  public static TmsIngester_Factory create() {
    // The JVM initializes InstanceHolder only on first access, so the factory is created lazily
    // and every create() returns that same object.
    return InstanceHolder.INSTANCE;
  }

  public static TmsIngester newInstance() {
    return new TmsIngester();
  }

  private static final class InstanceHolder {
    private static final TmsIngester_Factory INSTANCE = new TmsIngester_Factory();
  }
}
