/*
 * Builds DefaultDeviceCapabilities from a DeviceManufacturer read from the stored provider each
 * time get is called. create and the constructor only store that provider, and newInstance builds
 * from a manufacturer the caller already has.
 */
package com.stripe.core.device;

import com.stripe.core.device.manufacturer.DeviceManufacturer;

import y1.a_2;

public final class DefaultDeviceCapabilities_Factory implements a_2<DefaultDeviceCapabilities> {
  private final a_2<DeviceManufacturer> deviceManufacturerProvider;

  public DefaultDeviceCapabilities_Factory(
      a_2<DeviceManufacturer> deviceManufacturerProvider) {
    this.deviceManufacturerProvider = deviceManufacturerProvider;
  }

  @Override
  public DefaultDeviceCapabilities get() {
    // Nothing is cached, so each call yields a new DefaultDeviceCapabilities around whatever
    // manufacturer the provider returns at that moment.
    return newInstance(deviceManufacturerProvider.get());
  }

  public static DefaultDeviceCapabilities_Factory create(
      a_2<DeviceManufacturer> deviceManufacturerProvider) {
    return new DefaultDeviceCapabilities_Factory(deviceManufacturerProvider);
  }

  public static DefaultDeviceCapabilities newInstance(DeviceManufacturer deviceManufacturer) {
    return new DefaultDeviceCapabilities(deviceManufacturer);
  }
}
