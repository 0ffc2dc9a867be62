package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import com.sollaren.customappbuilder.stripe.ReaderManager
import com.sollaren.customappbuilder.stripe.StripeManager
import com.sollaren.customappbuilder.transport.TransportManager

/**
 * Holds the one StripeManager of the payment screens: the summary screen sets Stripe up on it, and
 * the card reader and manual entry screens pay through the same instance.
 */
object StripeManagerProvider {
    private var stripeManager: StripeManager? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): StripeManager {
        return stripeManager ?: StripeManager(
            context.applicationContext,
            ReaderManager(),
            TransportManager.getInstance().cabApiClient
        ).also { stripeManager = it }
    }
}
