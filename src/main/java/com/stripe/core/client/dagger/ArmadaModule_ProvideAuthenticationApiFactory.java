/*
 * Produces the AuthenticationApi the same way the ArmadaApi is made: a CrpcClient from the stored
 * provider goes to ArmadaModule.INSTANCE.provideAuthenticationApi, and the module's result is
 * passed through Preconditions.checkNotNull.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.proto.terminalauth.pub.api.AuthenticationApi;

import inject.Provider;

import internal.Preconditions;

public final class ArmadaModule_ProvideAuthenticationApiFactory implements Provider {
  private final Provider<CrpcClient> crpcClientProvider;

  public ArmadaModule_ProvideAuthenticationApiFactory(
      Provider<CrpcClient> crpcClientProvider) {
    this.crpcClientProvider = crpcClientProvider;
  }

  @Override
  public AuthenticationApi get() {
    // A fresh provider lookup happens on each call; nothing is cached between calls.
    return provideAuthenticationApi(crpcClientProvider.get());
  }

  public static ArmadaModule_ProvideAuthenticationApiFactory create(
      Provider<CrpcClient> crpcClientProvider) {
    return new ArmadaModule_ProvideAuthenticationApiFactory(crpcClientProvider);
  }

  public static AuthenticationApi provideAuthenticationApi(CrpcClient crpcClient) {
    return Preconditions.checkNotNull(ArmadaModule.INSTANCE.provideAuthenticationApi(crpcClient));
  }
}
