// Stand-in for the card SDK's payment result (com.stripe.android): the confirmed intent.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
