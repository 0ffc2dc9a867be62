/*
 * Yields the BBPOSDeviceController for payment collection by passing the BBDeviceController from
 * the held a_2 to BBPOSModule.provideBBPOSDeviceControllerPaymentCollection. The result is passed
 * through c_2.c and then returned. Apart from the module method it calls, it matches the factory
 * for provideBBPOSDeviceController. Both return the same type through separate module methods, so
 * swapping the two when wiring changes which module method runs.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSDeviceController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBBPOSDeviceControllerPaymentCollection(BBDeviceController)}. It is
 * instantiated through
 * {@code BBPOSModule_ProvideBBPOSDeviceControllerPaymentCollectionFactory.create(module,
 * controllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBBPOSDeviceControllerPaymentCollectionFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<BBDeviceController> controllerProvider;

  public BBPOSModule_ProvideBBPOSDeviceControllerPaymentCollectionFactory(BBPOSModule module,
      a_2<BBDeviceController> controllerProvider) {
    this.module = module;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public BBPOSDeviceController get() {
    // The controller source is asked again on every call; which BBDeviceController it yields is
    // decided by whoever builds this factory.
    return provideBBPOSDeviceControllerPaymentCollection(module, controllerProvider.get());
  }

  public static BBPOSModule_ProvideBBPOSDeviceControllerPaymentCollectionFactory create(
      BBPOSModule module, a_2<BBDeviceController> controllerProvider) {
    return new BBPOSModule_ProvideBBPOSDeviceControllerPaymentCollectionFactory(module, controllerProvider);
  }

  public static BBPOSDeviceController provideBBPOSDeviceControllerPaymentCollection(
      BBPOSModule instance, BBDeviceController controller) {
    return c_2.c(instance.provideBBPOSDeviceControllerPaymentCollection(controller));
  }
}
