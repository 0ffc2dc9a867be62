/*
 * Pairs a Stripe intent response with the amount, currency code, recipient email and card-present
 * flag kept beside it.
 */
package com.sollaren.customappbuilder.models

data class PaymentIntentInfo(
    val paymentsStripeIntentResponse: PaymentsStripeIntentResponse,
    val amount: Int = 0,
    val currencyCode: String,
    val recipientEmail: String?,
    val cardPresent: Boolean,
) {
    /**
     * cardPresent is not compared here.
     */
    fun valuesUpdated(amount: Int, currencyCode: String, recipientEmail: String?): Boolean {
        return this.amount != amount
                || this.currencyCode != currencyCode
                || this.recipientEmail != recipientEmail
    }
}
