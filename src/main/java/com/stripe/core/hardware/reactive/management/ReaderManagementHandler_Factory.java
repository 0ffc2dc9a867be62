/*
 * Builds ReaderManagementHandler instances for Dagger from four injected providers: a reactive
 * Scheduler, the reactive reader management listener, the ReaderManagementController and a
 * HealthLoggerBuilder. The constructor only stores the providers, and nothing is resolved until
 * get() pulls one value from each and forwards them to newInstance. newInstance can also be called
 * directly when the four dependencies are already at hand.
 */
package com.stripe.core.hardware.reactive.management;

import com.stripe.core.hardware.ReaderManagementController;
import com.stripe.core.logging.HealthLoggerBuilder;

import reactive.Scheduler;

import javax.inject.Provider;

public final class ReaderManagementHandler_Factory implements Provider<ReaderManagementHandler> {
  private final Provider<Scheduler> schedulerProvider;

  private final Provider<ReactiveReaderManagementListener> reactiveReaderManagementListenerProvider;

  private final Provider<ReaderManagementController> readerManagementControllerProvider;

  private final Provider<HealthLoggerBuilder> healthLoggerBuilderProvider;

  public ReaderManagementHandler_Factory(Provider<Scheduler> schedulerProvider,
      Provider<ReactiveReaderManagementListener> reactiveReaderManagementListenerProvider,
      Provider<ReaderManagementController> readerManagementControllerProvider,
      Provider<HealthLoggerBuilder> healthLoggerBuilderProvider) {
    this.schedulerProvider = schedulerProvider;
    this.reactiveReaderManagementListenerProvider = reactiveReaderManagementListenerProvider;
    this.readerManagementControllerProvider = readerManagementControllerProvider;
    this.healthLoggerBuilderProvider = healthLoggerBuilderProvider;
  }

  @Override
  public ReaderManagementHandler get() {
    // Java evaluates arguments left to right, so the providers are queried in the order scheduler,
    // listener, controller, health logger. Each call constructs a fresh handler.
    return newInstance(schedulerProvider.get(), reactiveReaderManagementListenerProvider.get(), readerManagementControllerProvider.get(), healthLoggerBuilderProvider.get());
  }

  /**
   * Returns a new factory on each call; the factory keeps no cache of handlers.
   */
  public static ReaderManagementHandler_Factory create(
      Provider<Scheduler> schedulerProvider,
      Provider<ReactiveReaderManagementListener> reactiveReaderManagementListenerProvider,
      Provider<ReaderManagementController> readerManagementControllerProvider,
      Provider<HealthLoggerBuilder> healthLoggerBuilderProvider) {
    return new ReaderManagementHandler_Factory(schedulerProvider, reactiveReaderManagementListenerProvider, readerManagementControllerProvider, healthLoggerBuilderProvider);
  }

  /**
   * Passes the four values straight to the ReaderManagementHandler constructor in the same order,
   * with no null checks at this level.
   */
  public static ReaderManagementHandler newInstance(Scheduler scheduler,
      ReactiveReaderManagementListener reactiveReaderManagementListener,
      ReaderManagementController readerManagementController,
      HealthLoggerBuilder healthLoggerBuilder) {
    return new ReaderManagementHandler(scheduler, reactiveReaderManagementListener, readerManagementController, healthLoggerBuilder);
  }
}
