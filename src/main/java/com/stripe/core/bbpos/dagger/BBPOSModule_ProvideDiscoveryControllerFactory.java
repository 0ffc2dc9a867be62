/*
 * Exposes a DiscoveryController by giving the BBPOSBluetoothDiscoveryController from the held a_2
 * to BBPOSModule.provideDiscoveryController. The result is returned after passing through c_2.c.
 * Consumers see the general DiscoveryController type, while the Bluetooth-specific controller
 * comes in through the a_2.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSBluetoothDiscoveryController;
import com.stripe.core.hardware.DiscoveryController;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideDiscoveryController(BBPOSBluetoothDiscoveryController)}. It is
 * instantiated through
 * {@code BBPOSModule_ProvideDiscoveryControllerFactory.create(module,
 * bbposDiscoveryControllerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideDiscoveryControllerFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<BBPOSBluetoothDiscoveryController> bbposDiscoveryControllerProvider;

  public BBPOSModule_ProvideDiscoveryControllerFactory(BBPOSModule module,
      a_2<BBPOSBluetoothDiscoveryController> bbposDiscoveryControllerProvider) {
    this.module = module;
    this.bbposDiscoveryControllerProvider = bbposDiscoveryControllerProvider;
  }

  @Override
  public DiscoveryController get() {
    // Each call reads the discovery controller source again and calls the module method again; no
    // instance is held here.
    return provideDiscoveryController(module, bbposDiscoveryControllerProvider.get());
  }

  public static BBPOSModule_ProvideDiscoveryControllerFactory create(BBPOSModule module,
      a_2<BBPOSBluetoothDiscoveryController> bbposDiscoveryControllerProvider) {
    return new BBPOSModule_ProvideDiscoveryControllerFactory(module, bbposDiscoveryControllerProvider);
  }

  public static DiscoveryController provideDiscoveryController(BBPOSModule instance,
      BBPOSBluetoothDiscoveryController bbposDiscoveryController) {
    // Used by get() and by any caller that already holds a module and a discovery controller.
    return c_2.c(instance.provideDiscoveryController(bbposDiscoveryController));
  }
}
