/*
 * Exposes the computation Scheduler from the SchedulingModule singleton to Dagger through a
 * stateless factory that every call to create() shares.
 */
package com.stripe.core.scheduling.dagger;

import dagger.internal.Preconditions;

import reactive.Scheduler;

import javax.inject.Provider;

public final class SchedulingModule_ProvideComputationSchedulerFactory implements Provider<Scheduler> {
  @Override
  public Scheduler get() {
    return provideComputationScheduler();
  }

  public static SchedulingModule_ProvideComputationSchedulerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Scheduler provideComputationScheduler() {
    // Delegates to the module on every call. Preconditions throws NullPointerException if the
    // module yields null.
    return Preconditions.checkNotNullFromProvides(SchedulingModule.INSTANCE.provideComputationScheduler());
  }

  private static final class InstanceHolder {
    private static final SchedulingModule_ProvideComputationSchedulerFactory INSTANCE = new SchedulingModule_ProvideComputationSchedulerFactory();
  }
}
