/*
 * Supplies DeviceCapabilities by passing a DeviceManufacturer to
 * DeviceCapabilitiesModule.INSTANCE, rather than constructing a class directly as
 * DefaultDeviceCapabilities_Factory does. The manufacturer is read from the provider field when
 * get runs, and the module's result passes through c_2.c before it is returned.
 */
package com.stripe.core.device.dagger;

import com.stripe.core.device.DeviceCapabilities;
import com.stripe.core.device.manufacturer.DeviceManufacturer;

import m1.c_2;

import y1.a_2;

public final class DeviceCapabilitiesModule_ProvideDeviceCapabilitiesFactory implements a_2<DeviceCapabilities> {
  private final a_2<DeviceManufacturer> deviceManufacturerProvider;

  public DeviceCapabilitiesModule_ProvideDeviceCapabilitiesFactory(
      a_2<DeviceManufacturer> deviceManufacturerProvider) {
    this.deviceManufacturerProvider = deviceManufacturerProvider;
  }

  @Override
  public DeviceCapabilities get() {
    return provideDeviceCapabilities(deviceManufacturerProvider.get());
  }

  public static DeviceCapabilitiesModule_ProvideDeviceCapabilitiesFactory create(
      a_2<DeviceManufacturer> deviceManufacturerProvider) {
    return new DeviceCapabilitiesModule_ProvideDeviceCapabilitiesFactory(deviceManufacturerProvider);
  }

  public static DeviceCapabilities provideDeviceCapabilities(DeviceManufacturer deviceManufacturer) {
    // The manufacturer argument goes straight to the module's singleton instance, so this static
    // method needs no factory object.
    return c_2.c(DeviceCapabilitiesModule.INSTANCE.provideDeviceCapabilities(deviceManufacturer));
  }
}
