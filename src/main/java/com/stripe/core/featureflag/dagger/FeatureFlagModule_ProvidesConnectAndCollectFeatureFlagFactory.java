/*
 * Supplies a Boolean flag by calling providesConnectAndCollectFeatureFlag on a stored
 * FeatureFlagModule with a FeatureFlagsRepository fetched from its provider. Unlike the module
 * factories here that use a shared INSTANCE, the module is an object passed in, so create and the
 * constructor both need it.
 */
package com.stripe.core.featureflag.dagger;

import com.stripe.core.featureflag.FeatureFlagsRepository;

import y1.a_2;

public final class FeatureFlagModule_ProvidesConnectAndCollectFeatureFlagFactory implements a_2<Boolean> {
  private final FeatureFlagModule module;

  private final a_2<FeatureFlagsRepository> featureFlagsRepositoryProvider;

  public FeatureFlagModule_ProvidesConnectAndCollectFeatureFlagFactory(FeatureFlagModule module,
      a_2<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    this.module = module;
    this.featureFlagsRepositoryProvider = featureFlagsRepositoryProvider;
  }

  @Override
  public Boolean get() {
    // The static method returns a primitive boolean, and returning it here autoboxes it to Boolean
    // to match the provider type.
    return providesConnectAndCollectFeatureFlag(module, featureFlagsRepositoryProvider.get());
  }

  public static FeatureFlagModule_ProvidesConnectAndCollectFeatureFlagFactory create(
      FeatureFlagModule module,
      a_2<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    return new FeatureFlagModule_ProvidesConnectAndCollectFeatureFlagFactory(module, featureFlagsRepositoryProvider);
  }

  /**
   * Nothing is cached, so the flag is worked out again on every get call.
   */
  public static boolean providesConnectAndCollectFeatureFlag(FeatureFlagModule instance,
      FeatureFlagsRepository featureFlagsRepository) {
    return instance.providesConnectAndCollectFeatureFlag(featureFlagsRepository);
  }
}
