/*
 * Derives FeatureFlagSharedPrefs from SdkSharedPrefs. get() resolves the SdkSharedPrefs provider
 * and passes the result, with the stored StorageModule, to provideFeatureFlagSharedPrefs. That
 * method calls the module method of the same name and returns its result through
 * Preconditions.checkNotNull.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.core.featureflag.FeatureFlagSharedPrefs;
import com.stripe.stripeterminal.storage.SdkSharedPrefs;

import checks.Preconditions;

import inject.Provider;

public final class StorageModule_ProvideFeatureFlagSharedPrefsFactory implements Provider {
  private final StorageModule module;

  /**
   * StorageModule_ProvideSharedPrefsFactory takes the same source type. Both factories give the
   * module an SdkSharedPrefs and differ only in the module method they call.
   */
  private final Provider<SdkSharedPrefs> sdkSharedPrefsProvider;

  public StorageModule_ProvideFeatureFlagSharedPrefsFactory(StorageModule module,
      Provider<SdkSharedPrefs> sdkSharedPrefsProvider) {
    this.module = module;
    this.sdkSharedPrefsProvider = sdkSharedPrefsProvider;
  }

  @Override
  public FeatureFlagSharedPrefs get() {
    return provideFeatureFlagSharedPrefs(module, sdkSharedPrefsProvider.get());
  }

  public static StorageModule_ProvideFeatureFlagSharedPrefsFactory create(StorageModule module,
      Provider<SdkSharedPrefs> sdkSharedPrefsProvider) {
    return new StorageModule_ProvideFeatureFlagSharedPrefsFactory(module, sdkSharedPrefsProvider);
  }

  public static FeatureFlagSharedPrefs provideFeatureFlagSharedPrefs(StorageModule instance,
      SdkSharedPrefs sdkSharedPrefs) {
    return Preconditions.checkNotNull(instance.provideFeatureFlagSharedPrefs(sdkSharedPrefs));
  }
}
