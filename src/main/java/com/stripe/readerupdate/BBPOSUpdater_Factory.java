/*
 * Combines an ArmadaMonitor, an ArmadaIngester and a BBPOSApplicator into a BBPOSUpdater. get()
 * calls the three providers in that order and passes their values to newInstance, which runs the
 * constructor. It has the same shape as the TMS updater factory, but it takes the Armada monitor
 * and ingester, and it builds a new updater on every call.
 */
package com.stripe.readerupdate;

import provider.Provider;

public final class BBPOSUpdater_Factory implements Provider<BBPOSUpdater> {
  private final Provider<ArmadaMonitor> monitorProvider;

  private final Provider<ArmadaIngester> ingesterProvider;

  private final Provider<BBPOSApplicator> applicatorProvider;

  public BBPOSUpdater_Factory(Provider<ArmadaMonitor> monitorProvider,
      Provider<ArmadaIngester> ingesterProvider, Provider<BBPOSApplicator> applicatorProvider) {
    this.monitorProvider = monitorProvider;
    this.ingesterProvider = ingesterProvider;
    this.applicatorProvider = applicatorProvider;
  }

  @Override
  public BBPOSUpdater get() {
    return newInstance(monitorProvider.get(), ingesterProvider.get(), applicatorProvider.get());
  }

  public static BBPOSUpdater_Factory create(Provider<ArmadaMonitor> monitorProvider,
      Provider<ArmadaIngester> ingesterProvider, Provider<BBPOSApplicator> applicatorProvider) {
    return new BBPOSUpdater_Factory(monitorProvider, ingesterProvider, applicatorProvider);
  }

  public static BBPOSUpdater newInstance(ArmadaMonitor monitor, ArmadaIngester ingester,
      BBPOSApplicator applicator) {
    // The static builder for callers that already hold the three parts. The argument order must
    // match the BBPOSUpdater constructor.
    return new BBPOSUpdater(monitor, ingester, applicator);
  }
}
