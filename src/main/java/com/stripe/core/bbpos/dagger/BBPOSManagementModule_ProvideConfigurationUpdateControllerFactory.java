/*
 * Exposes a BBPOSReaderConfigurationUpdateController under the ReaderConfigurationUpdateController
 * type. get() resolves the concrete controller from its provider and hands it to the held module's
 * provideConfigurationUpdateController, which returns the value that consumers see through the
 * general type.
 */
package com.stripe.core.bbpos.dagger;

import com.stripe.core.bbpos.BBPOSReaderConfigurationUpdateController;
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSManagementModule_ProvideConfigurationUpdateControllerFactory implements Provider<ReaderConfigurationUpdateController> {
  private final BBPOSManagementModule module;

  /**
   * Provider of the concrete controller; it is resolved on every get(), so whether callers share
   * one instance depends on how that provider is bound.
   */
  private final Provider<BBPOSReaderConfigurationUpdateController> bbposReaderConfigurationUpdateControllerProvider;

  public BBPOSManagementModule_ProvideConfigurationUpdateControllerFactory(
      BBPOSManagementModule module,
      Provider<BBPOSReaderConfigurationUpdateController> bbposReaderConfigurationUpdateControllerProvider) {
    this.module = module;
    this.bbposReaderConfigurationUpdateControllerProvider = bbposReaderConfigurationUpdateControllerProvider;
  }

  @Override
  public ReaderConfigurationUpdateController get() {
    return provideConfigurationUpdateController(module, bbposReaderConfigurationUpdateControllerProvider.get());
  }

  public static BBPOSManagementModule_ProvideConfigurationUpdateControllerFactory create(
      BBPOSManagementModule module,
      Provider<BBPOSReaderConfigurationUpdateController> bbposReaderConfigurationUpdateControllerProvider) {
    return new BBPOSManagementModule_ProvideConfigurationUpdateControllerFactory(module, bbposReaderConfigurationUpdateControllerProvider);
  }

  public static ReaderConfigurationUpdateController provideConfigurationUpdateController(
      BBPOSManagementModule instance, BBPOSReaderConfigurationUpdateController controller) {
    // The module may return the argument itself or another object; the factory only checks that
    // the result is non-null.
    return Preconditions.checkNotNullFromProvides(instance.provideConfigurationUpdateController(controller));
  }
}
