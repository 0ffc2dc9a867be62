/*
 * Gson-serialized body asking to create a payment intent; cardPresent has no default and must be
 * passed, while ReceiptEmail stays null unless set.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

class PaymentsStripeIntentRequest(
    @SerializedName("Amount")
    val amount: Int = 0,
    @SerializedName("CurrencyCode")
    val currencyCode: String = "",
    @SerializedName("CardPresent")
    val cardPresent: Boolean,

    @SerializedName("EntityType")
    val entityType: Int = 0,
    @SerializedName("EntityId")
    val entityId: Long = 0L,

    @SerializedName("ReceiptEmail")
    val receiptEmail: String? = null,
) : BaseModel()
