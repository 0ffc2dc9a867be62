// Stand-in for the card SDK's exception (com.stripe.android.exception.StripeException) and its error.
package com.stripe.android.exception

class StripeException(val stripeError: StripeError?) : Exception(stripeError?.message) {
    class StripeError(val message: String?)
}
