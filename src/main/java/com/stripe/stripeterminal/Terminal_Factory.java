/*
 * Builds Terminal objects from a ProxyTerminalListener, a TerminalSession and a
 * ConnectionTokenManager, each taken from its provider at get() time. The same
 * ConnectionTokenManager type also feeds TerminalSession_Factory, so whether the terminal and its
 * session see one manager depends on what the injected providers return.
 */
package com.stripe.stripeterminal;

import com.stripe.stripeterminal.internal.common.callable.ProxyTerminalListener;

import inject.Provider;

public final class Terminal_Factory implements Provider<Terminal> {
  private final Provider<ProxyTerminalListener> terminalListenerProvider;

  private final Provider<TerminalSession> terminalSessionProvider;

  private final Provider<ConnectionTokenManager> tokenManagerProvider;

  public Terminal_Factory(Provider<ProxyTerminalListener> terminalListenerProvider,
      Provider<TerminalSession> terminalSessionProvider,
      Provider<ConnectionTokenManager> tokenManagerProvider) {
    this.terminalListenerProvider = terminalListenerProvider;
    this.terminalSessionProvider = terminalSessionProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public Terminal get() {
    // Left-to-right evaluation means the listener provider is queried before the session provider,
    // and the session provider before the token manager provider. A new Terminal results from
    // every call.
    return newInstance(terminalListenerProvider.get(), terminalSessionProvider.get(), tokenManagerProvider.get());
  }

  public static Terminal_Factory create(
      Provider<ProxyTerminalListener> terminalListenerProvider,
      Provider<TerminalSession> terminalSessionProvider,
      Provider<ConnectionTokenManager> tokenManagerProvider) {
    return new Terminal_Factory(terminalListenerProvider, terminalSessionProvider, tokenManagerProvider);
  }

  public static Terminal newInstance(ProxyTerminalListener terminalListener,
      TerminalSession terminalSession, ConnectionTokenManager tokenManager) {
    return new Terminal(terminalListener, terminalSession, tokenManager);
  }
}
