/*
 * Supplies a TraceFactory by fetching a Clock from clockProvider on each get() call and passing it
 * to CoreLogModule.INSTANCE.provideTraceFactory. The static create() and provideTraceFactory let
 * callers build the factory or the TraceFactory directly.
 */
package com.stripe.core.stripeterminal.log.dagger;

import com.stripe.core.stripeterminal.log.TraceFactory;
import com.stripe.core.time.Clock;

import preconditions.Preconditions;

import provider.Provider;

public final class CoreLogModule_ProvideTraceFactoryFactory implements Provider<TraceFactory> {
  private final Provider<Clock> clockProvider;

  public CoreLogModule_ProvideTraceFactoryFactory(Provider<Clock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  @Override
  public TraceFactory get() {
    return provideTraceFactory(clockProvider.get());
  }

  public static CoreLogModule_ProvideTraceFactoryFactory create(Provider<Clock> clockProvider) {
    return new CoreLogModule_ProvideTraceFactoryFactory(clockProvider);
  }

  public static TraceFactory provideTraceFactory(Clock clock) {
    // Follows the same path as get() for callers that already hold a Clock, and the result also
    // passes through Preconditions.checkNotNull.
    return Preconditions.checkNotNull(CoreLogModule.INSTANCE.provideTraceFactory(clock));
  }
}
