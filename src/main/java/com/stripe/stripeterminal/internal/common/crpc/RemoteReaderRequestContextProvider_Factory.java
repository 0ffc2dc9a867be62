/*
 * Produces RemoteReaderRequestContextProvider objects from two providers, one for application
 * information and one for the status manager. create() and the constructor only store the two
 * providers. get() reads both and forwards them to newInstance, which can also be called directly
 * when the two values are already at hand.
 */
package com.stripe.stripeterminal.internal.common.crpc;

import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.internal.models.ApplicationInformation;

import y1.Provider;

public final class RemoteReaderRequestContextProvider_Factory implements Provider<RemoteReaderRequestContextProvider> {
  private final Provider<ApplicationInformation> appInfoProvider;

  private final Provider<TerminalStatusManager> terminalStatusManagerProvider;

  public RemoteReaderRequestContextProvider_Factory(
      Provider<ApplicationInformation> appInfoProvider,
      Provider<TerminalStatusManager> terminalStatusManagerProvider) {
    this.appInfoProvider = appInfoProvider;
    this.terminalStatusManagerProvider = terminalStatusManagerProvider;
  }

  @Override
  public RemoteReaderRequestContextProvider get() {
    // appInfoProvider is read before terminalStatusManagerProvider, in the constructor's parameter
    // order, and each call returns a new object.
    return newInstance(appInfoProvider.get(), terminalStatusManagerProvider.get());
  }

  public static RemoteReaderRequestContextProvider_Factory create(
      Provider<ApplicationInformation> appInfoProvider,
      Provider<TerminalStatusManager> terminalStatusManagerProvider) {
    return new RemoteReaderRequestContextProvider_Factory(appInfoProvider, terminalStatusManagerProvider);
  }

  public static RemoteReaderRequestContextProvider newInstance(ApplicationInformation appInfo,
      TerminalStatusManager terminalStatusManager) {
    return new RemoteReaderRequestContextProvider(appInfo, terminalStatusManager);
  }
}
