/*
 * Enables the reader for collection on entry. It moves to payment processing as soon as an update
 * shows card activity, an error or a payment.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.core.hardware.emv.CardStatus
import com.stripe.core.transaction.ChargeAttempt

internal class CollectHandler(private val readerController: ReaderController) :
    TransactionStateHandler() {

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // The order of checks matters: card status is checked before the summary, so card
        // processing wins over an error in the same update. Any other update leaves the state
        // unchanged.
        when {
            new.cardStatus == CardStatus.CARD_PROCESSING ->
                transitionTo(TransactionState.PAYMENT_PROCESSING, "Contact")
            new.cardStatus == CardStatus.CARD_NOT_WORKING ->
                // Bad insert
                transitionTo(TransactionState.PAYMENT_PROCESSING, "Contact - bad insert")
            new.summary?.error != null ->
                transitionTo(TransactionState.PAYMENT_PROCESSING, "Transaction error")
            new.summary?.hasPayment == true ->
                transitionTo(TransactionState.PAYMENT_PROCESSING, "Magstripe or contactless")
        }
    }

    override fun onEnter(data: ApplicationData?, state: TransactionState?) {
        // The reader is not enabled when the charge attempt is extended, or when no reader
        // configuration is present.
        if (data?.summary?.chargeAttempt !is ChargeAttempt.ExtendedAttempt) {
            data?.summary?.readerConfiguration?.let { readerController.enable(it) }
        }
    }
}
