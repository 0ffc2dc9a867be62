/*
 * Supplies ReaderPlatformDeviceInfo objects that depend only on a TerminalStatusManager. The
 * provider is stored at construction and queried on every get(), so each call builds a fresh info
 * object around whatever status manager the provider returns at that moment.
 */
package com.stripe.stripeterminal;

import com.stripe.stripeterminal.internal.common.TerminalStatusManager;

import inject.Provider;

public final class ReaderPlatformDeviceInfo_Factory implements Provider<ReaderPlatformDeviceInfo> {
  private final Provider<TerminalStatusManager> statusManagerProvider;

  public ReaderPlatformDeviceInfo_Factory(Provider<TerminalStatusManager> statusManagerProvider) {
    this.statusManagerProvider = statusManagerProvider;
  }

  @Override
  public ReaderPlatformDeviceInfo get() {
    return newInstance(statusManagerProvider.get());
  }

  /**
   * create is a static equivalent of the constructor and returns a new factory each call.
   */
  public static ReaderPlatformDeviceInfo_Factory create(
      Provider<TerminalStatusManager> statusManagerProvider) {
    return new ReaderPlatformDeviceInfo_Factory(statusManagerProvider);
  }

  public static ReaderPlatformDeviceInfo newInstance(TerminalStatusManager statusManager) {
    return new ReaderPlatformDeviceInfo(statusManager);
  }
}
