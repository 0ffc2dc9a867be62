package com.stripe.core.hardware.paymentcollection

import com.stripe.core.currency.Amount

/**
 * ProcessingModel contains information about an ongoing collection.
 */
data class ProcessingModel(
    /**
     * The amount being processed.
     */
    val amount: Amount,
)
