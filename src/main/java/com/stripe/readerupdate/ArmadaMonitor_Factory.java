/*
 * Builds ArmadaMonitor instances from a Scheduler, an UpdateClient, a
 * ReaderConfigurationUpdateController, a ReactiveConfigurationListener, a DeviceInfoRepository and
 * a Reader provider. On each get() the first five providers are called in parameter order and
 * their values are passed on. The Reader provider is forwarded untouched, so the monitor controls
 * when a Reader is obtained. The static create() and newInstance() mirror the constructor and
 * get() for callers that wire things up by hand.
 */
package com.stripe.readerupdate;

import com.stripe.core.device.DeviceInfoRepository;
import com.stripe.core.hardware.Reader;
import com.stripe.core.hardware.reactive.emv.ReactiveConfigurationListener;
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController;

import scheduler.Scheduler;

import provider.Provider;

public final class ArmadaMonitor_Factory implements Provider<ArmadaMonitor> {
  private final Provider<Scheduler> schedulerProvider;

  private final Provider<UpdateClient> updateClientProvider;

  private final Provider<ReaderConfigurationUpdateController> configurationUpdateControllerProvider;

  private final Provider<ReactiveConfigurationListener> configurationListenerProvider;

  private final Provider<DeviceInfoRepository> deviceInfoRepositoryProvider;

  /**
   * Unlike the other five fields, this provider is never called here; it reaches ArmadaMonitor as
   * a Provider.
   */
  private final Provider<Reader> readerProvider;

  public ArmadaMonitor_Factory(Provider<Scheduler> schedulerProvider,
      Provider<UpdateClient> updateClientProvider,
      Provider<ReaderConfigurationUpdateController> configurationUpdateControllerProvider,
      Provider<ReactiveConfigurationListener> configurationListenerProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider,
      Provider<Reader> readerProvider) {
    this.schedulerProvider = schedulerProvider;
    this.updateClientProvider = updateClientProvider;
    this.configurationUpdateControllerProvider = configurationUpdateControllerProvider;
    this.configurationListenerProvider = configurationListenerProvider;
    this.deviceInfoRepositoryProvider = deviceInfoRepositoryProvider;
    this.readerProvider = readerProvider;
  }

  @Override
  public ArmadaMonitor get() {
    // Each call yields a new ArmadaMonitor. This factory caches nothing, so whether the
    // dependencies are shared between monitors depends only on what the injected providers return.
    return newInstance(schedulerProvider.get(), updateClientProvider.get(), configurationUpdateControllerProvider.get(), configurationListenerProvider.get(), deviceInfoRepositoryProvider.get(), readerProvider);
  }

  public static ArmadaMonitor_Factory create(Provider<Scheduler> schedulerProvider,
      Provider<UpdateClient> updateClientProvider,
      Provider<ReaderConfigurationUpdateController> configurationUpdateControllerProvider,
      Provider<ReactiveConfigurationListener> configurationListenerProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider,
      Provider<Reader> readerProvider) {
    return new ArmadaMonitor_Factory(schedulerProvider, updateClientProvider, configurationUpdateControllerProvider, configurationListenerProvider, deviceInfoRepositoryProvider, readerProvider);
  }

  /**
   * The parameter order must match the ArmadaMonitor constructor exactly: the five fetched values
   * come first and the Reader provider comes last.
   */
  public static ArmadaMonitor newInstance(Scheduler scheduler, UpdateClient updateClient,
      ReaderConfigurationUpdateController configurationUpdateController,
      ReactiveConfigurationListener configurationListener,
      DeviceInfoRepository deviceInfoRepository, Provider<Reader> readerProvider) {
    return new ArmadaMonitor(scheduler, updateClient, configurationUpdateController, configurationListener, deviceInfoRepository, readerProvider);
  }
}
