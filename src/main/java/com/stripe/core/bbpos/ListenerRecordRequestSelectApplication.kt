/*
 * Assigns a Gauge rather than a Counter to the on_request_select_application field of a
 * PaymentsScope builder, so this slot takes a different metric type.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope
import com.stripe.proto.model.observability.health.metrictype.Gauge

/**
 * @see [com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope.Builder.on_request_select_application]
 */
private object ListenerRecordRequestSelectApplication : (PaymentsScope.Builder, Gauge) -> Unit {
    override fun invoke(builder: PaymentsScope.Builder, event: Gauge) {
        builder.on_request_select_application = event
    }
}
