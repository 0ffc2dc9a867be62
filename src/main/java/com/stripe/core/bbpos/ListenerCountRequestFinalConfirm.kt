/*
 * Assigns a counter to the on_request_final_confirm field of a PaymentsScope builder. The builder
 * is passed first and the event second, matching the object's function type.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope
import com.stripe.proto.model.observability.health.metrictype.Counter

/**
 * @see [com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope.Builder.on_request_final_confirm]
 */
private object ListenerCountRequestFinalConfirm : (PaymentsScope.Builder, Counter) -> Unit {
    override fun invoke(builder: PaymentsScope.Builder, event: Counter) {
        builder.on_request_final_confirm = event
    }
}
