/*
 * Connects to the summary's device only when entered from the empty state. It then follows
 * connection updates to reader info or to disconnect.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.readerconnection.ConnectionState

internal class ConnectHandler(private val readerController: ReaderController) :
    TransactionStateHandler() {

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        when {
            new.connectionSummary?.state == ConnectionState.FETCHING_INFO ->
                transitionTo(TransactionState.READER_INFO)
            new.connectionSummary?.state == ConnectionState.DISCONNECTING ->
                transitionTo(TransactionState.DISCONNECT)
        }
    }

    override fun onEnter(data: ApplicationData?, state: TransactionState?) {
        // Entering from any other state, or with no summary or device, makes no connect call.
        // Connection states other than the two handled cause no transition.
        if (state == TransactionState.EMPTY && data != null) {
            data.connectionSummary?.let { summary ->
                summary.device?.let { readerController.connect(it) }
            }
        }
    }
}
