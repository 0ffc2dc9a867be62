/*
 * Returns a new BBPOSReaderConfigurationUpdateController on each get(), fetching its
 * BBPOSDeviceController through get() at that moment. This differs from
 * BBPOSPaymentCollector_Factory, which passes its controller field through b.a instead.
 */
package com.stripe.core.bbpos;

import y1.a_2;

public final class BBPOSReaderConfigurationUpdateController_Factory implements a_2<BBPOSReaderConfigurationUpdateController> {
  private final a_2<BBPOSDeviceController> deviceControllerProvider;

  public BBPOSReaderConfigurationUpdateController_Factory(
      a_2<BBPOSDeviceController> deviceControllerProvider) {
    this.deviceControllerProvider = deviceControllerProvider;
  }

  @Override
  public BBPOSReaderConfigurationUpdateController get() {
    return newInstance(deviceControllerProvider.get());
  }

  public static BBPOSReaderConfigurationUpdateController_Factory create(
      a_2<BBPOSDeviceController> deviceControllerProvider) {
    return new BBPOSReaderConfigurationUpdateController_Factory(deviceControllerProvider);
  }

  /**
   * Static route for a controller already in hand.
   */
  public static BBPOSReaderConfigurationUpdateController newInstance(
      BBPOSDeviceController deviceController) {
    return new BBPOSReaderConfigurationUpdateController(deviceController);
  }
}
