// Stand-in for the card SDK's card payment method (com.stripe.android.model.PaymentMethodCreateParams),
// as CardInputWidget gives it for a complete, valid entry.
package com.stripe.android.model

class PaymentMethodCreateParams(
    val number: String,
    val expiryMonth: Int,
    val expiryYear: Int,
    val cvc: String
)
