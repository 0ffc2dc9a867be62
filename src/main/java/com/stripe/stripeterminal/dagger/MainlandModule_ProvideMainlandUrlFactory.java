/*
 * Supplies the Mainland URL string from MainlandModule. Each get() asks the module again through
 * provideMainlandUrl and returns the value through Preconditions.checkNotNull.
 */
package com.stripe.stripeterminal.dagger;

import checks.Preconditions;

import inject.Provider;

public final class MainlandModule_ProvideMainlandUrlFactory implements Provider {
  private final MainlandModule module;

  public MainlandModule_ProvideMainlandUrlFactory(MainlandModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideMainlandUrl(module);
  }

  public static MainlandModule_ProvideMainlandUrlFactory create(MainlandModule module) {
    return new MainlandModule_ProvideMainlandUrlFactory(module);
  }

  public static String provideMainlandUrl(MainlandModule instance) {
    return Preconditions.checkNotNull(instance.provideMainlandUrl());
  }
}
