/*
 * Exposes a BBPOSReaderManagementController as the general ReaderManagementController. get()
 * resolves the concrete controller from its provider and passes it to the held module's
 * provideManagementController, then returns the module's result once it is checked as non-null.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSReaderManagementController;
import com.stripe.core.hardware.ReaderManagementController;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSManagementModule_ProvideManagementControllerFactory implements Provider<ReaderManagementController> {
  private final BBPOSManagementModule module;

  private final Provider<BBPOSReaderManagementController> bbposReaderManagementControllerProvider;

  public BBPOSManagementModule_ProvideManagementControllerFactory(BBPOSManagementModule module,
      Provider<BBPOSReaderManagementController> bbposReaderManagementControllerProvider) {
    this.module = module;
    this.bbposReaderManagementControllerProvider = bbposReaderManagementControllerProvider;
  }

  @Override
  public ReaderManagementController get() {
    // If this provider's binding constructs a new management controller, resolving it also builds
    // that controller's own dependencies: the device, connection and info controllers.
    return provideManagementController(module, bbposReaderManagementControllerProvider.get());
  }

  public static BBPOSManagementModule_ProvideManagementControllerFactory create(
      BBPOSManagementModule module,
      Provider<BBPOSReaderManagementController> bbposReaderManagementControllerProvider) {
    return new BBPOSManagementModule_ProvideManagementControllerFactory(module, bbposReaderManagementControllerProvider);
  }

  public static ReaderManagementController provideManagementController(BBPOSManagementModule instance,
      BBPOSReaderManagementController controller) {
    // Static form for callers that already hold a module and a resolved controller; it applies the
    // same null check as get().
    return Preconditions.checkNotNullFromProvides(instance.provideManagementController(controller));
  }
}
