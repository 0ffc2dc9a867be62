/*
 * Wires a TerminalSession from nine collaborators, among them the adapter, the API client, both
 * token managers and the transaction repository. The constructor keeps only the providers, so
 * nothing is resolved until get(). get() pulls one value from each provider and forwards them by
 * position to newInstance. Because every step passes arguments by position, the parameter order of
 * the constructor, create, newInstance and the TerminalSession constructor has to stay aligned
 * when a dependency is added or removed.
 */
package com.stripe.stripeterminal;

import com.stripe.core.transaction.TransactionRepository;
import com.stripe.stripeterminal.api.ApiClient;
import com.stripe.stripeterminal.internal.common.Adapter;
import com.stripe.stripeterminal.internal.common.ChargeAttemptManager;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.resourcerepository.ProxyResourceRepository;

import inject.Provider;

public final class TerminalSession_Factory implements Provider<TerminalSession> {
  private final Provider<Adapter> adapterProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<LocationServicesValidator> locationValidatorProvider;

  private final Provider<TerminalStatusManager> statusManagerProvider;

  private final Provider<ConnectionTokenManager> connectionTokenManagerProvider;

  private final Provider<SessionTokenManager> sessionTokenManagerProvider;

  private final Provider<ProxyResourceRepository> proxyResourceRepositoryProvider;

  private final Provider<ChargeAttemptManager> chargeAttemptManagerProvider;

  private final Provider<TransactionRepository> transactionRepositoryProvider;

  /**
   * The constructor does no lookup, so a provider whose get() throws only fails once this
   * factory's get() is called, not when the factory is wired.
   */
  public TerminalSession_Factory(Provider<Adapter> adapterProvider,
      Provider<ApiClient> apiClientProvider,
      Provider<LocationServicesValidator> locationValidatorProvider,
      Provider<TerminalStatusManager> statusManagerProvider,
      Provider<ConnectionTokenManager> connectionTokenManagerProvider,
      Provider<SessionTokenManager> sessionTokenManagerProvider,
      Provider<ProxyResourceRepository> proxyResourceRepositoryProvider,
      Provider<ChargeAttemptManager> chargeAttemptManagerProvider,
      Provider<TransactionRepository> transactionRepositoryProvider) {
    this.adapterProvider = adapterProvider;
    this.apiClientProvider = apiClientProvider;
    this.locationValidatorProvider = locationValidatorProvider;
    this.statusManagerProvider = statusManagerProvider;
    this.connectionTokenManagerProvider = connectionTokenManagerProvider;
    this.sessionTokenManagerProvider = sessionTokenManagerProvider;
    this.proxyResourceRepositoryProvider = proxyResourceRepositoryProvider;
    this.chargeAttemptManagerProvider = chargeAttemptManagerProvider;
    this.transactionRepositoryProvider = transactionRepositoryProvider;
  }

  @Override
  public TerminalSession get() {
    // Arguments are evaluated left to right, so the adapter is resolved first and the transaction
    // repository last. If one provider throws, later ones are not queried and no session is built.
    // Each call returns a new TerminalSession, whether or not the providers hand back shared
    // dependencies.
    return newInstance(adapterProvider.get(), apiClientProvider.get(),
        locationValidatorProvider.get(), statusManagerProvider.get(),
        connectionTokenManagerProvider.get(), sessionTokenManagerProvider.get(),
        proxyResourceRepositoryProvider.get(), chargeAttemptManagerProvider.get(),
        transactionRepositoryProvider.get());
  }

  /**
   * create is a static equivalent of the constructor and returns a new factory on every call. It
   * takes the same nine providers in the same order.
   */
  public static TerminalSession_Factory create(Provider<Adapter> adapterProvider,
      Provider<ApiClient> apiClientProvider,
      Provider<LocationServicesValidator> locationValidatorProvider,
      Provider<TerminalStatusManager> statusManagerProvider,
      Provider<ConnectionTokenManager> connectionTokenManagerProvider,
      Provider<SessionTokenManager> sessionTokenManagerProvider,
      Provider<ProxyResourceRepository> proxyResourceRepositoryProvider,
      Provider<ChargeAttemptManager> chargeAttemptManagerProvider,
      Provider<TransactionRepository> transactionRepositoryProvider) {
    return new TerminalSession_Factory(adapterProvider, apiClientProvider, locationValidatorProvider, statusManagerProvider, connectionTokenManagerProvider, sessionTokenManagerProvider, proxyResourceRepositoryProvider, chargeAttemptManagerProvider, transactionRepositoryProvider);
  }

  /**
   * newInstance skips the providers, so callers that already hold the nine objects can build a
   * session without them. get() also goes through it, which keeps the construction call in one
   * place.
   */
  public static TerminalSession newInstance(Adapter adapter, ApiClient apiClient,
      LocationServicesValidator locationValidator, TerminalStatusManager statusManager,
      ConnectionTokenManager connectionTokenManager, SessionTokenManager sessionTokenManager,
      ProxyResourceRepository proxyResourceRepository, ChargeAttemptManager chargeAttemptManager,
      TransactionRepository transactionRepository) {
    return new TerminalSession(adapter, apiClient, locationValidator, statusManager, connectionTokenManager, sessionTokenManager, proxyResourceRepository, chargeAttemptManager, transactionRepository);
  }
}
