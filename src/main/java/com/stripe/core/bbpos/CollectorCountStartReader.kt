/*
 * Assigns a counter event to the start_reader field of a PaymentsScope builder, through a lambda
 * that the object delegates its function type to.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope
import com.stripe.proto.model.observability.health.metrictype.Counter

private object CollectorCountStartReader :
  (PaymentsScope.Builder, Counter) -> Unit by ({ builder, event ->
    builder.start_reader = event
  })
