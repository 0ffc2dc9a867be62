/*
 * Builds ArmadaIngester instances from an UpdateClient, a Reader provider and a
 * FeatureFlagsRepository. Each get() fetches the update client and the feature flags repository
 * once. The Reader provider is passed on without being called, so the ingester obtains a Reader
 * when it needs one, not when it is built.
 */
package com.stripe.readerupdate;

import com.stripe.core.featureflag.FeatureFlagsRepository;
import com.stripe.core.hardware.Reader;

import provider.Provider;

public final class ArmadaIngester_Factory implements Provider<ArmadaIngester> {
  private final Provider<UpdateClient> updateClientProvider;

  /**
   * This provider is never called by this factory, and the ingester receives it unchanged.
   */
  private final Provider<Reader> readerProvider;

  private final Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider;

  public ArmadaIngester_Factory(Provider<UpdateClient> updateClientProvider,
      Provider<Reader> readerProvider,
      Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    this.updateClientProvider = updateClientProvider;
    this.readerProvider = readerProvider;
    this.featureFlagsRepositoryProvider = featureFlagsRepositoryProvider;
  }

  @Override
  public ArmadaIngester get() {
    return newInstance(updateClientProvider.get(), readerProvider, featureFlagsRepositoryProvider.get());
  }

  public static ArmadaIngester_Factory create(Provider<UpdateClient> updateClientProvider,
      Provider<Reader> readerProvider,
      Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    return new ArmadaIngester_Factory(updateClientProvider, readerProvider, featureFlagsRepositoryProvider);
  }

  /**
   * The static builder that get() uses; callers that already hold the values can call it directly
   * with the same argument order.
   */
  public static ArmadaIngester newInstance(UpdateClient updateClient,
      Provider<Reader> readerProvider, FeatureFlagsRepository featureFlagsRepository) {
    return new ArmadaIngester(updateClient, readerProvider, featureFlagsRepository);
  }
}
