// Stand-in for the card SDK's intent status (com.stripe.android.model.StripeIntent).
package com.stripe.android.model

interface StripeIntent {
    val status: Status?

    enum class Status {
        RequiresPaymentMethod,
        Succeeded
    }
}
