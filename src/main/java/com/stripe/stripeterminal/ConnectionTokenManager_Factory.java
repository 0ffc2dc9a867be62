/*
 * Builds ConnectionTokenManager objects from three providers. The constructor only stores them,
 * and get() resolves the token provider, the Long action callback and the executor service at call
 * time and passes them to newInstance. Every get() call yields a new manager.
 */
package com.stripe.stripeterminal;

import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;

import java.util.concurrent.ExecutorService;

import callback.ActionCallback;

import inject.Provider;

public final class ConnectionTokenManager_Factory implements Provider<ConnectionTokenManager> {
  private final Provider<ConnectionTokenProvider> tokenProvider;

  private final Provider<ActionCallback<Long>> epochProvider;

  private final Provider<ExecutorService> executorProvider;

  public ConnectionTokenManager_Factory(Provider<ConnectionTokenProvider> tokenProvider,
      Provider<ActionCallback<Long>> epochProvider,
      Provider<ExecutorService> executorProvider) {
    this.tokenProvider = tokenProvider;
    this.epochProvider = epochProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public ConnectionTokenManager get() {
    // Java evaluates arguments left to right, so the providers are queried in constructor order
    // before newInstance runs. If one of them throws, the later ones are not queried and no
    // manager is built.
    return newInstance(tokenProvider.get(), epochProvider.get(), executorProvider.get());
  }

  public static ConnectionTokenManager_Factory create(
      Provider<ConnectionTokenProvider> tokenProvider, Provider<ActionCallback<Long>> epochProvider,
      Provider<ExecutorService> executorProvider) {
    return new ConnectionTokenManager_Factory(tokenProvider, epochProvider, executorProvider);
  }

  /**
   * newInstance takes already resolved objects instead of providers, so a caller holding them can
   * build a manager directly.
   */
  public static ConnectionTokenManager newInstance(ConnectionTokenProvider tokenProvider,
      ActionCallback<Long> epochProvider, ExecutorService executorProvider) {
    return new ConnectionTokenManager(tokenProvider, epochProvider, executorProvider);
  }
}
