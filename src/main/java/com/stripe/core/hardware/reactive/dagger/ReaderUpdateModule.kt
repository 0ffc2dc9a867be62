/*
 * Binds the ReaderUpdateListener interface to the single ReactiveReaderUpdateListener instance, so
 * every injection of the interface receives that implementation.
 */
package com.stripe.core.hardware.reactive.dagger

import com.stripe.core.hardware.reactive.updates.ReactiveReaderUpdateListener
import com.stripe.core.hardware.updates.ReaderUpdateListener
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
object ReaderUpdateModule {

    @Provides
    @Singleton
    fun provideReaderUpdateListener(listener: ReactiveReaderUpdateListener): ReaderUpdateListener =
        listener
}
