/*
 * Turns an EnvironmentProvider into the CrpcClient.BaseUrlProvider for the Armada side: get()
 * fetches the environment provider and ArmadaModule.INSTANCE.provideServiceUrlProvider maps it to
 * a URL provider, which is passed through Preconditions.checkNotNull. Its output type matches the
 * serviceUrlProvider input of ArmadaModule_ProvideCrpcClientFactory.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.core.environment.EnvironmentProvider;

import inject.Provider;

import internal.Preconditions;

public final class ArmadaModule_ProvideServiceUrlProviderFactory implements Provider {
  private final Provider<EnvironmentProvider> environmentProvider;

  public ArmadaModule_ProvideServiceUrlProviderFactory(
      Provider<EnvironmentProvider> environmentProvider) {
    this.environmentProvider = environmentProvider;
  }

  @Override
  public CrpcClient.BaseUrlProvider get() {
    return provideServiceUrlProvider(environmentProvider.get());
  }

  public static ArmadaModule_ProvideServiceUrlProviderFactory create(
      Provider<EnvironmentProvider> environmentProvider) {
    return new ArmadaModule_ProvideServiceUrlProviderFactory(environmentProvider);
  }

  /**
   * Which URL results is up to ArmadaModule; this method only forwards the environment provider.
   */
  public static CrpcClient.BaseUrlProvider provideServiceUrlProvider(EnvironmentProvider environmentProvider) {
    return Preconditions.checkNotNull(ArmadaModule.INSTANCE.provideServiceUrlProvider(environmentProvider));
  }
}
