/*
 * Runs the online stage of a traditional EMV transaction. After the base class confirms a payment
 * intent or setup intent with the server, or after this class requests an Interac refund, the
 * issuer's EMV auth data is read from the response and handed to the card kernel through the
 * shared callback interface, and the calling thread blocks until the kernel finishes. For contact
 * cards, payments and refunds then post the card's second-generation result to the server, and
 * that response replaces the one returned. On failure responses the kernel still receives a fixed
 * default TLV string so it can finish. The companion extensions pull auth data from response
 * models and fall back to a value the caller supplies.
 */
package com.stripe.core.transaction.payment

import android.util.Log
import com.stripe.core.currency.Amount
import com.stripe.core.hardware.emv.AuthRequest
import com.stripe.core.hardware.emv.CombinedKernelInterface
import com.stripe.core.hardware.emv.InterfaceType
import com.stripe.core.hardware.emv.TransactionResult
import com.stripe.core.hardware.emv.TransactionResult.Result
import com.stripe.core.restclient.RestResponse
import com.stripe.core.restclient.RestResponse.ParseError
import com.stripe.core.restclient.RestResponse.ServerError
import com.stripe.core.restclient.RestResponse.Success
import com.stripe.core.transaction.AuthenticatedRestClient
import com.stripe.core.transaction.Extensions
import com.stripe.proto.api.rest.AddEmvSecondGenerationDataRefundRequest
import com.stripe.proto.api.rest.AddEmvSecondGenerationDataRequest
import com.stripe.proto.api.rest.RefundChargeRequest
import com.stripe.proto.model.rest.Charges
import com.stripe.proto.model.rest.ErrorWrapper
import com.stripe.proto.model.rest.PaymentIntent
import com.stripe.proto.model.rest.PaymentMethodDetails
import com.stripe.proto.model.rest.Refund
import com.stripe.proto.model.rest.SetupIntent
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking

/**
 * The EmvPayment handed to the base class is built from the AuthRequest's TLV blob, interface,
 * transaction and source types, and the request's callback interface is kept in its own field.
 */
