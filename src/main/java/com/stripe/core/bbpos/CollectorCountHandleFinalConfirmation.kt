/*
 * Assigns a counter event to the final_confirm field of a PaymentsScope builder, through a lambda
 * that the object delegates its function type to.
 */
package com.stripe.core.bbpos

import com.stripe.proto.model.observability.health.domains.bbpos.PaymentsScope
import com.stripe.proto.model.observability.health.metrictype.Counter

private object CollectorCountHandleFinalConfirmation :
  (PaymentsScope.Builder, Counter) -> Unit by ({ builder, event ->
    builder.final_confirm = event
  })
