/*
 * Creates DirectResourceRepository objects, each wired to an API client, a ChargeAttemptManager, a
 * status manager and a TransactionRepository. The factory stores one provider per dependency. On
 * get() it pulls one value from each and passes them to newInstance, which calls the repository
 * constructor. Whether two repositories share a ChargeAttemptManager or a status manager depends
 * only on what those providers return, since this class keeps no instances of its own.
 */
package com.stripe.stripeterminal.resourcerepository;

import com.stripe.core.transaction.TransactionRepository;
import com.stripe.stripeterminal.api.ApiClient;
import com.stripe.stripeterminal.internal.common.ChargeAttemptManager;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager;

import y1.Provider;

public final class DirectResourceRepository_Factory implements Provider<DirectResourceRepository> {
  private final Provider<ApiClient> apiClientProvider;

  /**
   * If this is a ChargeAttemptManager_Factory, its get() builds a new ChargeAttemptManager each
   * time, so every repository made here gets its own manager.
   */
  private final Provider<ChargeAttemptManager> chargeAttemptManagerProvider;

  private final Provider<TerminalStatusManager> statusManagerProvider;

  private final Provider<TransactionRepository> transactionRepositoryProvider;

  public DirectResourceRepository_Factory(Provider<ApiClient> apiClientProvider,
      Provider<ChargeAttemptManager> chargeAttemptManagerProvider,
      Provider<TerminalStatusManager> statusManagerProvider,
      Provider<TransactionRepository> transactionRepositoryProvider) {
    this.apiClientProvider = apiClientProvider;
    this.chargeAttemptManagerProvider = chargeAttemptManagerProvider;
    this.statusManagerProvider = statusManagerProvider;
    this.transactionRepositoryProvider = transactionRepositoryProvider;
  }

  @Override
  public DirectResourceRepository get() {
    return newInstance(apiClientProvider.get(), chargeAttemptManagerProvider.get(), statusManagerProvider.get(), transactionRepositoryProvider.get());
  }

  public static DirectResourceRepository_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<ChargeAttemptManager> chargeAttemptManagerProvider,
      Provider<TerminalStatusManager> statusManagerProvider,
      Provider<TransactionRepository> transactionRepositoryProvider) {
    return new DirectResourceRepository_Factory(apiClientProvider, chargeAttemptManagerProvider, statusManagerProvider, transactionRepositoryProvider);
  }

  /**
   * Takes ready objects rather than providers, so a repository can be built without any factory
   * instance.
   */
  public static DirectResourceRepository newInstance(ApiClient apiClient,
      ChargeAttemptManager chargeAttemptManager, TerminalStatusManager statusManager,
      TransactionRepository transactionRepository) {
    return new DirectResourceRepository(apiClient, chargeAttemptManager, statusManager, transactionRepository);
  }
}
