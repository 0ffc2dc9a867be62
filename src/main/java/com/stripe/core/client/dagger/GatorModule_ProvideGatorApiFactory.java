/*
 * Produces the GatorApi by fetching a CrpcClient from the stored provider and passing it to
 * GatorModule.INSTANCE.provideGatorApi, whose result goes through Preconditions.checkNotNull
 * before being returned.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.proto.api.gator.GatorApi;

import inject.Provider;

import internal.Preconditions;

public final class GatorModule_ProvideGatorApiFactory implements Provider {
  private final Provider<CrpcClient> crpcClientProvider;

  public GatorModule_ProvideGatorApiFactory(
      Provider<CrpcClient> crpcClientProvider) {
    this.crpcClientProvider = crpcClientProvider;
  }

  @Override
  public GatorApi get() {
    // The client is looked up on every call and not kept.
    return provideGatorApi(crpcClientProvider.get());
  }

  public static GatorModule_ProvideGatorApiFactory create(
      Provider<CrpcClient> crpcClientProvider) {
    return new GatorModule_ProvideGatorApiFactory(crpcClientProvider);
  }

  public static GatorApi provideGatorApi(CrpcClient crpcClient) {
    return Preconditions.checkNotNull(GatorModule.INSTANCE.provideGatorApi(crpcClient));
  }
}
