/*
 * Supplies BBPOSReaderInfoController instances, each built around the device controller that the
 * single provider returns when get() is called; create and the public constructor are two equal
 * ways to obtain the factory.
 */
package com.stripe.core.bbpos;

import inject.Provider;

public final class BBPOSReaderInfoController_Factory implements Provider<BBPOSReaderInfoController> {
  private final Provider<BBPOSDeviceController> deviceControllerProvider;

  public BBPOSReaderInfoController_Factory(Provider<BBPOSDeviceController> deviceControllerProvider) {
    this.deviceControllerProvider = deviceControllerProvider;
  }

  @Override
  public BBPOSReaderInfoController get() {
    return newInstance(deviceControllerProvider.get());
  }

  public static BBPOSReaderInfoController_Factory create(
      Provider<BBPOSDeviceController> deviceControllerProvider) {
    return new BBPOSReaderInfoController_Factory(deviceControllerProvider);
  }

  public static BBPOSReaderInfoController newInstance(BBPOSDeviceController deviceController) {
    return new BBPOSReaderInfoController(deviceController);
  }
}
