/*
 * Supplies the OkHttpClient from HttpClientModule.INSTANCE.provideHttpClient, which needs no
 * inputs, and passes it through Preconditions.checkNotNull.
 */
package com.stripe.core.client.dagger;

import inject.Provider;

import internal.Preconditions;

import okhttp3.OkHttpClient;

public final class HttpClientModule_ProvideHttpClientFactory implements Provider {
  @Override
  public OkHttpClient get() {
    return provideHttpClient();
  }

  /**
   * The factory holds no state, so create() hands back one shared instance.
   */
  public static HttpClientModule_ProvideHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideHttpClient() {
    return Preconditions.checkNotNull(HttpClientModule.INSTANCE.provideHttpClient());
  }

  /**
   * The nested holder class is initialized, and the instance built, only when INSTANCE is first
   * read.
   */
  private static final class InstanceHolder {
    private static final HttpClientModule_ProvideHttpClientFactory INSTANCE = new HttpClientModule_ProvideHttpClientFactory();
  }
}
