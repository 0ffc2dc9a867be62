/*
 * Produces the ReaderEventApi from a CrpcClient: get() fetches the client from the stored
 * provider, ArmadaModule.INSTANCE.provideReaderEventApi builds the API, and the result is passed
 * through Preconditions.checkNotNull.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.proto.event_channel.pub.api.ReaderEventApi;

import inject.Provider;

import internal.Preconditions;

public final class ArmadaModule_ProvideReaderEventApiFactory implements Provider {
  private final Provider<CrpcClient> crpcClientProvider;

  public ArmadaModule_ProvideReaderEventApiFactory(
      Provider<CrpcClient> crpcClientProvider) {
    this.crpcClientProvider = crpcClientProvider;
  }

  @Override
  public ReaderEventApi get() {
    return provideReaderEventApi(crpcClientProvider.get());
  }

  public static ArmadaModule_ProvideReaderEventApiFactory create(
      Provider<CrpcClient> crpcClientProvider) {
    return new ArmadaModule_ProvideReaderEventApiFactory(crpcClientProvider);
  }

  /**
   * Takes the client itself rather than its provider, so callers with a client in hand need no
   * factory.
   */
  public static ReaderEventApi provideReaderEventApi(CrpcClient crpcClient) {
    return Preconditions.checkNotNull(ArmadaModule.INSTANCE.provideReaderEventApi(crpcClient));
  }
}
