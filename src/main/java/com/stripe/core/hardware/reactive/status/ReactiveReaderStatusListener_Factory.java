/*
 * Creates ReactiveReaderStatusListener objects for Dagger. The listener needs no dependencies, so
 * get() simply calls its no-argument constructor and returns a new listener each time.
 */
package com.stripe.core.hardware.reactive.status;

import javax.inject.Provider;

public final class ReactiveReaderStatusListener_Factory implements Provider<ReactiveReaderStatusListener> {
  @Override
  public ReactiveReaderStatusListener get() {
    return newInstance();
  }

  public static ReactiveReaderStatusListener_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReactiveReaderStatusListener newInstance() {
    return new ReactiveReaderStatusListener();
  }

  /**
   * Holds the single shared factory. The JVM initializes this class only when create() first
   * touches it, so the instance is built lazily and exactly once.
   */
  private static final class InstanceHolder {
    private static final ReactiveReaderStatusListener_Factory INSTANCE = new ReactiveReaderStatusListener_Factory();
  }
}
