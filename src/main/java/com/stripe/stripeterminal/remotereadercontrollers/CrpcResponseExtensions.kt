/*
 * Converts a possibly null CrpcResponse into either its success body or a TerminalException,
 * giving every reader call in these jobs one shared error mapping.
 */
package com.stripe.stripeterminal.remotereadercontrollers

import com.squareup.wire.Message
import com.stripe.core.crpcclient.CrpcResponse
import com.stripe.stripeterminal.external.models.TerminalException

internal object CrpcResponseExtensions {

    /**
     * Unwrap the CrpcResponse with standard Jackrabbit error objects.
     */
    fun <ResponseT : Message<ResponseT, *>> CrpcResponse<ResponseT>?.withJackrabbitResponse(): ResponseT {
        // This when is used as an expression with no else branch, so it must cover every response
        // variant plus null. Each branch either returns the body or throws.
        return when (this) {
            is CrpcResponse.ApplicationError -> throw TerminalException(
                TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                message
            )
            is CrpcResponse.RpcError -> {
                // Retryable RPC errors become READER_COMMUNICATION_ERROR and non-retryable ones
                // become UNEXPECTED_SDK_ERROR. Both carry the RPC error message.
                if (isRetryable) {
                    throw TerminalException(
                        TerminalException.TerminalErrorCode.READER_COMMUNICATION_ERROR,
                        message
                    )
                } else {
                    throw TerminalException(
                        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                        message
                    )
                }
            }
            is CrpcResponse.Success<ResponseT> -> return response
            // A null response, rather than any error variant, is what maps to
            // NOT_CONNECTED_TO_READER.
            null -> throw TerminalException(
                TerminalException.TerminalErrorCode.NOT_CONNECTED_TO_READER,
                "No active reader"
            )
        }
    }
}
