/*
 * Provides the CoroutineScope that SchedulingModule returns from provideGlobalScope. The factory
 * holds no fields and is reused through a lazily built holder.
 */
package com.stripe.core.scheduling.dagger;

import kotlinx.coroutines.CoroutineScope;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SchedulingModule_ProvideGlobalScopeFactory implements Provider<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideGlobalScope();
  }

  public static SchedulingModule_ProvideGlobalScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideGlobalScope() {
    // A null from the module becomes a NullPointerException here instead of an injected null.
    return Preconditions.checkNotNullFromProvides(SchedulingModule.INSTANCE.provideGlobalScope());
  }

  private static final class InstanceHolder {
    private static final SchedulingModule_ProvideGlobalScopeFactory INSTANCE = new SchedulingModule_ProvideGlobalScopeFactory();
  }
}
