/*
 * Reply to an intent request carrying the client secret, intent id and payment id under
 * capitalized JSON keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

class PaymentsStripeIntentResponse(
    @SerializedName("ClientSecret")
    val clientSecret: String = "",
    @SerializedName("IntentId")
    val intentId: String = "",
    @SerializedName("PaymentId")
    val paymentId: Long,
)
