/*
 * Constructs a new BBPOSManagementListener each time get() runs. It first calls get() on the
 * status, configuration and management a_2 values and passes the results in that order. Nothing is
 * cached, so whether instances share listeners depends only on what those a_2 values return.
 * create is equivalent to the constructor, while newInstance skips the stored values and takes the
 * listeners directly.
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.emv.ConfigurationListener;
import com.stripe.core.hardware.management.ReaderManagementListener;
import com.stripe.core.hardware.status.ReaderStatusListener;

import y1.a_2;

public final class BBPOSManagementListener_Factory implements a_2<BBPOSManagementListener> {
  private final a_2<ReaderStatusListener> readerStatusListenerProvider;

  private final a_2<ConfigurationListener> configurationListenerProvider;

  private final a_2<ReaderManagementListener> readerManagementListenerProvider;

  public BBPOSManagementListener_Factory(
      a_2<ReaderStatusListener> readerStatusListenerProvider,
      a_2<ConfigurationListener> configurationListenerProvider,
      a_2<ReaderManagementListener> readerManagementListenerProvider) {
    this.readerStatusListenerProvider = readerStatusListenerProvider;
    this.configurationListenerProvider = configurationListenerProvider;
    this.readerManagementListenerProvider = readerManagementListenerProvider;
  }

  @Override
  public BBPOSManagementListener get() {
    // Java evaluates the arguments left to right, so the status listener's get() runs first and
    // the management listener's last.
    return newInstance(readerStatusListenerProvider.get(), configurationListenerProvider.get(), readerManagementListenerProvider.get());
  }

  public static BBPOSManagementListener_Factory create(
      a_2<ReaderStatusListener> readerStatusListenerProvider,
      a_2<ConfigurationListener> configurationListenerProvider,
      a_2<ReaderManagementListener> readerManagementListenerProvider) {
    return new BBPOSManagementListener_Factory(readerStatusListenerProvider, configurationListenerProvider, readerManagementListenerProvider);
  }

  public static BBPOSManagementListener newInstance(ReaderStatusListener readerStatusListener,
      ConfigurationListener configurationListener,
      ReaderManagementListener readerManagementListener) {
    return new BBPOSManagementListener(readerStatusListener, configurationListener, readerManagementListener);
  }
}
