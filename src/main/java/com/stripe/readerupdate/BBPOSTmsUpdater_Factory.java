/*
 * Combines a TmsMonitor, a TmsIngester and a BBPOSApplicator into a BBPOSTmsUpdater. get() calls
 * all three providers, monitor first and applicator last, and passes the values to newInstance,
 * which runs the constructor. No provider is forwarded unresolved, and nothing is cached, so each
 * get() builds a new updater.
 */
package com.stripe.readerupdate;

import provider.Provider;

public final class BBPOSTmsUpdater_Factory implements Provider<BBPOSTmsUpdater> {
  private final Provider<TmsMonitor> monitorProvider;

  private final Provider<TmsIngester> ingesterProvider;

  private final Provider<BBPOSApplicator> applicatorProvider;

  public BBPOSTmsUpdater_Factory(Provider<TmsMonitor> monitorProvider,
      Provider<TmsIngester> ingesterProvider, Provider<BBPOSApplicator> applicatorProvider) {
    this.monitorProvider = monitorProvider;
    this.ingesterProvider = ingesterProvider;
    this.applicatorProvider = applicatorProvider;
  }

  @Override
  public BBPOSTmsUpdater get() {
    return newInstance(monitorProvider.get(), ingesterProvider.get(), applicatorProvider.get());
  }

  public static BBPOSTmsUpdater_Factory create(Provider<TmsMonitor> monitorProvider,
      Provider<TmsIngester> ingesterProvider, Provider<BBPOSApplicator> applicatorProvider) {
    return new BBPOSTmsUpdater_Factory(monitorProvider, ingesterProvider, applicatorProvider);
  }

  public static BBPOSTmsUpdater newInstance(TmsMonitor monitor, TmsIngester ingester,
      BBPOSApplicator applicator) {
    // The static builder that get() uses. The argument order must stay aligned with the
    // BBPOSTmsUpdater constructor.
    return new BBPOSTmsUpdater(monitor, ingester, applicator);
  }
}
