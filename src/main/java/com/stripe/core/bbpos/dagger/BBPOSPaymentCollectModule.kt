/*
 * Binds the BBPOS payment collector as the implementation injected wherever a generic
 * PaymentCollector is requested.
 */
package com.stripe.core.bbpos.dagger

import com.stripe.core.bbpos.BBPOSPaymentCollector
import com.stripe.core.hardware.paymentcollection.PaymentCollector
import dagger.Binds
import dagger.Module

@Module
internal abstract class BBPOSPaymentCollectModule {
    @Binds
    abstract fun providePaymentCollector(
        collector: BBPOSPaymentCollector
    ): PaymentCollector
}
