/*
 * Starts device discovery with the connection summary's prefixes, but only when entered from the
 * empty state and when both the data and the prefixes are present.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.hardware.DiscoveryController

internal class DiscoveryHandler(private val discoveryController: DiscoveryController) :
    TransactionStateHandler() {

    override fun onEnter(data: ApplicationData?, state: TransactionState?) {
        if (state == TransactionState.EMPTY && data != null) {
            data.connectionSummary?.let { summary ->
                summary.discoverPrefixes?.let { discoveryController.discover(it) }
            }
        }
    }
}