internal class TraditionalEmvManager(
    authRequest: AuthRequest
) : PaymentManager<EmvPayment>(
    EmvPayment(
        tlvBlob = authRequest.tlvBlob,
        interfaceType = authRequest.interfaceType,
        transactionType = authRequest.transactionType,
        sourceType = authRequest.sourceType
    )
) {
    /**
     * Every confirm path calls handleAuthResponse on this interface and blocks on the Deferred it
     * returns.
     */
    private val callbackInterface: CombinedKernelInterface = authRequest.callbackInterface

    /**
     * Confirms the payment method and passes the server's auth data back to the card.
     *
     * @return result of the request as a [RestResponse], or null if the base confirmation returned null.
     */
    override fun confirmPaymentMethod(
        restClient: AuthenticatedRestClient,
        paymentIntentId: String
    ): RestResponse<PaymentIntent, ErrorWrapper>? {
        // A null from the base confirmation is returned at once, and the card is never called.
        val result = super.confirmPaymentMethod(restClient, paymentIntentId) ?: return null

        if (result is Success) {
            // Auth data comes from the first charge's payment method details. If any step is null,
            // the fixed default string is sent instead.
            val authData = result.response.charges.authData("8A023030")

            // Blocks until the card has processed the auth response.
            val cardResponse = try {
                // runBlocking holds the calling thread until the Deferred completes. Any
                // exception, including one thrown by await, becomes a DEVICE_FAILURE result with
                // an empty message, which the checks below treat as not approved.
                runBlocking {
                    callbackInterface.handleAuthResponse(authData).await()
                }
            } catch (e: Exception) {
                TransactionResult(Result.DEVICE_FAILURE, "")
            }

            // Only contact transactions send second-generation data. For any other interface the
            // confirm response is returned whatever the card answered.
            return if (payment.interfaceType == InterfaceType.CONTACT) {
                // For example, ICC_CARD_REMOVED gives card_absent, while DEVICE_FAILURE from a
                // caught exception gives card_rejected. This value is only used when the card did
                // not approve.
                val removedReason = if (cardResponse.result == Result.ICC_CARD_REMOVED) {
                    "card_absent"
                } else {
                    "card_rejected"
                }
                val addEmvSecondGenerationDataRequest =
                    if (cardResponse.result == Result.APPROVED) {
                        AddEmvSecondGenerationDataRequest(
                            confirm = true,
                            tlv_blob = cardResponse.tlvBlob,
                            payment_intent = paymentIntentId
                        )
                    } else {
                        AddEmvSecondGenerationDataRequest(
                            confirm = false,
                            tlv_blob = cardResponse.tlvBlob,
                            removed_reason = removedReason,
                            payment_intent = paymentIntentId
                        )
                    }

                // The response to this call becomes the method's return value, so callers see the
                // second-generation outcome for contact cards instead of the confirm result.
                restClient.addEmvSecondGenerationData(addEmvSecondGenerationDataRequest)
            } else {
                result
            }
        } else if (result is ServerError) {
            // A decline, or a response that needs extended action, carries auth data in the
            // error's embedded payment intent. Other server errors send the other fixed string,
            // because no intent is read from them.
            if (result.response.error?.code == "card_declined" ||
                Extensions.requiresExtendedActionForPaymentIntent(result)
            ) {
                val authData =
                    (result.response.error?.payment_intent?.charges).authData("8A023035")
                // Exceptions from the card are swallowed because the server error is already the
                // value returned.
                try {
                    runBlocking { callbackInterface.handleAuthResponse(authData).await() }
                } catch (e: Exception) {
                    // ignore
                }
            } else {
                try {
                    runBlocking { callbackInterface.handleAuthResponse("8A025A33").await() }
                } catch (e: Exception) {
                    // ignore
                }
            }
        } else if (result is ParseError) {
            // A body that could not be parsed yields no auth data, so the card gets the same fixed
            // string as an unrecognised server error.
            try {
                runBlocking { callbackInterface.handleAuthResponse("8A025A33").await() }
            } catch (e: Exception) {
                // ignore
            }
        }

        // Success on a non-contact interface returns the original confirm result unchanged, and so
        // does every error case.
        return result
    }

    /**
     * Confirms the setup intent and passes the server's auth data back to the card.
     *
     * @return result of the request as a [RestResponse], or null if the base confirmation returned null.
     */
    override fun confirmSetupIntent(
        restClient: AuthenticatedRestClient,
        setupIntentId: String
    ): RestResponse<SetupIntent, ErrorWrapper>? {
        // Unlike confirmPaymentMethod, this logs a null from the base confirmation before
        // returning it.
        val result = super.confirmSetupIntent(restClient, setupIntentId) ?: run {
            Log.e(TAG, "confirmSetupIntent: unable to collect the card")
            return null
        }

        if (result is Success) {
            Log.v(TAG, "confirmSetupIntent: card approved")
            // Auth data comes from the latest setup attempt. The setup flow never posts
            // second-generation data, so the card's result is discarded.
            val authData =
                (result.response.latest_attempt?.payment_method_details).authData("8A023030")

            // A failure from the card is only logged, and the server's Success is still returned.
            try {
                Log.v(TAG, "confirmSetupIntent: passing data back to card")
                runBlocking {
                    callbackInterface.handleAuthResponse(authData).await()
                }
            } catch (e: Exception) {
                Log.e(TAG, "confirmSetupIntent: card declined the data")
            }
        } else if (result is ServerError) {
            if (result.response.error?.code == "card_declined" ||
                Extensions.requiresExtendedActionForSetupIntent(result)
            ) {
                Log.v(TAG, "confirmSetupIntent: card decline or SCA")
                val authData =
                    (result.response.error?.setup_intent?.latest_attempt?.payment_method_details).authData("8A023035")
                try {
                    Log.v(TAG, "confirmSetupIntent: passing data back to card")
                    runBlocking { callbackInterface.handleAuthResponse(authData).await() }
                } catch (e: Exception) {
                    Log.e(TAG, "confirmSetupIntent: card declined the data")
                }
            } else {
                Log.v(TAG, "confirmSetupIntent: unknown server error response ${result.statusCode}: ${result.response.error?.message}")
                try {
                    Log.v(TAG, "confirmSetupIntent: notifying the card")
                    runBlocking { callbackInterface.handleAuthResponse("8A025A33").await() }
                } catch (e: Exception) {
                    Log.e(TAG, "confirmSetupIntent: card declined the data")
                }
            }
        } else if (result is ParseError) {
            Log.v(TAG, "confirmSetupIntent: unknown parse error")
            try {
                Log.v(TAG, "confirmSetupIntent: notifying the card")
                runBlocking { callbackInterface.handleAuthResponse("8A025A33").await() }
            } catch (e: Exception) {
                Log.e(TAG, "confirmSetupIntent: card declined the data")
            }
        }

        return result
    }

    override fun confirmInteracRefund(
        restClient: AuthenticatedRestClient,
        chargeId: String,
        chargeAmount: Amount,
        reverseTransfer: Boolean,
        refundApplicationFee: Boolean,
        reason: String
    ): RestResponse<Refund, ErrorWrapper>? {
        // When isPaymentCollectible returns false, no refund request is sent and null is returned.
        if (!isPaymentCollectible()) {
            return null
        }

        // This is a var because a contact refund's result is replaced by the second-generation
        // response. An empty reason is passed as null.
        var result = restClient.refundCharge(
            RefundChargeRequest(
                chargeId = chargeId,
                cardPresentRefundAmount = chargeAmount.value,
                cardPresentRefundSource = payment.restSource,
                reason = reason.ifEmpty { null },
                refundApplicationFee = refundApplicationFee,
                reverseTransfer = reverseTransfer
            )
        )

        if (result is Success) {
            // A Success whose refund status is neither pending nor succeeded is handled like a
            // decline: the card gets a fixed string and the original Success is still returned.
            if (result.response.isSuccess()) {
                val authData =
                    result.response.payment_method_details.authData("8A023030")

                // Blocks until the card has processed the auth response.
                val cardResponse = try {
                    runBlocking {
                        callbackInterface.handleAuthResponse(authData).await()
                    }
                } catch(e: Exception) {
                    TransactionResult(
                        result = Result.DEVICE_FAILURE,
                        errorMessage = "",
                    )
                }

                if (payment.interfaceType == InterfaceType.CONTACT) {
                    val removedReason = if (cardResponse.result == Result.ICC_CARD_REMOVED) {
                        "card_absent"
                    } else {
                        "card_rejected"
                    }
                    val addEmvSecondGenerationDataRequest =
                        if (cardResponse.result == Result.APPROVED) {
                            // The refund variant identifies the refund by the id in the first
                            // response and repeats the fee and transfer flags from the caller.
                            AddEmvSecondGenerationDataRefundRequest(
                                tlv_blob = cardResponse.tlvBlob,
                                confirm = true,
                                refund = result.response.id,
                                refund_fee = refundApplicationFee,
                                reverse_transfer = reverseTransfer
                            )
                        } else {
                            AddEmvSecondGenerationDataRefundRequest(
                                tlv_blob = cardResponse.tlvBlob,
                                confirm = false,
                                removed_reason = removedReason,
                                refund = result.response.id,
                                refund_fee = refundApplicationFee,
                                reverse_transfer = reverseTransfer
                            )
                        }

                    // The original refund Success is overwritten here, so callers of a contact
                    // refund receive only the second-generation response.
                    result = restClient.addEmvSecondGenerationRefundData(addEmvSecondGenerationDataRequest)
                }
            } else {
                try {
                    runBlocking { callbackInterface.handleAuthResponse("8A023035").await() }
                } catch (e: Exception) {
                    // ignore
                }
            }
        } else if (result is ServerError) {
            // Refund errors check only card_declined, with no extended-action check. Both branches
            // send fixed strings because no auth data is read from the error.
            if (result.response.error?.code == "card_declined") {
                try {
                    runBlocking { callbackInterface.handleAuthResponse("8A023035").await() }
                } catch (e: Exception) {
                    // ignore
                }
            } else {
                try {
                    runBlocking { callbackInterface.handleAuthResponse("8A025A33").await() }
                } catch (e: Exception) {
                    // ignore
                }
            }
        } else if (result is ParseError) {
            try {
                runBlocking { callbackInterface.handleAuthResponse("8A025A33").await() }
            } catch (e: Exception) {
                // ignore
            }
        }

        return result
    }

    /**
     * Forwards the auth response to the kernel callback interface.
     */
    override fun handleAuthResponse(tlvBlob: String): Deferred<TransactionResult> {
        // The kernel's Deferred is returned without waiting, so the caller decides whether to
        // await it.
        return callbackInterface.handleAuthResponse(tlvBlob)
    }

    override fun supportsSca(): Boolean {
        return true
    }

    companion object {
        /**
         * Convert Charges to authDataEmv
         */
        fun Charges?.authData(defaultValue: String): String {
            // Only the first charge in the list is consulted. A null receiver, null data, an empty
            // list or missing details all fall back to defaultValue.
            return this?.data_?.firstOrNull()?.payment_method_details?.authData(defaultValue)
                ?: defaultValue
        }

        /**
         * Convert PaymentMethodDetails to authDataEmv
         */
        fun PaymentMethodDetails?.authData(
            defaultValue: String
        ): String {
            // card_present auth data takes precedence over interac_present, and if both are null,
            // or the receiver is null, defaultValue is returned.
            return this?.card_present?.emv_auth_data ?: this?.interac_present?.emv_auth_data
            ?: defaultValue
        }

        /**
         * Convert PaymentMethodDetails to authDataEmv
         */
        fun SetupIntent.SetupAttempt.PaymentMethodDetails?.authData(
            defaultValue: String
        ): String {
            // This uses the same precedence as the charge version, but for setup-attempt details.
            return this?.card_present?.emv_auth_data ?: this?.interac_present?.emv_auth_data
            ?: defaultValue
        }

        /**
         * Whether the refund is pending or has succeeded.
         */
        fun Refund.isSuccess(): Boolean {
            // A pending refund counts as success, so it still proceeds to the card exchange. Any
            // other status value does not.
            return status == "pending" || status == "succeeded"
        }
    }
}
