/*
 * Exposes the emulator module's BBDeviceControllerListener: get() resolves a
 * BBPOSPaymentCollectionListener and asks the held module to turn it into the listener type that
 * BBDeviceController expects. The factory only forwards; the module method decides whether the
 * result is the same object or a different one.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSPaymentCollectionListener;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSEmulatorModule_ProvidesBBDeviceControllerListenerFactory implements Provider<BBDeviceController.BBDeviceControllerListener> {
  private final BBPOSEmulatorModule module;

  private final Provider<BBPOSPaymentCollectionListener> listenerProvider;

  public BBPOSEmulatorModule_ProvidesBBDeviceControllerListenerFactory(BBPOSEmulatorModule module,
      Provider<BBPOSPaymentCollectionListener> listenerProvider) {
    this.module = module;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public BBDeviceController.BBDeviceControllerListener get() {
    return providesBBDeviceControllerListener(module, listenerProvider.get());
  }

  public static BBPOSEmulatorModule_ProvidesBBDeviceControllerListenerFactory create(
      BBPOSEmulatorModule module, Provider<BBPOSPaymentCollectionListener> listenerProvider) {
    return new BBPOSEmulatorModule_ProvidesBBDeviceControllerListenerFactory(module, listenerProvider);
  }

  public static BBDeviceController.BBDeviceControllerListener providesBBDeviceControllerListener(
      BBPOSEmulatorModule instance, BBPOSPaymentCollectionListener listener) {
    // The return type is the nested BBDeviceController listener interface, so callers see only
    // that interface even though the input is a BBPOSPaymentCollectionListener; the not-null check
    // is applied to the module's result.
    return Preconditions.checkNotNullFromProvides(instance.providesBBDeviceControllerListener(listener));
  }
}
