/*
 * Runs a collect-then-poll exchange with a reader in a coroutine and reports the outcome through
 * one of two callbacks. collect sends one collect request, then keeps querying and asks the
 * subclass to classify each query response. Every response is unwrapped by withJackrabbitResponse,
 * so transport and application errors surface as TerminalException. A collected payment method
 * becomes PaymentMethodData for callback, and any thrown error is mapped to a TerminalException
 * for onFailure.
 */
package com.stripe.stripeterminal.remotereadercontrollers

import com.squareup.wire.Message
import com.stripe.core.crpcclient.CrpcResponse
import com.stripe.core.stripeterminal.log.Log
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.common.makers.PaymentMethodDataMaker
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import com.stripe.stripeterminal.remotereadercontrollers.CrpcResponseExtensions.withJackrabbitResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A job that handles asynchronous collection results with a polling query.
 */
internal abstract class AsyncQueryJob<
    CollectRequest : Message<CollectRequest, *>,
    CollectResponse : Message<CollectResponse, *>,
    QueryRequest : Message<QueryRequest, *>,
    QueryResponse : Message<QueryResponse, *>
    >(
    private val coroutineScope: CoroutineScope,
    private val callback: (PaymentMethodData) -> Unit,
    private val onFailure: (TerminalException) -> Unit
) {

    /**
     * The subclass's verdict on one query response: collected ends polling with a result, canceled
     * ends it with an error, and pending triggers another query.
     */
    sealed class PaymentMethodResult {
        object PaymentMethodCanceled : PaymentMethodResult()
        object PaymentMethodPending : PaymentMethodResult()
        data class PaymentMethodCollected(val paymentMethod: PaymentMethod) : PaymentMethodResult()
    }

    /**
     * Launch this [AsyncQueryJob].
     */
    fun launch() = coroutineScope.launch {
        // Catch clauses are tried in order, so a TerminalException keeps its own error code.
        // Cancelling the coroutine, including during the polling delay, is reported as CANCELED.
        try {
            callback(collect())
        } catch (e: TerminalException) {
            onFailure(e)
        } catch (e: CancellationException) {
            onFailure?.invoke(
                TerminalException(
                    TerminalException.TerminalErrorCode.CANCELED,
                    "Payment was canceled"
                )
            )
        } catch (e: Exception) {
            // Any other exception becomes UNEXPECTED_SDK_ERROR, and a null exception message
            // becomes an empty string.
            onFailure(
                TerminalException(
                    TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR, e.message.orEmpty()
                )
            )
        }
    }

    private suspend fun collect(): PaymentMethodData {
        LOGGER.d("collectPaymentMethod")
        // The collect response body is discarded because the call only needs to succeed. If it
        // fails, the exception is thrown here and no query is sent.
        collectPaymentMethod().withJackrabbitResponse()

        // Polling has no attempt limit. It ends only on a collected or canceled result, a thrown
        // error, or coroutine cancellation. For example, three pending results in a row add about
        // 750 ms of waiting before the fourth query.
        while (true) {
            val response = queryPaymentMethod().withJackrabbitResponse()
            when (val result = getPaymentMethodResult(response)) {
                is PaymentMethodResult.PaymentMethodCollected -> {
                    return PaymentMethodDataMaker.newIpData(result.paymentMethod)
                }

                PaymentMethodResult.PaymentMethodCanceled -> {
                    throw TerminalException(
                        TerminalException.TerminalErrorCode.CANCELED,
                        "Payment was canceled"
                    )
                }

                PaymentMethodResult.PaymentMethodPending -> {
                    delay(COLLECT_QUERY_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Start collecting a payment method from the subclass.
     */
    protected abstract fun collectPaymentMethod(): CrpcResponse<CollectResponse>

    /**
     * Query for the payment method result from the subclass.
     */
    protected abstract fun queryPaymentMethod(): CrpcResponse<QueryResponse>

    /**
     * Indicate if the query result was a result or retry.
     */
    protected abstract fun getPaymentMethodResult(queryResponse: QueryResponse): PaymentMethodResult

    companion object {
        private val LOGGER = Log.getLogger(AsyncQueryJob::class.java)
        private const val COLLECT_QUERY_INTERVAL_MS = 250L
    }
}
