/*
 * Supplies a Boolean flag by calling providesOnReaderTippingEnabled on a stored FeatureFlagModule
 * with a FeatureFlagsRepository read from its provider. The module comes in as a constructor
 * argument rather than a shared INSTANCE, so create takes it too.
 */
package com.stripe.core.featureflag.dagger;

import com.stripe.core.featureflag.FeatureFlagsRepository;

import y1.a_2;

public final class FeatureFlagModule_ProvidesOnReaderTippingEnabledFactory implements a_2<Boolean> {
  private final FeatureFlagModule module;

  private final a_2<FeatureFlagsRepository> featureFlagsRepositoryProvider;

  public FeatureFlagModule_ProvidesOnReaderTippingEnabledFactory(FeatureFlagModule module,
      a_2<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    this.module = module;
    this.featureFlagsRepositoryProvider = featureFlagsRepositoryProvider;
  }

  @Override
  public Boolean get() {
    // The primitive boolean from the static method is autoboxed into the Boolean this get returns.
    return providesOnReaderTippingEnabled(module, featureFlagsRepositoryProvider.get());
  }

  public static FeatureFlagModule_ProvidesOnReaderTippingEnabledFactory create(
      FeatureFlagModule module,
      a_2<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    return new FeatureFlagModule_ProvidesOnReaderTippingEnabledFactory(module, featureFlagsRepositoryProvider);
  }

  public static boolean providesOnReaderTippingEnabled(FeatureFlagModule instance,
      FeatureFlagsRepository featureFlagsRepository) {
    // The value is computed again on each call to get.
    return instance.providesOnReaderTippingEnabled(featureFlagsRepository);
  }
}
