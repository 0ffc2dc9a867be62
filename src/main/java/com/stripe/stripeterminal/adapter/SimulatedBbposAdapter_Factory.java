/*
 * Builds SimulatedBbposAdapter objects from a Clock, the terminal status manager, the API client
 * and an ApplicationInformation value, each resolved from its provider only when get() runs.
 * Unlike BbposAdapter_Factory, it takes no hardware listeners, connection manager or Context, so a
 * simulated adapter needs far fewer bindings. Each get() returns a new adapter.
 */
package com.stripe.stripeterminal.adapter;

import com.stripe.core.time.Clock;
import com.stripe.stripeterminal.api.ApiClient;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.internal.models.ApplicationInformation;

import inject.Provider;

public final class SimulatedBbposAdapter_Factory implements Provider<SimulatedBbposAdapter> {
  private final Provider<Clock> clockProvider;

  private final Provider<TerminalStatusManager> statusManagerProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<ApplicationInformation> applicationInformationProvider;

  public SimulatedBbposAdapter_Factory(Provider<Clock> clockProvider,
      Provider<TerminalStatusManager> statusManagerProvider,
      Provider<ApiClient> apiClientProvider,
      Provider<ApplicationInformation> applicationInformationProvider) {
    this.clockProvider = clockProvider;
    this.statusManagerProvider = statusManagerProvider;
    this.apiClientProvider = apiClientProvider;
    this.applicationInformationProvider = applicationInformationProvider;
  }

  @Override
  public SimulatedBbposAdapter get() {
    // Providers are queried left to right, clock first and application information last. A
    // throwing provider stops the rest, so no partly wired adapter is built.
    return newInstance(clockProvider.get(), statusManagerProvider.get(), apiClientProvider.get(), applicationInformationProvider.get());
  }

  public static SimulatedBbposAdapter_Factory create(Provider<Clock> clockProvider,
      Provider<TerminalStatusManager> statusManagerProvider,
      Provider<ApiClient> apiClientProvider,
      Provider<ApplicationInformation> applicationInformationProvider) {
    return new SimulatedBbposAdapter_Factory(clockProvider, statusManagerProvider, apiClientProvider, applicationInformationProvider);
  }

  /**
   * newInstance lets a caller pass a chosen Clock and the other three objects directly instead of
   * going through providers.
   */
  public static SimulatedBbposAdapter newInstance(Clock clock,
      TerminalStatusManager statusManager, ApiClient apiClient,
      ApplicationInformation applicationInformation) {
    return new SimulatedBbposAdapter(clock, statusManager, apiClient, applicationInformation);
  }
}
