/*
 * Maps an EnvironmentProvider to the CrpcClient.BaseUrlProvider for the Warden side through
 * WardenModule.INSTANCE.provideWireServiceUrlProvider, with the result passed through
 * Preconditions.checkNotNull. Its output type matches the serviceUrlProvider input of
 * WardenModule_ProvideCrpcClientFactory.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.core.environment.EnvironmentProvider;

import inject.Provider;

import internal.Preconditions;

public final class WardenModule_ProvideWireServiceUrlProviderFactory implements Provider {
  private final Provider<EnvironmentProvider> environmentProvider;

  public WardenModule_ProvideWireServiceUrlProviderFactory(
      Provider<EnvironmentProvider> environmentProvider) {
    this.environmentProvider = environmentProvider;
  }

  @Override
  public CrpcClient.BaseUrlProvider get() {
    return provideWireServiceUrlProvider(environmentProvider.get());
  }

  public static WardenModule_ProvideWireServiceUrlProviderFactory create(
      Provider<EnvironmentProvider> environmentProvider) {
    return new WardenModule_ProvideWireServiceUrlProviderFactory(environmentProvider);
  }

  /**
   * Which URL is produced is decided inside WardenModule; this method only forwards the
   * environment provider.
   */
  public static CrpcClient.BaseUrlProvider provideWireServiceUrlProvider(
      EnvironmentProvider environmentProvider) {
    return Preconditions.checkNotNull(WardenModule.INSTANCE.provideWireServiceUrlProvider(environmentProvider));
  }
}
