/*
 * Stores a BbposDomain in the bbpos field of a HealthMetric builder. That field sits one level
 * above the BbposDomain's payments scope, which holds the event counters.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.HealthMetric
import com.stripe.proto.model.observability.health.domains.bbpos.BbposDomain

/**
 * @see [com.stripe.proto.model.observability.health.HealthMetric.Builder.bbpos]
 */
private object ListenerSetBbposDomain : (HealthMetric.Builder, BbposDomain) -> Unit {
    override fun invoke(builder: HealthMetric.Builder, domain: BbposDomain) {
        builder.bbpos = domain
    }
}
