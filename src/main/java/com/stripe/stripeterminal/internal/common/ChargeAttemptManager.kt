/*
 * Holds the current charge attempt and reports every assignment, including null, to whichever
 * listener is registered at that moment.
 */
package com.stripe.stripeterminal.internal.common

import com.stripe.core.transaction.ChargeAttempt
import com.stripe.core.transaction.ChargeAttemptChangeListener

internal class ChargeAttemptManager {
  var chargeAttemptListener: ChargeAttemptChangeListener? = null
  var chargeAttempt: ChargeAttempt? = null
    set(value) {
      field = value
      chargeAttemptListener?.onChargeAttemptChanged(value)
    }
}
