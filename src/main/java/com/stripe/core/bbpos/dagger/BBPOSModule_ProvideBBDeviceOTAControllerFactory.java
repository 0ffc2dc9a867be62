/*
 * Creates a BBDeviceOTAController by giving BBPOSModule.provideBBDeviceOTAController a Context, a
 * BBPOSOtaListener and an existing BBDeviceController. The module's result is passed through c_2.c
 * and then returned. Because one input is a BBDeviceController, a device controller must be
 * obtainable before an OTA controller can be built. get() reads its three a_2 sources and forwards
 * them to the static provideBBDeviceOTAController.
 */
package com.stripe.core.bbpos.dagger;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.stripe.core.bbpos.BBPOSOtaListener;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBBDeviceOTAController(Context, BBPOSOtaListener, BBDeviceController)}.
 * It is instantiated through
 * {@code BBPOSModule_ProvideBBDeviceOTAControllerFactory.create(module, contextProvider,
 * listenerProvider, deviceControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBBDeviceOTAControllerFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<Context> contextProvider;

  private final a_2<BBPOSOtaListener> listenerProvider;

  /**
   * Queried last on each get(); the module builds the OTA controller with the device controller
   * this source returns.
   */
  private final a_2<BBDeviceController> deviceControllerProvider;

  public BBPOSModule_ProvideBBDeviceOTAControllerFactory(BBPOSModule module,
      a_2<Context> contextProvider, a_2<BBPOSOtaListener> listenerProvider,
      a_2<BBDeviceController> deviceControllerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.listenerProvider = listenerProvider;
    this.deviceControllerProvider = deviceControllerProvider;
  }

  @Override
  public BBDeviceOTAController get() {
    // Arguments are fetched left to right, as context, then listener, then device controller. An
    // exception from any source ends the call before the module is reached.
    return provideBBDeviceOTAController(module, contextProvider.get(), listenerProvider.get(), deviceControllerProvider.get());
  }

  public static BBPOSModule_ProvideBBDeviceOTAControllerFactory create(BBPOSModule module,
      a_2<Context> contextProvider, a_2<BBPOSOtaListener> listenerProvider,
      a_2<BBDeviceController> deviceControllerProvider) {
    return new BBPOSModule_ProvideBBDeviceOTAControllerFactory(module, contextProvider, listenerProvider, deviceControllerProvider);
  }

  public static BBDeviceOTAController provideBBDeviceOTAController(BBPOSModule instance,
      Context context, BBPOSOtaListener listener, BBDeviceController deviceController) {
    return c_2.c(instance.provideBBDeviceOTAController(context, listener, deviceController));
  }
}
