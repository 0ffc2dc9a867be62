/*
 * Builds AuthenticatedRestClient instances from a base RestClient, a UserAgent provider and a
 * TransactionRepository. get() fetches the rest client and the repository at once but passes the
 * UserAgent provider on as it is, so the client decides when, and how often, the user agent is
 * fetched.
 */
package com.stripe.core.transaction;

import com.stripe.core.restclient.RestClient;
import com.stripe.proto.model.rest.UserAgent;

import provider.Provider;

public final class AuthenticatedRestClient_Factory implements Provider<AuthenticatedRestClient> {
  private final Provider<RestClient> baseRestClientProvider;

  private final Provider<UserAgent> userAgentProvider;

  private final Provider<TransactionRepository> transactionRepositoryProvider;

  public AuthenticatedRestClient_Factory(Provider<RestClient> baseRestClientProvider,
      Provider<UserAgent> userAgentProvider,
      Provider<TransactionRepository> transactionRepositoryProvider) {
    this.baseRestClientProvider = baseRestClientProvider;
    this.userAgentProvider = userAgentProvider;
    this.transactionRepositoryProvider = transactionRepositoryProvider;
  }

  @Override
  public AuthenticatedRestClient get() {
    // Arguments are evaluated left to right, so baseRestClientProvider is called before
    // transactionRepositoryProvider, and userAgentProvider is not called here at all.
    return newInstance(baseRestClientProvider.get(), userAgentProvider, transactionRepositoryProvider.get());
  }

  public static AuthenticatedRestClient_Factory create(Provider<RestClient> baseRestClientProvider,
      Provider<UserAgent> userAgentProvider,
      Provider<TransactionRepository> transactionRepositoryProvider) {
    return new AuthenticatedRestClient_Factory(baseRestClientProvider, userAgentProvider, transactionRepositoryProvider);
  }

  /**
   * Takes the UserAgent as a Provider rather than a value, to match the AuthenticatedRestClient
   * constructor. Callers with the other two values already fetched can build a client without the
   * factory.
   */
  public static AuthenticatedRestClient newInstance(RestClient baseRestClient,
      Provider<UserAgent> userAgentProvider, TransactionRepository transactionRepository) {
    return new AuthenticatedRestClient(baseRestClient, userAgentProvider, transactionRepository);
  }
}
