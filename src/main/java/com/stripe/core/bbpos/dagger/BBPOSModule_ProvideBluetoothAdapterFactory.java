/*
 * Hands out the BluetoothAdapter that BBPOSModule.provideBluetoothAdapter returns, and needs no
 * input beyond the module.
 */
package com.stripe.core.bbpos.dagger;

import android.bluetooth.BluetoothAdapter;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBluetoothAdapter()}. It is instantiated through
 * {@code BBPOSModule_ProvideBluetoothAdapterFactory.create(module)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBluetoothAdapterFactory implements a_2 {
  private final BBPOSModule module;

  public BBPOSModule_ProvideBluetoothAdapterFactory(BBPOSModule module) {
    this.module = module;
  }

  @Override
  public BluetoothAdapter get() {
    return provideBluetoothAdapter(module);
  }

  public static BBPOSModule_ProvideBluetoothAdapterFactory create(BBPOSModule module) {
    return new BBPOSModule_ProvideBluetoothAdapterFactory(module);
  }

  public static BluetoothAdapter provideBluetoothAdapter(BBPOSModule instance) {
    // Unlike most factories here, the result is not passed through c_2.c, so whatever the module
    // returns, null included, reaches the caller unchanged.
    return instance.provideBluetoothAdapter();
  }
}
