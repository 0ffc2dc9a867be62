/*
 * Provides the CustServiceManager that the management module builds from an Android Context. Each
 * get() call resolves the context provider, delegates to the held module and returns the module's
 * result after a not-null check.
 */
package com.stripe.core.bbpos.dagger;

import android.content.Context;

import custservice.CustServiceManager;

import internal.Preconditions;

import inject.Provider;

public final class BBPOSManagementModule_ProvideCustServiceManagerFactory implements Provider<CustServiceManager> {
  private final BBPOSManagementModule module;

  private final Provider<Context> contextProvider;

  public BBPOSManagementModule_ProvideCustServiceManagerFactory(BBPOSManagementModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CustServiceManager get() {
    return provideCustServiceManager(module, contextProvider.get());
  }

  public static BBPOSManagementModule_ProvideCustServiceManagerFactory create(
      BBPOSManagementModule module, Provider<Context> contextProvider) {
    return new BBPOSManagementModule_ProvideCustServiceManagerFactory(module, contextProvider);
  }

  public static CustServiceManager provideCustServiceManager(BBPOSManagementModule instance,
      Context context) {
    // The Context is the only input, so any setup of the manager beyond it happens inside the
    // module method.
    return Preconditions.checkNotNullFromProvides(instance.provideCustServiceManager(context));
  }
}
