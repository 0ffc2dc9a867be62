/*
 * Provides the BBPOSDeviceController that the emulator module builds around a
 * BBPOSPaymentEmulator. get() resolves the emulator provider and delegates to the module instance
 * held in a field, so the module's provideBBPOSDeviceController method decides which controller is
 * returned.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSDeviceController;
import com.stripe.core.bbpos.emulator.BBPOSPaymentEmulator;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSEmulatorModule_ProvideBBPOSDeviceControllerFactory implements Provider<BBPOSDeviceController> {
  private final BBPOSEmulatorModule module;

  private final Provider<BBPOSPaymentEmulator> emulatorProvider;

  public BBPOSEmulatorModule_ProvideBBPOSDeviceControllerFactory(BBPOSEmulatorModule module,
      Provider<BBPOSPaymentEmulator> emulatorProvider) {
    this.module = module;
    this.emulatorProvider = emulatorProvider;
  }

  @Override
  public BBPOSDeviceController get() {
    return provideBBPOSDeviceController(module, emulatorProvider.get());
  }

  public static BBPOSEmulatorModule_ProvideBBPOSDeviceControllerFactory create(
      BBPOSEmulatorModule module, Provider<BBPOSPaymentEmulator> emulatorProvider) {
    return new BBPOSEmulatorModule_ProvideBBPOSDeviceControllerFactory(module, emulatorProvider);
  }

  public static BBPOSDeviceController provideBBPOSDeviceController(BBPOSEmulatorModule instance,
      BBPOSPaymentEmulator emulator) {
    // The module's result passes through checkNotNullFromProvides, so a null from the module is
    // not handed to callers as a device controller.
    return Preconditions.checkNotNullFromProvides(instance.provideBBPOSDeviceController(emulator));
  }
}
