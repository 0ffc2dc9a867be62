/*
 * Returns a new BBPOSDeviceOtaController per get(), built around the BBDeviceOTAController
 * obtained from the stored a_2 during that same call.
 */
package com.stripe.core.bbpos;

import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController;

import y1.a_2;

public final class BBPOSDeviceOtaController_Factory implements a_2<BBPOSDeviceOtaController> {
  private final a_2<BBDeviceOTAController> controllerProvider;

  public BBPOSDeviceOtaController_Factory(a_2<BBDeviceOTAController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public BBPOSDeviceOtaController get() {
    return newInstance(controllerProvider.get());
  }

  public static BBPOSDeviceOtaController_Factory create(
      a_2<BBDeviceOTAController> controllerProvider) {
    return new BBPOSDeviceOtaController_Factory(controllerProvider);
  }

  /**
   * get() routes through here, so both paths build instances the same way.
   */
  public static BBPOSDeviceOtaController newInstance(BBDeviceOTAController controller) {
    return new BBPOSDeviceOtaController(controller);
  }
}
