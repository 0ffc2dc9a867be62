/*
 * Exposes the Clock made by ApplicationInfoModule as a provider. get() delegates to the static
 * provideClock, which calls the module's provideClock() and returns the result through
 * Preconditions.checkNotNull. The module instance is fixed in the constructor and used by every
 * call.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.core.time.Clock;

import checks.Preconditions;

import inject.Provider;

public final class ApplicationInfoModule_ProvideClockFactory implements Provider {
  private final ApplicationInfoModule module;

  public ApplicationInfoModule_ProvideClockFactory(ApplicationInfoModule module) {
    this.module = module;
  }

  @Override
  public Clock get() {
    return provideClock(module);
  }

  public static ApplicationInfoModule_ProvideClockFactory create(ApplicationInfoModule module) {
    return new ApplicationInfoModule_ProvideClockFactory(module);
  }

  public static Clock provideClock(ApplicationInfoModule instance) {
    return Preconditions.checkNotNull(instance.provideClock());
  }
}
