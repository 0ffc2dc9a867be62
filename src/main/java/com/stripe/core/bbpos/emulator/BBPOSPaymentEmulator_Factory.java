/*
 * Builds BBPOSPaymentEmulator objects: get() pulls a BBDeviceControllerListener from the stored
 * provider and passes it to the static newInstance, which calls the emulator constructor, so every
 * get() call yields a distinct emulator.
 */
package com.stripe.core.bbpos.emulator;

import com.stripe.bbpos.bbdevice.BBDeviceController;

import inject.Provider;

public final class BBPOSPaymentEmulator_Factory implements Provider {
  /**
   * Queried once per get() call; this class never keeps the listener it receives.
   */
  private final Provider<BBDeviceController.BBDeviceControllerListener> listenerProvider;

  public BBPOSPaymentEmulator_Factory(
      Provider<BBDeviceController.BBDeviceControllerListener> listenerProvider) {
    this.listenerProvider = listenerProvider;
  }

  @Override
  public BBPOSPaymentEmulator get() {
    return newInstance(listenerProvider.get());
  }

  public static BBPOSPaymentEmulator_Factory create(
      Provider<BBDeviceController.BBDeviceControllerListener> listenerProvider) {
    return new BBPOSPaymentEmulator_Factory(listenerProvider);
  }

  /**
   * Usable without a factory object when a listener is already at hand.
   */
  public static BBPOSPaymentEmulator newInstance(
      BBDeviceController.BBDeviceControllerListener listener) {
    return new BBPOSPaymentEmulator(listener);
  }
}
