/*
 * Assembles a TransactionStateMachine from seventeen handlers. The constructor or create() only
 * stores one provider per handler, and get() asks each provider for its handler in the order of
 * newInstance()'s parameters. It then passes all of them to newInstance(), which calls the
 * machine's constructor in that same order. Each get() yields a new machine, while whether
 * machines share handlers depends entirely on what each provider returns. Adding or removing a
 * handler means changing the fields, the constructor, create(), get() and newInstance() together
 * so that every list stays in step.
 */
package com.stripe.stripeterminal.transaction;

import y1.Provider;

public final class TransactionStateMachine_Factory implements Provider<TransactionStateMachine> {
  /**
   * Each field holds a provider, not a handler, so no handler exists until get() runs.
   */
  private final Provider<EmptyHandler> emptyHandlerProvider;

  private final Provider<CheckForUpdateHandler> checkForUpdateHandlerProvider;

  private final Provider<CollectHandler> collectHandlerProvider;

  private final Provider<CollectPaymentPresentHandler> collectPaymentPresentHandlerProvider;

  private final Provider<ConnectHandler> connectHandlerProvider;

  private final Provider<DisconnectHandler> disconnectHandlerProvider;

  private final Provider<DiscoveryHandler> discoveryHandlerProvider;

  private final Provider<InstallUpdatesHandler> installUpdatesHandlerProvider;

  private final Provider<PaymentProcessingHandler> paymentProcessingHandlerProvider;

  private final Provider<PaymentCompleteHandler> paymentCompleteHandlerProvider;

  private final Provider<ApplicationSelectionHandler> applicationSelectionHandlerProvider;

  private final Provider<AccountSelectionHandler> accountSelectionHandlerProvider;

  /**
   * Named without the Handler part that the other fields use; the constructor parameter and
   * create() use this same name, while newInstance() calls the resolved value
   * languageSelectionHandler.
   */
  private final Provider<LanguageSelectionHandler> languageSelectionProvider;

  private final Provider<ReaderInfoHandler> readerInfoHandlerProvider;

  private final Provider<RemoveHandler> removeHandlerProvider;

  private final Provider<ChargeAttemptSummaryHandler> chargeAttemptSummaryHandlerProvider;

  /**
   * Resolved last in get(), so this provider is asked only after the sixteen before it have
   * returned.
   */
  private final Provider<CancelledHandler> cancelledHandlerProvider;

  /**
   * Only assigns the seventeen providers and calls none, so no handler dependency is resolved
   * while the factory is being built.
   */
  public TransactionStateMachine_Factory(Provider<EmptyHandler> emptyHandlerProvider,
      Provider<CheckForUpdateHandler> checkForUpdateHandlerProvider,
      Provider<CollectHandler> collectHandlerProvider,
      Provider<CollectPaymentPresentHandler> collectPaymentPresentHandlerProvider,
      Provider<ConnectHandler> connectHandlerProvider,
      Provider<DisconnectHandler> disconnectHandlerProvider,
      Provider<DiscoveryHandler> discoveryHandlerProvider,
      Provider<InstallUpdatesHandler> installUpdatesHandlerProvider,
      Provider<PaymentProcessingHandler> paymentProcessingHandlerProvider,
      Provider<PaymentCompleteHandler> paymentCompleteHandlerProvider,
      Provider<ApplicationSelectionHandler> applicationSelectionHandlerProvider,
      Provider<AccountSelectionHandler> accountSelectionHandlerProvider,
      Provider<LanguageSelectionHandler> languageSelectionProvider,
      Provider<ReaderInfoHandler> readerInfoHandlerProvider,
      Provider<RemoveHandler> removeHandlerProvider,
      Provider<ChargeAttemptSummaryHandler> chargeAttemptSummaryHandlerProvider,
      Provider<CancelledHandler> cancelledHandlerProvider) {
    this.emptyHandlerProvider = emptyHandlerProvider;
    this.checkForUpdateHandlerProvider = checkForUpdateHandlerProvider;
    this.collectHandlerProvider = collectHandlerProvider;
    this.collectPaymentPresentHandlerProvider = collectPaymentPresentHandlerProvider;
    this.connectHandlerProvider = connectHandlerProvider;
    this.disconnectHandlerProvider = disconnectHandlerProvider;
    this.discoveryHandlerProvider = discoveryHandlerProvider;
    this.installUpdatesHandlerProvider = installUpdatesHandlerProvider;
    this.paymentProcessingHandlerProvider = paymentProcessingHandlerProvider;
    this.paymentCompleteHandlerProvider = paymentCompleteHandlerProvider;
    this.applicationSelectionHandlerProvider = applicationSelectionHandlerProvider;
    this.accountSelectionHandlerProvider = accountSelectionHandlerProvider;
    this.languageSelectionProvider = languageSelectionProvider;
    this.readerInfoHandlerProvider = readerInfoHandlerProvider;
    this.removeHandlerProvider = removeHandlerProvider;
    this.chargeAttemptSummaryHandlerProvider = chargeAttemptSummaryHandlerProvider;
    this.cancelledHandlerProvider = cancelledHandlerProvider;
  }

