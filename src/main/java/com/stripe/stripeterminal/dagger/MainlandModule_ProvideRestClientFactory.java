/*
 * Builds the RestClient for Mainland calls from MainlandModule and four injected inputs: an
 * OkHttpClient, a base URL string, a MainlandIdempotencyGenerator and a CustomRestInterceptor.
 * get() resolves the four providers in that order and passes them, with the module, to the static
 * provideRestClient. That method forwards them to the module's provideRestClient and returns the
 * result through Preconditions.checkNotNull. The factory keeps only the module and the providers
 * and stores nothing it builds.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.core.client.rest.MainlandIdempotencyGenerator;
import com.stripe.core.restclient.CustomRestInterceptor;
import com.stripe.core.restclient.RestClient;

import checks.Preconditions;

import okhttp3.OkHttpClient;

import inject.Provider;

public final class MainlandModule_ProvideRestClientFactory implements Provider {
  private final MainlandModule module;

  private final Provider<OkHttpClient> httpClientProvider;

  /**
   * Resolved on each call and passed as the baseUrl argument of the module's provideRestClient.
   */
  private final Provider<String> baseUrlProvider;

  private final Provider<MainlandIdempotencyGenerator> idempotencyGeneratorProvider;

  private final Provider<CustomRestInterceptor> customRestInterceptorProvider;

  public MainlandModule_ProvideRestClientFactory(MainlandModule module,
      Provider<OkHttpClient> httpClientProvider, Provider<String> baseUrlProvider,
      Provider<MainlandIdempotencyGenerator> idempotencyGeneratorProvider,
      Provider<CustomRestInterceptor> customRestInterceptorProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.baseUrlProvider = baseUrlProvider;
    this.idempotencyGeneratorProvider = idempotencyGeneratorProvider;
    this.customRestInterceptorProvider = customRestInterceptorProvider;
  }

  @Override
  public RestClient get() {
    // Each call resolves every provider again, so the module is asked for a new client on each
    // call unless something outside this factory caches its output.
    return provideRestClient(module, httpClientProvider.get(), baseUrlProvider.get(), idempotencyGeneratorProvider.get(), customRestInterceptorProvider.get());
  }

  public static MainlandModule_ProvideRestClientFactory create(MainlandModule module,
      Provider<OkHttpClient> httpClientProvider, Provider<String> baseUrlProvider,
      Provider<MainlandIdempotencyGenerator> idempotencyGeneratorProvider,
      Provider<CustomRestInterceptor> customRestInterceptorProvider) {
    return new MainlandModule_ProvideRestClientFactory(module, httpClientProvider, baseUrlProvider, idempotencyGeneratorProvider, customRestInterceptorProvider);
  }

  public static RestClient provideRestClient(MainlandModule instance, OkHttpClient httpClient,
      String baseUrl, MainlandIdempotencyGenerator idempotencyGenerator,
      CustomRestInterceptor customRestInterceptor) {
    return Preconditions.checkNotNull(instance.provideRestClient(httpClient, baseUrl, idempotencyGenerator, customRestInterceptor));
  }
}
