/*
 * Supplies the EnvironmentProvider made by TerminalModule. get() forwards to the static
 * provideEnvironmentProvider$core_publish, which calls the module method of the same name and
 * returns its result through Preconditions.checkNotNull.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.core.environment.EnvironmentProvider;

import checks.Preconditions;

import inject.Provider;

public final class TerminalModule_ProvideEnvironmentProvider$core_publishFactory implements Provider {
  private final TerminalModule module;

  public TerminalModule_ProvideEnvironmentProvider$core_publishFactory(TerminalModule module) {
    this.module = module;
  }

  @Override
  public EnvironmentProvider get() {
    return provideEnvironmentProvider$core_publish(module);
  }

  public static TerminalModule_ProvideEnvironmentProvider$core_publishFactory create(TerminalModule module) {
    return new TerminalModule_ProvideEnvironmentProvider$core_publishFactory(module);
  }

  /**
   * Can be called directly with a TerminalModule and no factory instance. get() is just this call
   * on the stored module.
   */
  public static EnvironmentProvider provideEnvironmentProvider$core_publish(TerminalModule instance) {
    return Preconditions.checkNotNull(instance.provideEnvironmentProvider$core_publish());
  }
}
