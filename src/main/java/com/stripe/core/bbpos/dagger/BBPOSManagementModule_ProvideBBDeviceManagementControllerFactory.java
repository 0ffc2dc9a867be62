/*
 * Provides a BBDeviceController for the management module from an Android Context and a
 * BBPOSManagementListener. get() resolves both providers on every call and passes them, together
 * with the held module instance, to provideBBDeviceManagementController, which does the actual
 * construction; the factory adds only a not-null check on the module's return.
 */
package com.stripe.core.bbpos.dagger;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSManagementListener;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSManagementModule_ProvideBBDeviceManagementControllerFactory implements Provider<BBDeviceController> {
  private final BBPOSManagementModule module;

  private final Provider<Context> contextProvider;

  private final Provider<BBPOSManagementListener> listenerProvider;

  public BBPOSManagementModule_ProvideBBDeviceManagementControllerFactory(
      BBPOSManagementModule module, Provider<Context> contextProvider,
      Provider<BBPOSManagementListener> listenerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public BBDeviceController get() {
    // The context is resolved before the listener, and both are new provider calls each time, so
    // the scoping of those bindings decides whether the same objects come back.
    return provideBBDeviceManagementController(module, contextProvider.get(), listenerProvider.get());
  }

  public static BBPOSManagementModule_ProvideBBDeviceManagementControllerFactory create(
      BBPOSManagementModule module, Provider<Context> contextProvider,
      Provider<BBPOSManagementListener> listenerProvider) {
    return new BBPOSManagementModule_ProvideBBDeviceManagementControllerFactory(module, contextProvider, listenerProvider);
  }

  public static BBDeviceController provideBBDeviceManagementController(
      BBPOSManagementModule instance, Context context, BBPOSManagementListener listener) {
    return Preconditions.checkNotNullFromProvides(instance.provideBBDeviceManagementController(context, listener));
  }
}
