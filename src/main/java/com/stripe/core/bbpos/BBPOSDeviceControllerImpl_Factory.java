/*
 * Creates a fresh BBPOSDeviceControllerImpl on each get(), wrapping whatever BBDeviceController
 * the stored a_2 returns on that call.
 */
package com.stripe.core.bbpos;

import com.stripe.bbpos.bbdevice.BBDeviceController;

import y1.a_2;

public final class BBPOSDeviceControllerImpl_Factory implements a_2<BBPOSDeviceControllerImpl> {
  private final a_2<BBDeviceController> controllerProvider;

  public BBPOSDeviceControllerImpl_Factory(a_2<BBDeviceController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public BBPOSDeviceControllerImpl get() {
    return newInstance(controllerProvider.get());
  }

  public static BBPOSDeviceControllerImpl_Factory create(
      a_2<BBDeviceController> controllerProvider) {
    return new BBPOSDeviceControllerImpl_Factory(controllerProvider);
  }

  /**
   * Usable without a factory instance when the controller is already at hand.
   */
  public static BBPOSDeviceControllerImpl newInstance(BBDeviceController controller) {
    return new BBPOSDeviceControllerImpl(controller);
  }
}
