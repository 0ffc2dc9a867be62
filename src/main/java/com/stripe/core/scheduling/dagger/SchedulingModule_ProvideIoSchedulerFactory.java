/*
 * Serves the IO Scheduler from the SchedulingModule singleton. create() always returns the same
 * stateless factory from its lazy holder.
 */
package com.stripe.core.scheduling.dagger;

import dagger.internal.Preconditions;

import reactive.Scheduler;

import javax.inject.Provider;

public final class SchedulingModule_ProvideIoSchedulerFactory implements Provider<Scheduler> {
  @Override
  public Scheduler get() {
    return provideIoScheduler();
  }

  public static SchedulingModule_ProvideIoSchedulerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Scheduler provideIoScheduler() {
    // A null from the module raises NullPointerException through Dagger's Preconditions check.
    return Preconditions.checkNotNullFromProvides(SchedulingModule.INSTANCE.provideIoScheduler());
  }

  private static final class InstanceHolder {
    private static final SchedulingModule_ProvideIoSchedulerFactory INSTANCE = new SchedulingModule_ProvideIoSchedulerFactory();
  }
}
