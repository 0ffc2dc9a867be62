/*
 * Supplies the classification step shared by collection jobs whose polling query returns
 * QueryPaymentMethodResponse, so concrete subclasses only provide the collect and query calls.
 */
package com.stripe.stripeterminal.remotereadercontrollers

import com.squareup.wire.Message
import com.stripe.proto.api.sdk.QueryPaymentMethodRequest
import com.stripe.proto.api.sdk.QueryPaymentMethodResponse
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import kotlinx.coroutines.CoroutineScope

/**
 * A async query job for collection responses. The [QueryPaymentMethodResponse] gives us the same response fields for all collections.
 */
internal abstract class CollectAsyncQueryJob<
    CollectRequest : Message<CollectRequest, *>,
    CollectResponse : Message<CollectResponse, *>
    >(
    coroutineScope: CoroutineScope,
    callback: (PaymentMethodData) -> Unit,
    onFailure: (TerminalException) -> Unit
) : AsyncQueryJob<
        CollectRequest,
        CollectResponse,
        QueryPaymentMethodRequest,
        QueryPaymentMethodResponse
        >(
    coroutineScope,
    callback,
    onFailure
) {

    // A present payment_method wins over any status, so a response carrying both a payment method
    // and PAYMENT_CANCELED counts as collected. Without a payment method, only PAYMENT_CANCELED
    // stops polling. Every other status, including a missing one, is treated as pending and
    // queried again after the polling interval.
    override fun getPaymentMethodResult(queryResponse: QueryPaymentMethodResponse): PaymentMethodResult {
        return queryResponse.payment_method?.let { PaymentMethodResult.PaymentMethodCollected(it) }
            ?: if (queryResponse.payment_status == QueryPaymentMethodResponse.PaymentRequestStatus.PAYMENT_CANCELED) {
                PaymentMethodResult.PaymentMethodCanceled
            } else {
                PaymentMethodResult.PaymentMethodPending
            }
    }
}
