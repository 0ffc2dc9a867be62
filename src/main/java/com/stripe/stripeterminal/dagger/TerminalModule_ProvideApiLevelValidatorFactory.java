/*
 * Exposes TerminalModule's ApiLevelValidator as a provider with no further inputs. get() calls the
 * static provideApiLevelValidator, which invokes the module's provideApiLevelValidator() and
 * returns the result through Preconditions.checkNotNull. The same module object, set once in the
 * constructor, serves every call.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.stripeterminal.ApiLevelValidator;

import checks.Preconditions;

import inject.Provider;

public final class TerminalModule_ProvideApiLevelValidatorFactory implements Provider {
  private final TerminalModule module;

  public TerminalModule_ProvideApiLevelValidatorFactory(TerminalModule module) {
    this.module = module;
  }

  @Override
  public ApiLevelValidator get() {
    return provideApiLevelValidator(module);
  }

  public static TerminalModule_ProvideApiLevelValidatorFactory create(TerminalModule module) {
    return new TerminalModule_ProvideApiLevelValidatorFactory(module);
  }

  public static ApiLevelValidator provideApiLevelValidator(TerminalModule instance) {
    return Preconditions.checkNotNull(instance.provideApiLevelValidator());
  }
}
