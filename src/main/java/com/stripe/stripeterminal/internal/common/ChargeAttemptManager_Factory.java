/*
 * Supplies ChargeAttemptManager objects through a Provider whose get() builds a new manager on
 * every call, while create() always hands back one shared factory.
 */
package com.stripe.stripeterminal.internal.common;

import y1.Provider;

public final class ChargeAttemptManager_Factory implements Provider<ChargeAttemptManager> {
  @Override
  public ChargeAttemptManager get() {
    return newInstance();
  }

  public static ChargeAttemptManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChargeAttemptManager newInstance() {
    return new ChargeAttemptManager();
  }

  /**
   * Holder idiom: the JVM initialises INSTANCE once, and only when create() first touches this
   * nested class.
   */
  private static final class InstanceHolder {
    private static final ChargeAttemptManager_Factory INSTANCE = new ChargeAttemptManager_Factory();
  }
}
