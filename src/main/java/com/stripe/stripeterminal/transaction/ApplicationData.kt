package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.emv.CardStatus
import com.stripe.core.transaction.Summary
import com.stripe.readerconnection.ConnectionSummary
import com.stripe.readerupdate.UpdateSummary

/**
 * The application data for the transaction state handlers. Contains the connection, transaction
 * and update summaries as well as the current card status.
 */
internal data class ApplicationData(
    val connectionSummary: ConnectionSummary? = null,
    val summary: Summary? = null,
    val updateSummary: UpdateSummary? = null,
    val cardStatus: CardStatus = CardStatus.NO_CARD
)
