/*
 * Provides the Cots adapter from CotsModule, typed only as Object. get() resolves the Android
 * Context from its provider and calls the module's provideCotsAdapter with it.
 */
package com.stripe.stripeterminal.dagger;

import android.content.Context;

import inject.Provider;

public final class CotsModule_ProvideCotsAdapterFactory implements Provider {
  private final CotsModule module;

  private final Provider<Context> contextProvider;

  public CotsModule_ProvideCotsAdapterFactory(CotsModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static CotsModule_ProvideCotsAdapterFactory create(CotsModule module,
      Provider<Context> contextProvider) {
    return new CotsModule_ProvideCotsAdapterFactory(module, contextProvider);
  }

  public static Object provideCotsAdapter(CotsModule instance, Context context) {
    // Unlike the other module factories here, this one applies no checkNotNull, so the module's
    // result is returned as it is.
    return instance.provideCotsAdapter(context);
  }

  @Override
  public Object get() {
    return provideCotsAdapter(module, contextProvider.get());
  }
}
