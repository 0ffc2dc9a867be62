/*
 * Assigns a counter event to the select_application field of a PaymentsScope builder, through a
 * lambda that the object delegates its function type to.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope
import com.stripe.proto.model.observability.health.metrictype.Counter

private object CollectorCountSelectApplication :
  (PaymentsScope.Builder, Counter) -> Unit by ({ builder, event ->
    builder.select_application = event
  })
