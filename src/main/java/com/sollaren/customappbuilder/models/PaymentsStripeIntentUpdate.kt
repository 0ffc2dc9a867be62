/*
 * Body carrying a new amount, currency and receipt email for an intent; omitted arguments default
 * to zero, empty or null.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

class PaymentsStripeIntentUpdate(
    @SerializedName("Amount")
    val amount: Int = 0,
    @SerializedName("CurrencyCode")
    val currencyCode: String = "",

    @SerializedName("ReceiptEmail")
    val receiptEmail: String? = null,
) : BaseModel()
