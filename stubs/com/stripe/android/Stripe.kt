// Stand-in for the card SDK's client (com.stripe.android.Stripe). The served SDK can only talk to its
// maker's servers, which can't be reached here; the payment service is a billing service and is not
// rebuilt. confirmPayment hands its result back to the fragment's onActivityResult, as the SDK's
// confirmation screen does, and the payment service answers unpaid: the intent comes back declined
// unless a test installs another paymentAuthorizer.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.exception.StripeException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

class Stripe(
    context: Context,
    publishableKey: String,
    stripeAccountId: String?,
    enableLogging: Boolean
) {
    private var pendingConfirmation: ConfirmPaymentIntentParams? = null

    fun confirmPayment(fragment: Fragment, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        pendingConfirmation = confirmPaymentIntentParams
        val data = Intent().putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.clientSecret)
        @Suppress("DEPRECATION")
        Handler(Looper.getMainLooper()).post { fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data) }
    }

    /** Returns false when the result is not one of this client's confirmations. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        val params = pendingConfirmation
        if (requestCode != PAYMENT_REQUEST_CODE || params == null ||
            data?.getStringExtra(EXTRA_CLIENT_SECRET) != params.clientSecret
        ) {
            return false
        }
        pendingConfirmation = null
        val id = params.clientSecret.substringBefore("_secret_", "")
        if (id.isEmpty()) {
            callback.onError(StripeException(StripeException.StripeError("Invalid client secret")))
        } else if (paymentAuthorizer(params)) {
            callback.onSuccess(PaymentIntentResult(PaymentIntent(id, StripeIntent.Status.Succeeded, null)))
        } else {
            callback.onSuccess(
                PaymentIntentResult(
                    PaymentIntent(id, StripeIntent.Status.RequiresPaymentMethod, PaymentIntent.Error("Your card was declined."))
                )
            )
        }
        return true
    }

    companion object {
        private const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "client_secret"

        /** The payment service's answer to a confirmation: this stand-in answers unpaid. */
        @JvmStatic
        var paymentAuthorizer: (ConfirmPaymentIntentParams) -> Boolean = { false }
    }
}
