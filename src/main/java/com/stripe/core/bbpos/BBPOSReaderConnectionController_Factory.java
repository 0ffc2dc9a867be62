/*
 * Builds BBPOSReaderConnectionController objects for injection from two providers, one for the
 * device controller and one for the OTA controller. get() asks both providers on every call and
 * passes their results to newInstance, so each call returns a new controller built from whatever
 * the providers return at that moment.
 */
package com.stripe.core.bbpos;

import inject.Provider;

public final class BBPOSReaderConnectionController_Factory implements Provider<BBPOSReaderConnectionController> {
  private final Provider<BBPOSDeviceController> deviceControllerProvider;

  private final Provider<BBPOSDeviceOtaController> otaControllerProvider;

  public BBPOSReaderConnectionController_Factory(
      Provider<BBPOSDeviceController> deviceControllerProvider,
      Provider<BBPOSDeviceOtaController> otaControllerProvider) {
    this.deviceControllerProvider = deviceControllerProvider;
    this.otaControllerProvider = otaControllerProvider;
  }

  @Override
  public BBPOSReaderConnectionController get() {
    return newInstance(deviceControllerProvider.get(), otaControllerProvider.get());
  }

  public static BBPOSReaderConnectionController_Factory create(
      Provider<BBPOSDeviceController> deviceControllerProvider,
      Provider<BBPOSDeviceOtaController> otaControllerProvider) {
    return new BBPOSReaderConnectionController_Factory(deviceControllerProvider, otaControllerProvider);
  }

  /**
   * Constructs the controller straight from dependencies that are already resolved, with no
   * provider involved; get() goes through this method as well.
   */
  public static BBPOSReaderConnectionController newInstance(BBPOSDeviceController deviceController,
      BBPOSDeviceOtaController otaController) {
    return new BBPOSReaderConnectionController(deviceController, otaController);
  }
}
