/*
 * Supplies TraceFactory objects that wrap the Clock from the injected provider; the factory stores
 * only that provider.
 */
package com.stripe.core.stripeterminal.log;

import com.stripe.core.time.Clock;

import javax.inject.Provider;

public final class TraceFactory_Factory implements Provider<TraceFactory> {
  private final Provider<Clock> clockProvider;

  public TraceFactory_Factory(Provider<Clock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  @Override
  public TraceFactory get() {
    // Builds a new TraceFactory on every call and queries the clock provider each time.
    return newInstance(clockProvider.get());
  }

  public static TraceFactory_Factory create(Provider<Clock> clockProvider) {
    return new TraceFactory_Factory(clockProvider);
  }

  public static TraceFactory newInstance(Clock clock) {
    return new TraceFactory(clock);
  }
}
