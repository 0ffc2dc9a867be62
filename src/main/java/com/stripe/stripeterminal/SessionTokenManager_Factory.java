/*
 * Hands out new SessionTokenManager objects, which need no dependencies, through one shared
 * factory instance.
 */
package com.stripe.stripeterminal;

import inject.Provider;

public final class SessionTokenManager_Factory implements Provider<SessionTokenManager> {
  @Override
  public SessionTokenManager get() {
    return newInstance();
  }

  public static SessionTokenManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionTokenManager newInstance() {
    return new SessionTokenManager();
  }

  /**
   * The holder class is initialized only when create() first reads INSTANCE, and JVM class
   * initialization runs once even under concurrent calls.
   */
  private static final class InstanceHolder {
    private static final SessionTokenManager_Factory INSTANCE = new SessionTokenManager_Factory();
  }
}
