// Stand-in for the card SDK's PaymentConfiguration (com.stripe.android). The served SDK can only talk
// to its maker's servers, which can't be reached here: this keeps the keys the app sets up.
package com.stripe.android

import android.content.Context

class PaymentConfiguration(val publishableKey: String, val stripeAccountId: String?) {
    companion object {
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String, stripeAccountId: String? = null) {
            instance = PaymentConfiguration(publishableKey, stripeAccountId)
        }
    }
}
