/*
 * Disables the reader on entry unless it came from payment complete. It then routes on the charge
 * attempt: a completed attempt shows its summary, and an extended attempt goes back to collect.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.core.transaction.ChargeAttempt

internal class CollectPaymentPresentHandler(private val readerController: ReaderController) :
    TransactionStateHandler() {

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // Any other attempt type, or a null summary, leaves the state unchanged.
        if (new.summary?.chargeAttempt is ChargeAttempt.CompletedAttempt) {
            transitionTo(
                TransactionState.CHARGE_ATTEMPT_SUMMARY,
                "Showing charge attempt summary"
            )
        } else if (new.summary?.chargeAttempt is ChargeAttempt.ExtendedAttempt) {
            transitionTo(TransactionState.COLLECT, "Re-attempting collect")
        }
    }

    override fun onEnter(data: ApplicationData?, state: TransactionState?) {
        if (state != TransactionState.PAYMENT_COMPLETE) {
            readerController.disable()
        }
    }
}
