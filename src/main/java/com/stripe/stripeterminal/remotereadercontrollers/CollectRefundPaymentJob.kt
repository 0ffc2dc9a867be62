/*
 * Binds the polling job to the Interac refund endpoints. The stored refund request is sent once to
 * start collection. The refund query is then polled until the shared classification reports a
 * collected method or a cancellation, or until an error or coroutine cancellation stops the job.
 */
package com.stripe.stripeterminal.remotereadercontrollers

import com.stripe.core.crpcclient.CrpcResponse
import com.stripe.proto.api.sdk.CollectInteracRefundMethodRequest
import com.stripe.proto.api.sdk.CollectInteracRefundMethodResponse
import com.stripe.proto.api.sdk.JackRabbitApi
import com.stripe.proto.api.sdk.QueryPaymentMethodRequest
import com.stripe.proto.api.sdk.QueryPaymentMethodResponse
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import kotlinx.coroutines.CoroutineScope

/**
 * A job that handles collecting a [CollectInteracRefundMethodRequest].
 */
internal class CollectRefundPaymentJob(
    coroutineScope: CoroutineScope,
    callback: (PaymentMethodData) -> Unit,
    onFailure: (TerminalException) -> Unit,
    private val collectRequest: CollectInteracRefundMethodRequest,
    private val jackrabbitApiClient: JackRabbitApi
) : CollectAsyncQueryJob<
    CollectInteracRefundMethodRequest,
    CollectInteracRefundMethodResponse
    >(
    coroutineScope,
    callback,
    onFailure
) {

    override fun collectPaymentMethod(): CrpcResponse<CollectInteracRefundMethodResponse> {
        return jackrabbitApiClient.collectInteracRefundMethod(collectRequest)
    }

    // Each poll sends a new default-constructed QueryPaymentMethodRequest, and nothing from
    // collectRequest is passed to the query.
    override fun queryPaymentMethod(): CrpcResponse<QueryPaymentMethodResponse> =
        jackrabbitApiClient.queryInteracRefundMethod(QueryPaymentMethodRequest())
}
