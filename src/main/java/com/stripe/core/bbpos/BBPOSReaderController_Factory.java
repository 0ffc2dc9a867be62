/*
 * Supplies BBPOSReaderController instances by resolving five providers (kernel interface, clock,
 * device controller, connection controller and info controller) and handing the results to the
 * controller's constructor. The constructor or the static create method sets the provider fields
 * once. get() asks all five providers again on every call, so this class caches nothing and each
 * call builds a new controller.
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.emv.CombinedKernelInterface;
import com.stripe.core.time.Clock;

import inject.Provider;

public final class BBPOSReaderController_Factory implements Provider<BBPOSReaderController> {
  private final Provider<CombinedKernelInterface> kernelInterfaceProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<BBPOSDeviceController> deviceControllerProvider;

  private final Provider<BBPOSReaderConnectionController> bbposReaderConnectionControllerProvider;

  private final Provider<BBPOSReaderInfoController> bbposReaderInfoControllerProvider;

  public BBPOSReaderController_Factory(Provider<CombinedKernelInterface> kernelInterfaceProvider,
      Provider<Clock> clockProvider, Provider<BBPOSDeviceController> deviceControllerProvider,
      Provider<BBPOSReaderConnectionController> bbposReaderConnectionControllerProvider,
      Provider<BBPOSReaderInfoController> bbposReaderInfoControllerProvider) {
    this.kernelInterfaceProvider = kernelInterfaceProvider;
    this.clockProvider = clockProvider;
    this.deviceControllerProvider = deviceControllerProvider;
    this.bbposReaderConnectionControllerProvider = bbposReaderConnectionControllerProvider;
    this.bbposReaderInfoControllerProvider = bbposReaderInfoControllerProvider;
  }

  @Override
  public BBPOSReaderController get() {
    // Providers are asked in the order of the constructor's arguments, left to right; if any
    // provider throws, the controller is never constructed.
    return newInstance(kernelInterfaceProvider.get(), clockProvider.get(), deviceControllerProvider.get(), bbposReaderConnectionControllerProvider.get(), bbposReaderInfoControllerProvider.get());
  }

  public static BBPOSReaderController_Factory create(
      Provider<CombinedKernelInterface> kernelInterfaceProvider, Provider<Clock> clockProvider,
      Provider<BBPOSDeviceController> deviceControllerProvider,
      Provider<BBPOSReaderConnectionController> bbposReaderConnectionControllerProvider,
      Provider<BBPOSReaderInfoController> bbposReaderInfoControllerProvider) {
    return new BBPOSReaderController_Factory(kernelInterfaceProvider, clockProvider, deviceControllerProvider, bbposReaderConnectionControllerProvider, bbposReaderInfoControllerProvider);
  }

  /**
   * Static entry point for callers that already hold all five dependencies; the argument order
   * must match the BBPOSReaderController constructor.
   */
  public static BBPOSReaderController newInstance(CombinedKernelInterface kernelInterface,
      Clock clock, BBPOSDeviceController deviceController,
      BBPOSReaderConnectionController bbposReaderConnectionController,
      BBPOSReaderInfoController bbposReaderInfoController) {
    return new BBPOSReaderController(kernelInterface, clock, deviceController, bbposReaderConnectionController, bbposReaderInfoController);
  }
}
