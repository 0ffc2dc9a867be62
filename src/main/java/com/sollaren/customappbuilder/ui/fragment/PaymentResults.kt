/*
 * Holds a payment's outcome as result and status codes, amount, currency code and payment id, each
 * defaulting to zero or empty.
 */
package com.sollaren.customappbuilder.ui.fragment

import com.sollaren.customappbuilder.models.BaseModel

data class PaymentResults(
    val result: Int = 0,
    val paymentStatus: Int = 0,
    val amount: Double = 0.0,
    val currencyCode: String = "",
    val paymentId: Long = 0L
): BaseModel()
