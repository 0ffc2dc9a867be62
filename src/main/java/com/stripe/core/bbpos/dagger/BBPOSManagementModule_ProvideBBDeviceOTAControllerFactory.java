/*
 * Provides a BBDeviceOTAController that the management module builds from a Context, a
 * BBPOSOtaListener and an existing BBDeviceController. get() resolves all three providers and
 * delegates to the held module, so the OTA controller is built on top of whatever device
 * controller that provider returns. The module's result is checked for null before it is returned.
 */
package com.stripe.core.bbpos.dagger;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.stripe.core.bbpos.BBPOSOtaListener;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSManagementModule_ProvideBBDeviceOTAControllerFactory implements Provider<BBDeviceOTAController> {
  private final BBPOSManagementModule module;

  private final Provider<Context> contextProvider;

  private final Provider<BBPOSOtaListener> listenerProvider;

  /**
   * The OTA controller is built against this device controller, so asking for an OTA controller
   * may construct a BBDeviceController as a side effect.
   */
  private final Provider<BBDeviceController> deviceControllerProvider;

  public BBPOSManagementModule_ProvideBBDeviceOTAControllerFactory(
      BBPOSManagementModule module, Provider<Context> contextProvider,
      Provider<BBPOSOtaListener> listenerProvider,
      Provider<BBDeviceController> deviceControllerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.listenerProvider = listenerProvider;
    this.deviceControllerProvider = deviceControllerProvider;
  }

  @Override
  public BBDeviceOTAController get() {
    // Resolution order is context, then OTA listener, then device controller; if any of them
    // fails, the module method is never called.
    return provideBBDeviceOTAController(module, contextProvider.get(), listenerProvider.get(), deviceControllerProvider.get());
  }

  public static BBPOSManagementModule_ProvideBBDeviceOTAControllerFactory create(
      BBPOSManagementModule module, Provider<Context> contextProvider,
      Provider<BBPOSOtaListener> listenerProvider,
      Provider<BBDeviceController> deviceControllerProvider) {
    return new BBPOSManagementModule_ProvideBBDeviceOTAControllerFactory(module, contextProvider, listenerProvider, deviceControllerProvider);
  }

  public static BBDeviceOTAController provideBBDeviceOTAController(BBPOSManagementModule instance,
      Context context, BBPOSOtaListener listener, BBDeviceController deviceController) {
    return Preconditions.checkNotNullFromProvides(instance.provideBBDeviceOTAController(context, listener, deviceController));
  }
}
