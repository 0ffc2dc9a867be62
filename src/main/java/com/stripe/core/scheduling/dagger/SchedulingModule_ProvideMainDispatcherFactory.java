/*
 * Provides the main CoroutineDispatcher that SchedulingModule returns, without caching it in the
 * factory; every get() asks the module afresh.
 */
package com.stripe.core.scheduling.dagger;

import kotlinx.coroutines.CoroutineDispatcher;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SchedulingModule_ProvideMainDispatcherFactory implements Provider<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideMainDispatcher();
  }

  public static SchedulingModule_ProvideMainDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideMainDispatcher() {
    // Fails with NullPointerException if the module returns null, so injection sites never receive
    // a null dispatcher.
    return Preconditions.checkNotNullFromProvides(SchedulingModule.INSTANCE.provideMainDispatcher());
  }

  private static final class InstanceHolder {
    private static final SchedulingModule_ProvideMainDispatcherFactory INSTANCE = new SchedulingModule_ProvideMainDispatcherFactory();
  }
}
