/*
 * Stripe account settings from setup: publishable API key and account id, both empty by default.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class StripeParameters(
    @SerializedName("PublishableAPIKey")
    val publishableApiKey: String = "",
    @SerializedName("AccountId")
    val accountId: String = ""
)
