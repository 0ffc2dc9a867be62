/*
 * Builds DiscoveryHandler objects around a DiscoveryController: get() obtains a controller from
 * the provider given at construction and forwards it to newInstance(), which creates a new handler
 * on every call.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.hardware.DiscoveryController;

import y1.Provider;

public final class DiscoveryHandler_Factory implements Provider<DiscoveryHandler> {
  private final Provider<DiscoveryController> discoveryControllerProvider;

  public DiscoveryHandler_Factory(Provider<DiscoveryController> discoveryControllerProvider) {
    this.discoveryControllerProvider = discoveryControllerProvider;
  }

  @Override
  public DiscoveryHandler get() {
    // If the provider throws, the exception propagates and no handler is made.
    return newInstance(discoveryControllerProvider.get());
  }

  public static DiscoveryHandler_Factory create(
      Provider<DiscoveryController> discoveryControllerProvider) {
    return new DiscoveryHandler_Factory(discoveryControllerProvider);
  }

  public static DiscoveryHandler newInstance(DiscoveryController discoveryController) {
    return new DiscoveryHandler(discoveryController);
  }
}
