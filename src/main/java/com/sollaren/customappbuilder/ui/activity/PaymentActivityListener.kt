/*
 * Callbacks through which a payment flow reports its outcome or asks to suppress activity
 * recreation.
 */
package com.sollaren.customappbuilder.ui.activity

interface PaymentActivityListener {

    fun onPaymentCancel()

    fun onPaymentSkip()

    fun onPaymentSuccessful(entityId: Long)

    fun onPaymentUndefined()

    fun onSupressActivityRecreate()
}
