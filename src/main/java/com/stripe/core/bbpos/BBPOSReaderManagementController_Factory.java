/*
 * Supplies BBPOSReaderManagementController instances from three providers: the device controller,
 * the connection controller and the info controller. get() resolves each of them on every call and
 * delegates to newInstance, which calls the constructor, so the factory keeps no instance between
 * calls.
 */
package com.stripe.core.bbpos;

import inject.Provider;

public final class BBPOSReaderManagementController_Factory implements Provider<BBPOSReaderManagementController> {
  private final Provider<BBPOSDeviceController> deviceControllerProvider;

  private final Provider<BBPOSReaderConnectionController> bbposReaderConnectionControllerProvider;

  private final Provider<BBPOSReaderInfoController> bbposReaderInfoControllerProvider;

  public BBPOSReaderManagementController_Factory(
      Provider<BBPOSDeviceController> deviceControllerProvider,
      Provider<BBPOSReaderConnectionController> bbposReaderConnectionControllerProvider,
      Provider<BBPOSReaderInfoController> bbposReaderInfoControllerProvider) {
    this.deviceControllerProvider = deviceControllerProvider;
    this.bbposReaderConnectionControllerProvider = bbposReaderConnectionControllerProvider;
    this.bbposReaderInfoControllerProvider = bbposReaderInfoControllerProvider;
  }

  @Override
  public BBPOSReaderManagementController get() {
    // The device controller is requested here directly, while the connection and info controllers
    // come from separate providers. Whether all three end up sharing one device controller
    // therefore depends on how those providers are bound, not on this class.
    return newInstance(deviceControllerProvider.get(), bbposReaderConnectionControllerProvider.get(), bbposReaderInfoControllerProvider.get());
  }

  public static BBPOSReaderManagementController_Factory create(
      Provider<BBPOSDeviceController> deviceControllerProvider,
      Provider<BBPOSReaderConnectionController> bbposReaderConnectionControllerProvider,
      Provider<BBPOSReaderInfoController> bbposReaderInfoControllerProvider) {
    return new BBPOSReaderManagementController_Factory(deviceControllerProvider, bbposReaderConnectionControllerProvider, bbposReaderInfoControllerProvider);
  }

  /**
   * Builds the controller from dependencies that are already resolved, bypassing the providers.
   */
  public static BBPOSReaderManagementController newInstance(
      BBPOSDeviceController deviceController,
      BBPOSReaderConnectionController bbposReaderConnectionController,
      BBPOSReaderInfoController bbposReaderInfoController) {
    return new BBPOSReaderManagementController(deviceController, bbposReaderConnectionController, bbposReaderInfoController);
  }
}
