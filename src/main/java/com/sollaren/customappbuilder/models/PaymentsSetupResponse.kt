/*
 * Setup reply read through Gson from the PaymentsProvider and StripeParameters keys, each with an
 * empty default.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class PaymentsSetupResponse(
    @SerializedName("PaymentsProvider")
    val paymentsProvider: Int = 0,
    @SerializedName("StripeParameters")
    val stripeParameters: StripeParameters = StripeParameters()
)
