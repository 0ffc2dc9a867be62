/*
 * Turns SdkSharedPrefs into the core SharedPrefs type by way of StorageModule. get() fetches an
 * SdkSharedPrefs from its provider, and the static provideSharedPrefs passes it to the module's
 * provideSharedPrefs and returns the result through Preconditions.checkNotNull.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.core.storage.SharedPrefs;
import com.stripe.stripeterminal.storage.SdkSharedPrefs;

import checks.Preconditions;

import inject.Provider;

public final class StorageModule_ProvideSharedPrefsFactory implements Provider {
  private final StorageModule module;

  private final Provider<SdkSharedPrefs> sdkSharedPrefsProvider;

  public StorageModule_ProvideSharedPrefsFactory(StorageModule module,
      Provider<SdkSharedPrefs> sdkSharedPrefsProvider) {
    this.module = module;
    this.sdkSharedPrefsProvider = sdkSharedPrefsProvider;
  }

  @Override
  public SharedPrefs get() {
    // The SdkSharedPrefs provider is consulted on every call, and this factory keeps no instance
    // between calls.
    return provideSharedPrefs(module, sdkSharedPrefsProvider.get());
  }

  public static StorageModule_ProvideSharedPrefsFactory create(StorageModule module,
      Provider<SdkSharedPrefs> sdkSharedPrefsProvider) {
    return new StorageModule_ProvideSharedPrefsFactory(module, sdkSharedPrefsProvider);
  }

  public static SharedPrefs provideSharedPrefs(StorageModule instance,
      SdkSharedPrefs sdkSharedPrefs) {
    return Preconditions.checkNotNull(instance.provideSharedPrefs(sdkSharedPrefs));
  }
}
