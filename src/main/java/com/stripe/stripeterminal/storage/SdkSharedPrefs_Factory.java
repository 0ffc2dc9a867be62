/*
 * Supplies SdkSharedPrefs objects built from a Context and a Scheduler, each taken from a
 * provider. get() reads both providers on each call and passes the values to newInstance, so every
 * call yields a new SdkSharedPrefs; create() only wraps the providers.
 */
package com.stripe.stripeterminal.storage;

import android.content.Context;

import scheduling.Scheduler;

import y1.Provider;

public final class SdkSharedPrefs_Factory implements Provider<SdkSharedPrefs> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<Scheduler> ioSchedulerProvider;

  public SdkSharedPrefs_Factory(Provider<Context> applicationContextProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  @Override
  public SdkSharedPrefs get() {
    return newInstance(applicationContextProvider.get(), ioSchedulerProvider.get());
  }

  public static SdkSharedPrefs_Factory create(Provider<Context> applicationContextProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    return new SdkSharedPrefs_Factory(applicationContextProvider, ioSchedulerProvider);
  }

  /**
   * Lets callers that already hold the Context and Scheduler build the object without going
   * through the providers.
   */
  public static SdkSharedPrefs newInstance(Context applicationContext, Scheduler ioScheduler) {
    return new SdkSharedPrefs(applicationContext, ioScheduler);
  }
}
