/*
 * Hands Dagger the computation CoroutineDispatcher that the singleton SchedulingModule supplies.
 * The factory holds no state, so one shared instance serves every request.
 */
package com.stripe.core.scheduling.dagger;

import kotlinx.coroutines.CoroutineDispatcher;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SchedulingModule_ProvideComputationDispatcherFactory implements Provider<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideComputationDispatcher();
  }

  public static SchedulingModule_ProvideComputationDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideComputationDispatcher() {
    // Each call asks the module again, and a null result fails fast with NullPointerException
    // through Preconditions.
    return Preconditions.checkNotNullFromProvides(SchedulingModule.INSTANCE.provideComputationDispatcher());
  }

  private static final class InstanceHolder {
    private static final SchedulingModule_ProvideComputationDispatcherFactory INSTANCE = new SchedulingModule_ProvideComputationDispatcherFactory();
  }
}
