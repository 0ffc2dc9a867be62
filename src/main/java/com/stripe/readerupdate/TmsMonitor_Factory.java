/*
 * Builds TmsMonitor instances from a ReaderUpdateController, a ReactiveReaderUpdateListener, a
 * Scheduler and a DeviceInfoRepository. Unlike the Armada monitor factory, every dependency here
 * is turned into a value in get() and none is forwarded as a Provider. The factory stores only
 * providers and caches nothing, so each get() yields a new monitor holding whatever the providers
 * return at that moment.
 */
package com.stripe.readerupdate;

import com.stripe.core.device.DeviceInfoRepository;
import com.stripe.core.hardware.reactive.updates.ReactiveReaderUpdateListener;
import com.stripe.core.hardware.updates.ReaderUpdateController;

import scheduler.Scheduler;

import provider.Provider;

public final class TmsMonitor_Factory implements Provider<TmsMonitor> {
  private final Provider<ReaderUpdateController> updateControllerProvider;

  private final Provider<ReactiveReaderUpdateListener> updateListenerProvider;

  private final Provider<Scheduler> schedulerProvider;

  private final Provider<DeviceInfoRepository> deviceInfoRepositoryProvider;

  public TmsMonitor_Factory(Provider<ReaderUpdateController> updateControllerProvider,
      Provider<ReactiveReaderUpdateListener> updateListenerProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider) {
    this.updateControllerProvider = updateControllerProvider;
    this.updateListenerProvider = updateListenerProvider;
    this.schedulerProvider = schedulerProvider;
    this.deviceInfoRepositoryProvider = deviceInfoRepositoryProvider;
  }

  @Override
  public TmsMonitor get() {
    // Providers are called left to right in constructor order: update controller, update listener,
    // scheduler, then device info repository. An exception from an earlier provider means the
    // later ones are not called.
    return newInstance(updateControllerProvider.get(), updateListenerProvider.get(), schedulerProvider.get(), deviceInfoRepositoryProvider.get());
  }

  public static TmsMonitor_Factory create(Provider<ReaderUpdateController> updateControllerProvider,
      Provider<ReactiveReaderUpdateListener> updateListenerProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider) {
    return new TmsMonitor_Factory(updateControllerProvider, updateListenerProvider, schedulerProvider, deviceInfoRepositoryProvider);
  }

  /**
   * The static builder that get() uses. Its argument order must stay aligned with the TmsMonitor
   * constructor and with get().
   */
  public static TmsMonitor newInstance(ReaderUpdateController updateController,
      ReactiveReaderUpdateListener updateListener, Scheduler scheduler,
      DeviceInfoRepository deviceInfoRepository) {
    return new TmsMonitor(updateController, updateListener, scheduler, deviceInfoRepository);
  }
}
