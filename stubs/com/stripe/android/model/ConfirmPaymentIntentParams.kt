// Stand-in for the card SDK's confirmation parameters (com.stripe.android.model.ConfirmPaymentIntentParams).
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val paymentMethodCreateParams: PaymentMethodCreateParams,
    val clientSecret: String
) {
    companion object {
        /**
         * The SDK's version also accepts an optional return URL.
         */
        @JvmStatic
        fun createWithPaymentMethodCreateParams(paymentMethodCreateParams: PaymentMethodCreateParams, clientSecret: String) =
            ConfirmPaymentIntentParams(paymentMethodCreateParams, clientSecret)
    }
}
