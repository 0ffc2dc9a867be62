/*
 * Assembles a new BBPOSPaymentCollector per get() from five dependencies. The clock, the I/O
 * dispatcher, the health logger builder and the PIN buttons repository are fetched with get()
 * during the call. The device controller's a_2 field is passed through b.a and handed over as a
 * c1.a_2, so this method never calls controllerProvider.get().
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.paymentcollection.PinButtonsRepository;
import com.stripe.core.logging.HealthLoggerBuilder;
import com.stripe.core.time.Clock;

import kotlinx.coroutines.CoroutineDispatcher;

import m1.b;

import y1.a_2;

public final class BBPOSPaymentCollector_Factory implements a_2<BBPOSPaymentCollector> {
  private final a_2<BBPOSDeviceController> controllerProvider;

  private final a_2<Clock> clockProvider;

  private final a_2<CoroutineDispatcher> ioDispatcherProvider;

  private final a_2<HealthLoggerBuilder> healthLoggerBuilderProvider;

  private final a_2<PinButtonsRepository> pinButtonsRepositoryProvider;

  public BBPOSPaymentCollector_Factory(a_2<BBPOSDeviceController> controllerProvider,
      a_2<Clock> clockProvider, a_2<CoroutineDispatcher> ioDispatcherProvider,
      a_2<HealthLoggerBuilder> healthLoggerBuilderProvider,
      a_2<PinButtonsRepository> pinButtonsRepositoryProvider) {
    this.controllerProvider = controllerProvider;
    this.clockProvider = clockProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.healthLoggerBuilderProvider = healthLoggerBuilderProvider;
    this.pinButtonsRepositoryProvider = pinButtonsRepositoryProvider;
  }

  @Override
  public BBPOSPaymentCollector get() {
    // Argument order matches newInstance: controller, clock, dispatcher, logger builder,
    // repository.
    return newInstance(b.a(controllerProvider), clockProvider.get(), ioDispatcherProvider.get(), healthLoggerBuilderProvider.get(), pinButtonsRepositoryProvider.get());
  }

  public static BBPOSPaymentCollector_Factory create(
      a_2<BBPOSDeviceController> controllerProvider, a_2<Clock> clockProvider,
      a_2<CoroutineDispatcher> ioDispatcherProvider,
      a_2<HealthLoggerBuilder> healthLoggerBuilderProvider,
      a_2<PinButtonsRepository> pinButtonsRepositoryProvider) {
    return new BBPOSPaymentCollector_Factory(controllerProvider, clockProvider, ioDispatcherProvider, healthLoggerBuilderProvider, pinButtonsRepositoryProvider);
  }

  /**
   * Static entry point for callers that already hold the wrapped controller and the other resolved
   * dependencies.
   */
  public static BBPOSPaymentCollector newInstance(c1.a_2<BBPOSDeviceController> controller,
      Clock clock, CoroutineDispatcher ioDispatcher, HealthLoggerBuilder healthLoggerBuilder,
      PinButtonsRepository pinButtonsRepository) {
    return new BBPOSPaymentCollector(controller, clock, ioDispatcher, healthLoggerBuilder, pinButtonsRepository);
  }
}
