/*
 * Sealed set of collection modes, each carrying an amount; refunds add a charge id, and
 * authentication adds an intent id and a requirement.
 */
package com.stripe.stripeterminal.internal.common

import com.stripe.core.currency.Amount

internal sealed class PaymentMethodCollectionType(
  val amount: Amount
) {
  class Sale(amount: Amount) : PaymentMethodCollectionType(amount)

  class Refund(
    amount: Amount,
    val chargeId: String
  ) : PaymentMethodCollectionType(amount)

  /**
   * Setup intents carry no amount of their own, so this is fixed at zero in usd.
   */
  class SetupIntent(val intentId: String) : PaymentMethodCollectionType(Amount(0, "usd"))

  class StrongCustomerAuthentication(
    val intentId: String,
    amount: Amount,
    val requirement: Requirement
  ) : PaymentMethodCollectionType(amount) {
    enum class Requirement {
      GENERIC, ONLINE_OR_OFFLINE_PIN
    }
  }
}
