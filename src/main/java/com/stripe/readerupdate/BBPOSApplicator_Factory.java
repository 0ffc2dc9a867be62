/*
 * Builds BBPOSApplicator instances from nine dependencies: a CoroutineDispatcher, a Scheduler, a
 * Reader provider, update and status listeners, a ConfigurationHandler, a ReaderUpdateController,
 * a ReaderConnectionController and a DeviceInfoRepository. get() calls eight of the providers and
 * passes their values, together with the uncalled Reader provider, to newInstance, which runs the
 * BBPOSApplicator constructor. Nothing is cached here, so every get() produces a new applicator.
 * Whether the listeners and controllers are shared between applicators depends on the providers
 * given to the constructor or to create().
 */
package com.stripe.readerupdate;

import com.stripe.core.device.DeviceInfoRepository;
import com.stripe.core.hardware.Reader;
import com.stripe.core.hardware.ReaderConnectionController;
import com.stripe.core.hardware.reactive.emv.ConfigurationHandler;
import com.stripe.core.hardware.reactive.status.ReactiveReaderStatusListener;
import com.stripe.core.hardware.reactive.updates.ReactiveReaderUpdateListener;
import com.stripe.core.hardware.updates.ReaderUpdateController;

import kotlinx.coroutines.CoroutineDispatcher;

import scheduler.Scheduler;

import provider.Provider;

public final class BBPOSApplicator_Factory implements Provider<BBPOSApplicator> {
  private final Provider<CoroutineDispatcher> ioProvider;

  private final Provider<Scheduler> schedulerProvider;

  /**
   * Passed on as a Provider, so the applicator looks up the Reader when it chooses to rather than
   * when it is built.
   */
  private final Provider<Reader> readerProvider;

  private final Provider<ReactiveReaderUpdateListener> updateListenerProvider;

  private final Provider<ReactiveReaderStatusListener> statusListenerProvider;

  private final Provider<ConfigurationHandler> configurationHandlerProvider;

  private final Provider<ReaderUpdateController> updateControllerProvider;

  private final Provider<ReaderConnectionController> readerConnectionControllerProvider;

  private final Provider<DeviceInfoRepository> deviceInfoRepositoryProvider;

  /**
   * Only stores the providers. None of them is called until get(), so building the factory does
   * not touch any dependency.
   */
  public BBPOSApplicator_Factory(Provider<CoroutineDispatcher> ioProvider,
      Provider<Scheduler> schedulerProvider, Provider<Reader> readerProvider,
      Provider<ReactiveReaderUpdateListener> updateListenerProvider,
      Provider<ReactiveReaderStatusListener> statusListenerProvider,
      Provider<ConfigurationHandler> configurationHandlerProvider,
      Provider<ReaderUpdateController> updateControllerProvider,
      Provider<ReaderConnectionController> readerConnectionControllerProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider) {
    this.ioProvider = ioProvider;
    this.schedulerProvider = schedulerProvider;
    this.readerProvider = readerProvider;
    this.updateListenerProvider = updateListenerProvider;
    this.statusListenerProvider = statusListenerProvider;
    this.configurationHandlerProvider = configurationHandlerProvider;
    this.updateControllerProvider = updateControllerProvider;
    this.readerConnectionControllerProvider = readerConnectionControllerProvider;
    this.deviceInfoRepositoryProvider = deviceInfoRepositoryProvider;
  }

  @Override
  public BBPOSApplicator get() {
    // Providers are called left to right in argument order: io, scheduler, then the update
    // listener, status listener, configuration handler, update controller, connection controller
    // and device info repository, skipping readerProvider. If any provider throws, construction
    // stops and the providers after it are not called.
    return newInstance(ioProvider.get(), schedulerProvider.get(), readerProvider, updateListenerProvider.get(), statusListenerProvider.get(), configurationHandlerProvider.get(), updateControllerProvider.get(), readerConnectionControllerProvider.get(), deviceInfoRepositoryProvider.get());
  }

  public static BBPOSApplicator_Factory create(Provider<CoroutineDispatcher> ioProvider,
      Provider<Scheduler> schedulerProvider, Provider<Reader> readerProvider,
      Provider<ReactiveReaderUpdateListener> updateListenerProvider,
      Provider<ReactiveReaderStatusListener> statusListenerProvider,
      Provider<ConfigurationHandler> configurationHandlerProvider,
      Provider<ReaderUpdateController> updateControllerProvider,
      Provider<ReaderConnectionController> readerConnectionControllerProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider) {
    return new BBPOSApplicator_Factory(ioProvider, schedulerProvider, readerProvider, updateListenerProvider, statusListenerProvider, configurationHandlerProvider, updateControllerProvider, readerConnectionControllerProvider, deviceInfoRepositoryProvider);
  }

  /**
   * The argument order follows the BBPOSApplicator constructor. When a dependency is added or
   * removed, the fields, the constructor, get(), create() and this method must all change
   * together.
   */
  public static BBPOSApplicator newInstance(CoroutineDispatcher io, Scheduler scheduler,
      Provider<Reader> readerProvider, ReactiveReaderUpdateListener updateListener,
      ReactiveReaderStatusListener statusListener, ConfigurationHandler configurationHandler,
      ReaderUpdateController updateController, ReaderConnectionController readerConnectionController,
      DeviceInfoRepository deviceInfoRepository) {
    return new BBPOSApplicator(io, scheduler, readerProvider, updateListener, statusListener, configurationHandler, updateController, readerConnectionController, deviceInfoRepository);
  }
}
