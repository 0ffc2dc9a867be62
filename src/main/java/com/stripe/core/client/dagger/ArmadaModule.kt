/*
 * Dagger bindings that build an @Armada CrpcClient and hand it to the Armada, authentication and
 * reader event API wrappers. The client combines the injected httpClient, the base URL provider
 * bound below and a request-context provider, with the @ReportTraces interceptor added.
 */
package com.stripe.core.client.dagger

import com.stripe.core.crpcclient.CrpcClient
import com.stripe.core.crpcclient.CrpcClient.BaseUrlProvider
import com.stripe.core.crpcclient.CrpcClient.CrpcRequestContextProvider
import com.stripe.core.crpcclient.CustomCrpcInterceptor
import com.stripe.core.dagger.Armada
import com.stripe.core.dagger.ReportTraces
import com.stripe.core.environment.EnvironmentProvider
import com.stripe.proto.api.armada.ArmadaApi
import com.stripe.proto.event_channel.pub.api.ReaderEventApi
import com.stripe.proto.terminalauth.pub.api.AuthenticationApi
import dagger.Module
import dagger.Provides
import okhttp3.w_2

@Module
object ArmadaModule {
  @Provides
  @Armada
  fun provideCrpcClient(
    httpClient: w_2,
    @Armada serviceUrlProvider: BaseUrlProvider,
    crpcRequestContextProvider: CrpcRequestContextProvider,
    @ReportTraces traceLoggingInterceptor: CustomCrpcInterceptor
  ): CrpcClient {
    // Builder arguments are positional: httpClient, URL provider, then context provider. The trace
    // interceptor is the only custom interceptor added.
    return CrpcClient.Builder(
      httpClient,
      serviceUrlProvider,
      crpcRequestContextProvider
    ).addCustomCrpcInterceptor(traceLoggingInterceptor).build()
  }

  /**
   * None of these providers has a scope annotation, so Dagger runs them for every injection rather
   * than sharing one instance.
   */
  @Provides
  fun provideArmadaApi(@Armada crpcClient: CrpcClient): ArmadaApi {
    return ArmadaApi(crpcClient)
  }

  @Provides
  fun provideAuthenticationApi(@Armada crpcClient: CrpcClient): AuthenticationApi {
    return AuthenticationApi(crpcClient)
  }

  @Provides
  fun provideReaderEventApi(@Armada crpcClient: CrpcClient): ReaderEventApi {
    return ReaderEventApi(crpcClient)
  }

  /**
   * The Armada URL is read from the [EnvironmentProvider] each time it is requested.
   */
  @Provides
  @Armada
  fun provideServiceUrlProvider(environmentProvider: EnvironmentProvider): BaseUrlProvider {
    // The lambda is run on each request, so an environment switch after injection changes the URL
    // without rebuilding the client.
    return BaseUrlProvider {
      environmentProvider.environment.armadaApiUrl
    }
  }
}
