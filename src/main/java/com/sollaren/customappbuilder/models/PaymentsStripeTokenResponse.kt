/*
 * Response holding a single secret string read from the Secret key.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class PaymentsStripeTokenResponse(
    @SerializedName("Secret")
    val secret: String = "",
)
