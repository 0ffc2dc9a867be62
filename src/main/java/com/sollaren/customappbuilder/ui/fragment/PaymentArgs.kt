/*
 * Bundles a payment's amount in three forms with its currency code and entity type and id, all
 * defaulting to zero or empty.
 */
package com.sollaren.customappbuilder.ui.fragment

import com.sollaren.customappbuilder.models.BaseModel

data class PaymentArgs(
    val amount: Double = 0.0,
    val amountInt: Int = 0,
    val amountFormatted: String = "",
    val currencyCode: String = "",
    val entityType: Int = 0,
    val entityId: Long = 0L
): BaseModel()
