/*
 * Stores a built PaymentsScope in the payments field of a BbposDomain builder. This is the level
 * between the per-event counters and the health metric's bbpos field.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.domains.bbpos.BbposDomain
import com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope

/**
 * @see [com.stripe.proto.model.observability.health.domains.bbpos.BbposDomain.Builder.payments]
 */
private object CollectorSetPaymentsScope : (BbposDomain.Builder, PaymentsScope) -> Unit {
    override fun invoke(builder: BbposDomain.Builder, scope: PaymentsScope) {
        builder.payments = scope
    }
}
