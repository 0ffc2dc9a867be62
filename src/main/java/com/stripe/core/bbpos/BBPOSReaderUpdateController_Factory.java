/*
 * Supplies BBPOSReaderUpdateController instances from an OTA device controller, a
 * ReaderUpdateListener and a BBPOSOtaListener. Each get() call resolves the three providers in
 * that order and constructs a new controller through newInstance; create gives the same
 * construction as the public constructor.
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.updates.ReaderUpdateListener;

import inject.Provider;

public final class BBPOSReaderUpdateController_Factory implements Provider<BBPOSReaderUpdateController> {
  private final Provider<BBPOSDeviceOtaController> otaControllerProvider;

  private final Provider<ReaderUpdateListener> listenerProvider;

  private final Provider<BBPOSOtaListener> otaListenerProvider;

  public BBPOSReaderUpdateController_Factory(
      Provider<BBPOSDeviceOtaController> otaControllerProvider,
      Provider<ReaderUpdateListener> listenerProvider,
      Provider<BBPOSOtaListener> otaListenerProvider) {
    this.otaControllerProvider = otaControllerProvider;
    this.listenerProvider = listenerProvider;
    this.otaListenerProvider = otaListenerProvider;
  }

  @Override
  public BBPOSReaderUpdateController get() {
    // Two listener types are passed separately, the general ReaderUpdateListener and the
    // BBPOS-specific OTA listener, and each comes from its own provider.
    return newInstance(otaControllerProvider.get(), listenerProvider.get(), otaListenerProvider.get());
  }

  public static BBPOSReaderUpdateController_Factory create(
      Provider<BBPOSDeviceOtaController> otaControllerProvider,
      Provider<ReaderUpdateListener> listenerProvider,
      Provider<BBPOSOtaListener> otaListenerProvider) {
    return new BBPOSReaderUpdateController_Factory(otaControllerProvider, listenerProvider, otaListenerProvider);
  }

  public static BBPOSReaderUpdateController newInstance(BBPOSDeviceOtaController otaController,
      ReaderUpdateListener listener, BBPOSOtaListener otaListener) {
    return new BBPOSReaderUpdateController(otaController, listener, otaListener);
  }
}
