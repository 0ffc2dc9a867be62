/*
 * Produces PlymouthRequestContextProvider objects from three injected sources: the session token
 * manager, the application information and the terminal status manager. get() resolves each
 * provider in that order and hands the results to newInstance, which passes them to the
 * constructor in the same order. create() wraps the three providers in a new factory without
 * resolving any of them.
 */
package com.stripe.stripeterminal.crpc;

import com.stripe.stripeterminal.SessionTokenManager;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.internal.models.ApplicationInformation;

import inject.Provider;

public final class PlymouthRequestContextProvider_Factory implements Provider {
  private final Provider<SessionTokenManager> sessionTokenManagerProvider;

  private final Provider<ApplicationInformation> appInfoProvider;

  private final Provider<TerminalStatusManager> terminalStatusManagerProvider;

  public PlymouthRequestContextProvider_Factory(
      Provider<SessionTokenManager> sessionTokenManagerProvider,
      Provider<ApplicationInformation> appInfoProvider,
      Provider<TerminalStatusManager> terminalStatusManagerProvider) {
    this.sessionTokenManagerProvider = sessionTokenManagerProvider;
    this.appInfoProvider = appInfoProvider;
    this.terminalStatusManagerProvider = terminalStatusManagerProvider;
  }

  @Override
  public PlymouthRequestContextProvider get() {
    // A fresh set of dependencies is requested on each call and nothing is cached here, so any
    // sharing of instances depends on how the passed providers behave.
    return newInstance(sessionTokenManagerProvider.get(), appInfoProvider.get(), terminalStatusManagerProvider.get());
  }

  public static PlymouthRequestContextProvider_Factory create(
      Provider<SessionTokenManager> sessionTokenManagerProvider,
      Provider<ApplicationInformation> appInfoProvider,
      Provider<TerminalStatusManager> terminalStatusManagerProvider) {
    return new PlymouthRequestContextProvider_Factory(sessionTokenManagerProvider, appInfoProvider, terminalStatusManagerProvider);
  }

  /**
   * Can be called directly with ready instances, without any providers.
   */
  public static PlymouthRequestContextProvider newInstance(SessionTokenManager sessionTokenManager,
      ApplicationInformation appInfo, TerminalStatusManager terminalStatusManager) {
    return new PlymouthRequestContextProvider(sessionTokenManager, appInfo, terminalStatusManager);
  }
}
