/*
 * Builds RemoteReaderResourceRepository objects from a ProxyRemoteReaderController and a
 * TerminalStatusManager. Both come from providers held in final fields. get() reads each provider
 * once per call and forwards the values to newInstance, which invokes the constructor. create() is
 * the static way to make the factory and does nothing beyond the constructor.
 */
package com.stripe.stripeterminal.resourcerepository;

import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.remotereadercontrollers.ProxyRemoteReaderController;

import y1.Provider;

public final class RemoteReaderResourceRepository_Factory implements Provider<RemoteReaderResourceRepository> {
  private final Provider<ProxyRemoteReaderController> proxyReaderControllerProvider;

  private final Provider<TerminalStatusManager> terminalStatusManagerProvider;

  public RemoteReaderResourceRepository_Factory(
      Provider<ProxyRemoteReaderController> proxyReaderControllerProvider,
      Provider<TerminalStatusManager> terminalStatusManagerProvider) {
    this.proxyReaderControllerProvider = proxyReaderControllerProvider;
    this.terminalStatusManagerProvider = terminalStatusManagerProvider;
  }

  @Override
  public RemoteReaderResourceRepository get() {
    // Each call builds a new repository. The controller is requested before the status manager,
    // and a failure in either leaves no repository made.
    return newInstance(proxyReaderControllerProvider.get(), terminalStatusManagerProvider.get());
  }

  public static RemoteReaderResourceRepository_Factory create(
      Provider<ProxyRemoteReaderController> proxyReaderControllerProvider,
      Provider<TerminalStatusManager> terminalStatusManagerProvider) {
    return new RemoteReaderResourceRepository_Factory(proxyReaderControllerProvider, terminalStatusManagerProvider);
  }

  public static RemoteReaderResourceRepository newInstance(
      ProxyRemoteReaderController proxyReaderController, TerminalStatusManager terminalStatusManager) {
    return new RemoteReaderResourceRepository(proxyReaderController, terminalStatusManager);
  }
}
