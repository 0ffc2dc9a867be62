/*
 * Assembles the Warden CrpcClient: get() pulls an OkHttpClient, a BaseUrlProvider, a
 * CrpcRequestContextProvider and a CustomCrpcInterceptor from four stored providers and hands them
 * to WardenModule.INSTANCE.provideCrpcClient, whose result passes through
 * Preconditions.checkNotNull. It takes the same four inputs as the Armada client factory, so the
 * two clients differ only in what each module does with them and which providers are passed in.
 */
package com.stripe.core.client.dagger;

import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.core.crpcclient.CustomCrpcInterceptor;

import inject.Provider;

import internal.Preconditions;

import okhttp3.OkHttpClient;

public final class WardenModule_ProvideCrpcClientFactory implements Provider {
  private final Provider<OkHttpClient> httpClientProvider;

  /**
   * Typically fed from WardenModule_ProvideWireServiceUrlProviderFactory, whose output type
   * matches; nothing here enforces that pairing.
   */
  private final Provider<CrpcClient.BaseUrlProvider> serviceUrlProvider;

  private final Provider<CrpcClient.CrpcRequestContextProvider> crpcRequestContextProvider;

  /**
   * Whatever interceptor this provider returns is passed on unchanged, whatever the field's name
   * suggests.
   */
  private final Provider<CustomCrpcInterceptor> traceLoggingInterceptorProvider;

  public WardenModule_ProvideCrpcClientFactory(
      Provider<OkHttpClient> httpClientProvider, Provider<CrpcClient.BaseUrlProvider> serviceUrlProvider,
      Provider<CrpcClient.CrpcRequestContextProvider> crpcRequestContextProvider,
      Provider<CustomCrpcInterceptor> traceLoggingInterceptorProvider) {
    this.httpClientProvider = httpClientProvider;
    this.serviceUrlProvider = serviceUrlProvider;
    this.crpcRequestContextProvider = crpcRequestContextProvider;
    this.traceLoggingInterceptorProvider = traceLoggingInterceptorProvider;
  }

  @Override
  public CrpcClient get() {
    // All four providers are queried afresh on every call, in declaration order, before the module
    // is invoked.
    return provideCrpcClient(httpClientProvider.get(), serviceUrlProvider.get(), crpcRequestContextProvider.get(), traceLoggingInterceptorProvider.get());
  }

  /**
   * Each argument has a different generic type, so the compiler rejects a mis-ordered call.
   */
  public static WardenModule_ProvideCrpcClientFactory create(
      Provider<OkHttpClient> httpClientProvider,
      Provider<CrpcClient.BaseUrlProvider> serviceUrlProvider,
      Provider<CrpcClient.CrpcRequestContextProvider> crpcRequestContextProvider,
      Provider<CustomCrpcInterceptor> traceLoggingInterceptorProvider) {
    return new WardenModule_ProvideCrpcClientFactory(httpClientProvider, serviceUrlProvider, crpcRequestContextProvider, traceLoggingInterceptorProvider);
  }

  public static CrpcClient provideCrpcClient(OkHttpClient httpClient,
      CrpcClient.BaseUrlProvider serviceUrlProvider, CrpcClient.CrpcRequestContextProvider crpcRequestContextProvider,
      CustomCrpcInterceptor traceLoggingInterceptor) {
    return Preconditions.checkNotNull(WardenModule.INSTANCE.provideCrpcClient(httpClient, serviceUrlProvider, crpcRequestContextProvider, traceLoggingInterceptor));
  }
}
