/*
 * Answers the terminal's token requests by asking the app's API client for a Stripe connection
 * token. The response completes the terminal's callback: success for a non-empty secret, failure
 * otherwise.
 */
package com.sollaren.customappbuilder.stripe

import com.sollaren.customappbuilder.models.PaymentsStripeTokenResponse
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.models.ConnectionTokenException

/**
 * Hands the terminal a connection token, fetched from the app's server; the terminal asks for one
 * whenever it needs to reach the payment service.
 */
class ConnectionTokenProvider(private val cabApiClient: ICabApiClient) :
    com.stripe.stripeterminal.external.callable.ConnectionTokenProvider {

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        cabApiClient.getStripeConnectionToken(javaClass.simpleName, object : RequestListener {
            override fun onRequestSuccess(data: Any?) {
                // A response of another type, a null response, or a null or empty secret all end
                // as a failure.
                val secret = (data as? PaymentsStripeTokenResponse)?.secret
                if (secret.isNullOrEmpty()) {
                    callback.onFailure(ConnectionTokenException("Connection token response is null or empty"))
                } else {
                    callback.onSuccess(secret)
                }
            }

            override fun onRequestError(error: TransportError?) {
                // The error may be null; in Kotlin, toString on a null value gives "null", so the
                // message is never missing.
                callback.onFailure(ConnectionTokenException(error.toString()))
            }

            // Progress messages are ignored; only success or error completes the callback.
            override fun onRequestProgress(message: String?) {}
        })
    }
}
