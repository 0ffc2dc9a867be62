/*
 * Supplies the logging objects: it builds a TraceFactory from a Clock, and a LogFlusher from a
 * delay in milliseconds and a LogUploader, passing each argument through unchanged.
 */
package com.stripe.core.stripeterminal.log.dagger

import com.stripe.core.stripeterminal.log.LogFlusher
import com.stripe.core.stripeterminal.log.LogUploader
import com.stripe.core.stripeterminal.log.TraceFactory
import com.stripe.core.time.Clock

object CoreLogModule {

    fun provideTraceFactory(clock: Clock): TraceFactory {
        return TraceFactory(clock)
    }

    fun provideLogFlusher(
        delayMs: Long,
        logUploader: LogUploader
    ): LogFlusher {
        return LogFlusher(delayMs, logUploader)
    }
}
