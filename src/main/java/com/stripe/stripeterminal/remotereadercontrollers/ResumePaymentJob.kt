/*
 * Resumes a payment-method collection on a remote reader through a JackRabbitApi client by
 * supplying the two request hooks that CollectAsyncQueryJob calls; the base class receives the
 * coroutine scope, success callback and failure handler.
 */
package com.stripe.stripeterminal.remotereadercontrollers

import com.stripe.core.crpcclient.CrpcResponse
import com.stripe.proto.api.sdk.CollectPaymentMethodRequest
import com.stripe.proto.api.sdk.CollectPaymentMethodResponse
import com.stripe.proto.api.sdk.JackRabbitApi
import com.stripe.proto.api.sdk.QueryPaymentMethodRequest
import com.stripe.proto.api.sdk.QueryPaymentMethodResponse
import com.stripe.proto.api.sdk.ResumeCollectPaymentMethodRequest
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import kotlinx.coroutines.CoroutineScope

internal class ResumePaymentJob(
    coroutineScope: CoroutineScope,
    callback: (PaymentMethodData) -> Unit,
    onFailure: (TerminalException) -> Unit,
    private val collectRequest: ResumeCollectPaymentMethodRequest,
    private val jackrabbitApiClient: JackRabbitApi
) : CollectAsyncQueryJob<CollectPaymentMethodRequest, CollectPaymentMethodResponse>(
    coroutineScope,
    callback,
    onFailure
) {
    override fun collectPaymentMethod(): CrpcResponse<CollectPaymentMethodResponse> {
        // Sends the stored resume request unchanged, so every call reuses the same request object.
        return jackrabbitApiClient.resumeCollectPaymentMethod(collectRequest)
    }

    override fun queryPaymentMethod(): CrpcResponse<QueryPaymentMethodResponse> {
        // Queries with a new, empty QueryPaymentMethodRequest, so nothing from collectRequest
        // reaches the query.
        return jackrabbitApiClient.queryPaymentMethod(QueryPaymentMethodRequest())
    }
}
