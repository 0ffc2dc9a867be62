/*
 * Adapts a raw BBDeviceController into the BBPOSDeviceController that the bbpos controllers above
 * depend on. get() resolves the controller provider and passes the result to the held management
 * module, whose provideBBPOSDeviceController method performs the adaptation.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSDeviceController;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSManagementModule_ProvideBBPOSDeviceControllerFactory implements Provider<BBPOSDeviceController> {
  private final BBPOSManagementModule module;

  private final Provider<BBDeviceController> controllerProvider;

  public BBPOSManagementModule_ProvideBBPOSDeviceControllerFactory(BBPOSManagementModule module,
      Provider<BBDeviceController> controllerProvider) {
    this.module = module;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public BBPOSDeviceController get() {
    return provideBBPOSDeviceController(module, controllerProvider.get());
  }

  public static BBPOSManagementModule_ProvideBBPOSDeviceControllerFactory create(
      BBPOSManagementModule module, Provider<BBDeviceController> controllerProvider) {
    return new BBPOSManagementModule_ProvideBBPOSDeviceControllerFactory(module, controllerProvider);
  }

  public static BBPOSDeviceController provideBBPOSDeviceController(BBPOSManagementModule instance,
      BBDeviceController controller) {
    // A null from the module is rejected here, so consumers of BBPOSDeviceController receive a
    // non-null controller from this path.
    return Preconditions.checkNotNullFromProvides(instance.provideBBPOSDeviceController(controller));
  }
}
