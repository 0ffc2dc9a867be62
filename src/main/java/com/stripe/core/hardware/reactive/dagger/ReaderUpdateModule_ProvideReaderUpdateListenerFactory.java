/*
 * Supplies a ReaderUpdateListener to Dagger. It takes a ReactiveReaderUpdateListener from the
 * injected provider and passes it through the singleton ReaderUpdateModule's
 * provideReaderUpdateListener method.
 */
package com.stripe.core.hardware.reactive.dagger;

import com.stripe.core.hardware.reactive.updates.ReactiveReaderUpdateListener;
import com.stripe.core.hardware.updates.ReaderUpdateListener;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ReaderUpdateModule_ProvideReaderUpdateListenerFactory implements Provider<ReaderUpdateListener> {
  private final Provider<ReactiveReaderUpdateListener> listenerProvider;

  public ReaderUpdateModule_ProvideReaderUpdateListenerFactory(
      Provider<ReactiveReaderUpdateListener> listenerProvider) {
    this.listenerProvider = listenerProvider;
  }

  @Override
  public ReaderUpdateListener get() {
    // Asks the upstream provider for the reactive listener on every call, so whether the same
    // listener instance comes back depends on how that provider is scoped.
    return provideReaderUpdateListener(listenerProvider.get());
  }

  public static ReaderUpdateModule_ProvideReaderUpdateListenerFactory create(
      Provider<ReactiveReaderUpdateListener> listenerProvider) {
    return new ReaderUpdateModule_ProvideReaderUpdateListenerFactory(listenerProvider);
  }

  public static ReaderUpdateListener provideReaderUpdateListener(
      ReactiveReaderUpdateListener listener) {
    // Dagger's Preconditions throws NullPointerException if the module returns null, so callers
    // never receive a null listener.
    return Preconditions.checkNotNullFromProvides(ReaderUpdateModule.INSTANCE.provideReaderUpdateListener(listener));
  }
}
