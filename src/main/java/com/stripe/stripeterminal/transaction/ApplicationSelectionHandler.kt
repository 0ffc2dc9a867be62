/*
 * Moves the transaction to payment processing once the latest summary no longer asks for an
 * application selection, including when the summary is null.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.emv.Confirmation

internal class ApplicationSelectionHandler : TransactionStateHandler() {

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        if (new.summary?.confirmation !is Confirmation.ApplicationSelection) {
            transitionTo(TransactionState.PAYMENT_PROCESSING, "Application selected")
        }
    }
}
