/*
 * On entry from the empty, connect or remove state, asks the reader controller to disconnect the
 * device in the connection summary. From any other prior state, or with no device, it does
 * nothing.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.ReaderController

internal class DisconnectHandler(private val readerController: ReaderController) :
    TransactionStateHandler() {

    override fun onEnter(data: ApplicationData?, state: TransactionState?) {
        if ((state == TransactionState.EMPTY ||
                state == TransactionState.CONNECT ||
                state == TransactionState.REMOVE) && data != null) {
            data.connectionSummary?.let { summary ->
                summary.device?.let { readerController.disconnect(it) }
            }
        }
    }
}
