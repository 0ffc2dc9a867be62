/*
 * Builds a DeviceInfoRepository around a PlatformDeviceInfo obtained from the stored provider on
 * every get call. newInstance lets callers bypass the provider when they already hold the platform
 * info.
 */
package com.stripe.core.device;

import y1.a_2;

public final class DeviceInfoRepository_Factory implements a_2<DeviceInfoRepository> {
  private final a_2<PlatformDeviceInfo> platformDeviceInfoProvider;

  public DeviceInfoRepository_Factory(a_2<PlatformDeviceInfo> platformDeviceInfoProvider) {
    this.platformDeviceInfoProvider = platformDeviceInfoProvider;
  }

  @Override
  public DeviceInfoRepository get() {
    // A new repository is made on each call, so two get calls give two separate repository
    // objects.
    return newInstance(platformDeviceInfoProvider.get());
  }

  public static DeviceInfoRepository_Factory create(
      a_2<PlatformDeviceInfo> platformDeviceInfoProvider) {
    return new DeviceInfoRepository_Factory(platformDeviceInfoProvider);
  }

  public static DeviceInfoRepository newInstance(PlatformDeviceInfo platformDeviceInfo) {
    return new DeviceInfoRepository(platformDeviceInfo);
  }
}
