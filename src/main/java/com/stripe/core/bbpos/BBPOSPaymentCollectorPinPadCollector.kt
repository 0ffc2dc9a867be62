package com.stripe.core.bbpos

import java.util.Hashtable
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the PIN pad button maps emitted during PIN entry and passes each one to the
 * collector's controller.
 */
class BBPOSPaymentCollectorPinPadCollector(
    private val collector: BBPOSPaymentCollector
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Unchecked cast: a null or non-map value throws here, and Hashtable rejects null keys or
        // values.
        @Suppress("UNCHECKED_CAST")
        collector.controller.setPinPadButtons(Hashtable(value as Map<String, String>))
    }
}
