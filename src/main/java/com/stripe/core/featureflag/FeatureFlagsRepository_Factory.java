/*
 * Builds a FeatureFlagsRepository on top of a FeatureFlagSharedPrefs taken from the stored
 * provider each time get is called. newInstance builds one directly from prefs the caller already
 * holds.
 */
package com.stripe.core.featureflag;

import y1.a_2;

public final class FeatureFlagsRepository_Factory implements a_2<FeatureFlagsRepository> {
  private final a_2<FeatureFlagSharedPrefs> sharedPrefsProvider;

  public FeatureFlagsRepository_Factory(a_2<FeatureFlagSharedPrefs> sharedPrefsProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  @Override
  public FeatureFlagsRepository get() {
    // Each call makes a new repository around the prefs object the provider returns.
    return newInstance(sharedPrefsProvider.get());
  }

  public static FeatureFlagsRepository_Factory create(
      a_2<FeatureFlagSharedPrefs> sharedPrefsProvider) {
    return new FeatureFlagsRepository_Factory(sharedPrefsProvider);
  }

  public static FeatureFlagsRepository newInstance(FeatureFlagSharedPrefs sharedPrefs) {
    return new FeatureFlagsRepository(sharedPrefs);
  }
}
