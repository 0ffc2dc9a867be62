/*
 * Supplies a LogFlusher by taking a delay in milliseconds and a LogUploader from their providers
 * and handing both to CoreLogModule.INSTANCE.provideLogFlusher. get() fetches both dependencies
 * again on every call and goes through the static provideLogFlusher, so the module method is the
 * one place where the flusher is built.
 */
package com.stripe.core.stripeterminal.log.dagger;

import com.stripe.core.stripeterminal.log.LogFlusher;
import com.stripe.core.stripeterminal.log.LogUploader;

import preconditions.Preconditions;

import provider.Provider;

public final class CoreLogModule_ProvideLogFlusherFactory implements Provider<LogFlusher> {
  private final Provider<Long> delayMsProvider;

  private final Provider<LogUploader> logUploaderProvider;

  public CoreLogModule_ProvideLogFlusherFactory(Provider<Long> delayMsProvider,
      Provider<LogUploader> logUploaderProvider) {
    this.delayMsProvider = delayMsProvider;
    this.logUploaderProvider = logUploaderProvider;
  }

  @Override
  public LogFlusher get() {
    // delayMsProvider returns a boxed Long, which is unboxed to long here; a null delay throws
    // NullPointerException before the module is reached.
    return provideLogFlusher(delayMsProvider.get(), logUploaderProvider.get());
  }

  public static CoreLogModule_ProvideLogFlusherFactory create(Provider<Long> delayMsProvider,
      Provider<LogUploader> logUploaderProvider) {
    return new CoreLogModule_ProvideLogFlusherFactory(delayMsProvider, logUploaderProvider);
  }

  public static LogFlusher provideLogFlusher(long delayMs, LogUploader logUploader) {
    // The module's result is passed through Preconditions.checkNotNull before it goes back to
    // get() or to a direct caller.
    return Preconditions.checkNotNull(CoreLogModule.INSTANCE.provideLogFlusher(delayMs, logUploader));
  }
}
