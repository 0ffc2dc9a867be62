/*
 * Supplies a BluetoothLeScanner by taking a BluetoothAdapter from the held a_2 and passing it to
 * BBPOSModule.provideBluetoothLeScanner. An adapter must therefore be obtainable first, and get()
 * asks for it on every call.
 */
package com.stripe.core.bbpos.dagger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBluetoothLeScanner(BluetoothAdapter)}. It is instantiated through
 * {@code BBPOSModule_ProvideBluetoothLeScannerFactory.create(module, adapterProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBluetoothLeScannerFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<BluetoothAdapter> adapterProvider;

  public BBPOSModule_ProvideBluetoothLeScannerFactory(BBPOSModule module,
      a_2<BluetoothAdapter> adapterProvider) {
    this.module = module;
    this.adapterProvider = adapterProvider;
  }

  @Override
  public BluetoothLeScanner get() {
    return provideBluetoothLeScanner(module, adapterProvider.get());
  }

  public static BBPOSModule_ProvideBluetoothLeScannerFactory create(BBPOSModule module,
      a_2<BluetoothAdapter> adapterProvider) {
    return new BBPOSModule_ProvideBluetoothLeScannerFactory(module, adapterProvider);
  }

  public static BluetoothLeScanner provideBluetoothLeScanner(BBPOSModule instance,
      BluetoothAdapter adapter) {
    // The module's value is returned directly, without c_2.c, so a null from the module passes
    // through as is.
    return instance.provideBluetoothLeScanner(adapter);
  }
}
