// Stand-in for the card SDK's payment intent (com.stripe.android.model.PaymentIntent): its status
// and the error of a refused payment.
package com.stripe.android.model

class PaymentIntent(
    val id: String,
    override val status: StripeIntent.Status?,
    val lastPaymentError: Error?
) : StripeIntent {
    class Error(val message: String?)
}
