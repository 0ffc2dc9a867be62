/*
 * Turns a BBDeviceController into a BBPOSDeviceController by calling
 * BBPOSModule.provideBBPOSDeviceController with the controller taken from the held a_2. The result
 * is returned after passing through c_2.c. The constructor, create and get() follow the same
 * pattern as the other factories here, with the real work in a static method that can be used
 * without a factory instance.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSDeviceController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBBPOSDeviceController(BBDeviceController)}. It is instantiated through
 * {@code BBPOSModule_ProvideBBPOSDeviceControllerFactory.create(module,
 * controllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBBPOSDeviceControllerFactory implements a_2 {
  private final BBPOSModule module;

  /**
   * Read once per get(); its BBDeviceController is the only input to the module method.
   */
  private final a_2<BBDeviceController> controllerProvider;

  public BBPOSModule_ProvideBBPOSDeviceControllerFactory(BBPOSModule module,
      a_2<BBDeviceController> controllerProvider) {
    this.module = module;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public BBPOSDeviceController get() {
    return provideBBPOSDeviceController(module, controllerProvider.get());
  }

  public static BBPOSModule_ProvideBBPOSDeviceControllerFactory create(BBPOSModule module,
      a_2<BBDeviceController> controllerProvider) {
    return new BBPOSModule_ProvideBBPOSDeviceControllerFactory(module, controllerProvider);
  }

  public static BBPOSDeviceController provideBBPOSDeviceController(BBPOSModule instance,
      BBDeviceController controller) {
    return c_2.c(instance.provideBBPOSDeviceController(controller));
  }
}
