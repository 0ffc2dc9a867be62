/*
 * Produces the WardenApi by fetching a CrpcClient from the stored provider and passing it to
 * WardenModule.INSTANCE.provideWardenApi, whose result goes through Preconditions.checkNotNull
 * before it is returned.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.proto.api.warden.WardenApi;

import inject.Provider;

import internal.Preconditions;

public final class WardenModule_ProvideWardenApiFactory implements Provider {
  private final Provider<CrpcClient> crpcClientProvider;

  public WardenModule_ProvideWardenApiFactory(
      Provider<CrpcClient> crpcClientProvider) {
    this.crpcClientProvider = crpcClientProvider;
  }

  @Override
  public WardenApi get() {
    // One provider lookup per call; the client is not kept by the factory.
    return provideWardenApi(crpcClientProvider.get());
  }

  public static WardenModule_ProvideWardenApiFactory create(
      Provider<CrpcClient> crpcClientProvider) {
    return new WardenModule_ProvideWardenApiFactory(crpcClientProvider);
  }

  public static WardenApi provideWardenApi(CrpcClient crpcClient) {
    return Preconditions.checkNotNull(WardenModule.INSTANCE.provideWardenApi(crpcClient));
  }
}
