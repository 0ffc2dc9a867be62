/*
 * Produces the ArmadaApi by fetching a CrpcClient from the stored provider and passing it to
 * ArmadaModule.INSTANCE.provideArmadaApi, whose result goes through Preconditions.checkNotNull
 * before it is returned.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.proto.api.armada.ArmadaApi;

import inject.Provider;

import internal.Preconditions;

public final class ArmadaModule_ProvideArmadaApiFactory implements Provider {
  private final Provider<CrpcClient> crpcClientProvider;

  public ArmadaModule_ProvideArmadaApiFactory(
      Provider<CrpcClient> crpcClientProvider) {
    this.crpcClientProvider = crpcClientProvider;
  }

  @Override
  public ArmadaApi get() {
    return provideArmadaApi(crpcClientProvider.get());
  }

  public static ArmadaModule_ProvideArmadaApiFactory create(
      Provider<CrpcClient> crpcClientProvider) {
    return new ArmadaModule_ProvideArmadaApiFactory(crpcClientProvider);
  }

  /**
   * Static so callers already holding a CrpcClient can skip creating the factory.
   */
  public static ArmadaApi provideArmadaApi(CrpcClient crpcClient) {
    return Preconditions.checkNotNull(ArmadaModule.INSTANCE.provideArmadaApi(crpcClient));
  }
}