  @Override
  public TransactionStateMachine get() {
    // Java evaluates these get() calls left to right, from the empty handler to the cancelled
    // handler; if one throws, the later providers are never asked and no machine is created. For
    // example, if the discovery provider throws, the first six providers have already returned and
    // the remaining ten are never called. When a provider is one of this package's handler
    // factories, whose get() builds a new object, each machine receives handlers of its own.
    return newInstance(emptyHandlerProvider.get(), checkForUpdateHandlerProvider.get(), collectHandlerProvider.get(), collectPaymentPresentHandlerProvider.get(), connectHandlerProvider.get(), disconnectHandlerProvider.get(), discoveryHandlerProvider.get(), installUpdatesHandlerProvider.get(), paymentProcessingHandlerProvider.get(), paymentCompleteHandlerProvider.get(), applicationSelectionHandlerProvider.get(), accountSelectionHandlerProvider.get(), languageSelectionProvider.get(), readerInfoHandlerProvider.get(), removeHandlerProvider.get(), chargeAttemptSummaryHandlerProvider.get(), cancelledHandlerProvider.get());
  }

  /**
   * Equivalent to the constructor: it returns a new factory on each call, unlike the no-argument
   * handler factories, whose create() reuses one instance.
   */
  public static TransactionStateMachine_Factory create(
      Provider<EmptyHandler> emptyHandlerProvider,
      Provider<CheckForUpdateHandler> checkForUpdateHandlerProvider,
      Provider<CollectHandler> collectHandlerProvider,
      Provider<CollectPaymentPresentHandler> collectPaymentPresentHandlerProvider,
      Provider<ConnectHandler> connectHandlerProvider,
      Provider<DisconnectHandler> disconnectHandlerProvider,
      Provider<DiscoveryHandler> discoveryHandlerProvider,
      Provider<InstallUpdatesHandler> installUpdatesHandlerProvider,
      Provider<PaymentProcessingHandler> paymentProcessingHandlerProvider,
      Provider<PaymentCompleteHandler> paymentCompleteHandlerProvider,
      Provider<ApplicationSelectionHandler> applicationSelectionHandlerProvider,
      Provider<AccountSelectionHandler> accountSelectionHandlerProvider,
      Provider<LanguageSelectionHandler> languageSelectionProvider,
      Provider<ReaderInfoHandler> readerInfoHandlerProvider,
      Provider<RemoveHandler> removeHandlerProvider,
      Provider<ChargeAttemptSummaryHandler> chargeAttemptSummaryHandlerProvider,
      Provider<CancelledHandler> cancelledHandlerProvider) {
    return new TransactionStateMachine_Factory(emptyHandlerProvider, checkForUpdateHandlerProvider, collectHandlerProvider, collectPaymentPresentHandlerProvider, connectHandlerProvider, disconnectHandlerProvider, discoveryHandlerProvider, installUpdatesHandlerProvider, paymentProcessingHandlerProvider, paymentCompleteHandlerProvider, applicationSelectionHandlerProvider, accountSelectionHandlerProvider, languageSelectionProvider, readerInfoHandlerProvider, removeHandlerProvider, chargeAttemptSummaryHandlerProvider, cancelledHandlerProvider);
  }

  /**
   * Builds a machine from handlers that are already resolved, bypassing the providers; the
   * parameters are forwarded to the machine's constructor in exactly the order they are received.
   */
  public static TransactionStateMachine newInstance(EmptyHandler emptyHandler,
      CheckForUpdateHandler checkForUpdateHandler, CollectHandler collectHandler,
      CollectPaymentPresentHandler collectPaymentPresentHandler, ConnectHandler connectHandler,
      DisconnectHandler disconnectHandler, DiscoveryHandler discoveryHandler,
      InstallUpdatesHandler installUpdatesHandler, PaymentProcessingHandler paymentProcessingHandler,
      PaymentCompleteHandler paymentCompleteHandler,
      ApplicationSelectionHandler applicationSelectionHandler,
      AccountSelectionHandler accountSelectionHandler,
      LanguageSelectionHandler languageSelectionHandler, ReaderInfoHandler readerInfoHandler,
      RemoveHandler removeHandler, ChargeAttemptSummaryHandler chargeAttemptSummaryHandler,
      CancelledHandler cancelledHandler) {
    // This argument order must follow the TransactionStateMachine constructor, and get() relies on
    // newInstance() keeping that mapping, so a change to the constructor's parameters has to be
    // matched here and in get().
    return new TransactionStateMachine(emptyHandler, checkForUpdateHandler, collectHandler, collectPaymentPresentHandler, connectHandler, disconnectHandler, discoveryHandler, installUpdatesHandler, paymentProcessingHandler, paymentCompleteHandler, applicationSelectionHandler, accountSelectionHandler, languageSelectionHandler, readerInfoHandler, removeHandler, chargeAttemptSummaryHandler, cancelledHandler);
  }
}
