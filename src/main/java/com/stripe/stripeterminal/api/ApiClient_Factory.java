/*
 * Builds ApiClient instances for the injection graph. get() pulls an ApiRequestFactory and an
 * AuthenticatedRestClient from the two stored providers and passes them to newInstance, which
 * calls the ApiClient constructor. create() only wraps the providers in a new factory.
 */
package com.stripe.stripeterminal.api;

import com.stripe.core.transaction.AuthenticatedRestClient;
import com.stripe.stripeterminal.internal.common.api.ApiRequestFactory;

import inject.Provider;

public final class ApiClient_Factory implements Provider {
  private final Provider<ApiRequestFactory> apiRequestFactoryProvider;

  private final Provider<AuthenticatedRestClient> restClientProvider;

  public ApiClient_Factory(Provider<ApiRequestFactory> apiRequestFactoryProvider,
      Provider<AuthenticatedRestClient> restClientProvider) {
    this.apiRequestFactoryProvider = apiRequestFactoryProvider;
    this.restClientProvider = restClientProvider;
  }

  @Override
  public ApiClient get() {
    // Both providers are asked again on every call, so each ApiClient gets whatever instances they
    // hand out at that moment. The request factory is resolved before the rest client.
    return newInstance(apiRequestFactoryProvider.get(), restClientProvider.get());
  }

  public static ApiClient_Factory create(Provider<ApiRequestFactory> apiRequestFactoryProvider,
      Provider<AuthenticatedRestClient> restClientProvider) {
    return new ApiClient_Factory(apiRequestFactoryProvider, restClientProvider);
  }

  public static ApiClient newInstance(ApiRequestFactory apiRequestFactory,
      AuthenticatedRestClient restClient) {
    return new ApiClient(apiRequestFactory, restClient);
  }
}
