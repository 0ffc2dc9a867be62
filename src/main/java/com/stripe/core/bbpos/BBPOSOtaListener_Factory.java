/*
 * Produces a new BBPOSOtaListener from each get(), feeding it the ReaderUpdateListener returned by
 * the stored a_2 on that call.
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.updates.ReaderUpdateListener;

import y1.a_2;

public final class BBPOSOtaListener_Factory implements a_2<BBPOSOtaListener> {
  private final a_2<ReaderUpdateListener> updateListenerProvider;

  public BBPOSOtaListener_Factory(a_2<ReaderUpdateListener> updateListenerProvider) {
    this.updateListenerProvider = updateListenerProvider;
  }

  @Override
  public BBPOSOtaListener get() {
    return newInstance(updateListenerProvider.get());
  }

  public static BBPOSOtaListener_Factory create(
      a_2<ReaderUpdateListener> updateListenerProvider) {
    return new BBPOSOtaListener_Factory(updateListenerProvider);
  }

  /**
   * Static path for callers that already hold a ReaderUpdateListener.
   */
  public static BBPOSOtaListener newInstance(ReaderUpdateListener updateListener) {
    return new BBPOSOtaListener(updateListener);
  }
}
