/*
 * Supplies a VersionInfoPb built by CrpcClientModule.INSTANCE from a client type and a version
 * name string, each read from its own provider field when get runs. The module's result passes
 * through c_2.c before it is returned. create and the constructor only store the providers, so no
 * value is fetched until get is called.
 */
package com.stripe.core.crpcclient.dagger;

import com.stripe.proto.model.common.VersionInfoPb;

import m1.c_2;

import y1.a_2;

public final class CrpcClientModule_ProvideVersionInfoPbFactory implements a_2<VersionInfoPb> {
  private final a_2<VersionInfoPb.ClientType> clientTypeProvider;

  private final a_2<String> versionNameProvider;

  public CrpcClientModule_ProvideVersionInfoPbFactory(
      a_2<VersionInfoPb.ClientType> clientTypeProvider,
      a_2<String> versionNameProvider) {
    this.clientTypeProvider = clientTypeProvider;
    this.versionNameProvider = versionNameProvider;
  }

  @Override
  public VersionInfoPb get() {
    return provideVersionInfoPb(clientTypeProvider.get(), versionNameProvider.get());
  }

  public static CrpcClientModule_ProvideVersionInfoPbFactory create(
      a_2<VersionInfoPb.ClientType> clientTypeProvider,
      a_2<String> versionNameProvider) {
    return new CrpcClientModule_ProvideVersionInfoPbFactory(clientTypeProvider, versionNameProvider);
  }

  public static VersionInfoPb provideVersionInfoPb(VersionInfoPb.ClientType clientType,
      String versionName) {
    // This method is static, so callers that already hold a client type and version name can skip
    // the provider fields entirely.
    return c_2.c(CrpcClientModule.INSTANCE.provideVersionInfoPb(clientType, versionName));
  }
}
