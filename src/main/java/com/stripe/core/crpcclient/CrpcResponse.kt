/*
 * Represents the outcome of a cRPC call as a success holding the decoded message, an
 * application-level error or an RPC-level error, each with an optional duration and a log string.
 * The companion extension toCrpcResponse turns an okhttp3 z_2 into this type. It decodes the
 * RpcResponse envelope, rejects envelopes whose request_id does not match, and then lets
 * toResponseType pick the case from the envelope's error codes. Decode failures come back as
 * BAD_RESPONSE errors instead of being thrown.
 */
package com.stripe.core.crpcclient

import android.util.Log
import com.squareup.moshi.r_2
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.WireJsonAdapterFactory
import com.stripe.core.redaction.Extensions
import com.stripe.proto.net.rpc.base.ApplicationEC
import com.stripe.proto.net.rpc.base.RpcEC
import com.stripe.proto.net.rpc.base.RpcResponse
import java.io.IOException
import okhttp3.z_2

/** Wrapper to encapsulate a response or error from a crpc request. */
sealed class CrpcResponse<M : Message<M, *>>(val durationMillis: Long?) {

    class Success<M : Message<M, *>>(
        val response: M,
        durationMillis: Long? = null,
    ) : CrpcResponse<M>(durationMillis) {

        override fun toLogString(): String = "response=${Extensions.toLogJson(response, moshi)}"
    }

    class ApplicationError<M : Message<M, *>>(
        val code: ApplicationEC,
        val message: String = "",
        durationMillis: Long? = null,
    ) : CrpcResponse<M>(durationMillis) {

        /**
         * True only for the three authentication-related codes; any other application code is
         * false.
         */
        val isAuthError: Boolean
            get() =
                code == ApplicationEC.UNAUTHORIZED ||
                    code == ApplicationEC.INVALID_SESSION_TOKEN ||
                    code == ApplicationEC.AUTHENTICATION_FAILURE

        override fun toLogString(): String = "code=$code message=$message"
    }

    class RpcError<M : Message<M, *>>(
        val code: RpcEC,
        val message: String = "",
        durationMillis: Long? = null,
    ) : CrpcResponse<M>(durationMillis) {

        /**
         * The when has no else branch, so adding an RpcEC constant fails compilation until it is
         * classified here.
         */
        val isRetryable: Boolean
            get() =
                when (code) {
                    RpcEC.BAD_REQUEST,
                    RpcEC.RPC_ERROR,
                    RpcEC.RPC_EC_INVALID, -> false
                    RpcEC.RPC_OK,
                    RpcEC.NETWORK_UNAVAILABLE,
                    RpcEC.SERVER_UNRESOLVABLE,
                    RpcEC.SERVER_UNREACHABLE,
                    RpcEC.BAD_RESPONSE,
                    RpcEC.TIMEOUT,
                    RpcEC.RETRY,
                    RpcEC.SERVER_BUSY, -> true
                }

        /**
         * Narrower than isRetryable: SERVER_UNRESOLVABLE, SERVER_BUSY and BAD_RESPONSE are
         * retryable but are not network errors.
         */
        val isNetworkError: Boolean
            get() =
                when (code) {
                    RpcEC.NETWORK_UNAVAILABLE,
                    RpcEC.SERVER_UNREACHABLE,
                    RpcEC.TIMEOUT, -> true
                    else -> false
                }

        override fun toLogString(): String = "code=$code message=$message"
    }

    /**
     * Each subclass renders its own summary, and only Success serializes its payload, using the
     * shared moshi value.
     */
    abstract fun toLogString(): String

    companion object {
        private const val TAG = "CrpcResponse"

        private val moshi: r_2 = r_2.b().a(WireJsonAdapterFactory()).d()

        @Suppress("TooGenericExceptionCaught")
        fun <M : Message<M, *>> z_2.toCrpcResponse(
            requestId: Long,
            protoAdapter: ProtoAdapter<M>,
        ): CrpcResponse<M> {
            // Computed once at the start so that every returned case, including the early and
            // parse-failure errors, carries the same duration.
            val durationMillis = X() - Z()
            val body = f()
                ?: return CrpcResponse.RpcError(RpcEC.SERVER_UNREACHABLE, durationMillis = durationMillis)
            return try {
                val rpcResponse = RpcResponse.ADAPTER.decode(body.h())
                // A mismatched request_id yields BAD_RESPONSE even when the envelope reports
                // success.
                if (requestId != rpcResponse.request_id) {
                    val msg = "Request ID from cRPC request does not match response ID"
                    Log.e(TAG, msg)
                    return CrpcResponse.RpcError(
                        RpcEC.BAD_RESPONSE,
                        msg,
                        durationMillis,
                    )
                }
                val crpcResponse = rpcResponse.toResponseType(protoAdapter, durationMillis)
                if (crpcResponse is CrpcResponse.ApplicationError<*>) {
                    Log.e(TAG, "Application error in cRPC response  ${crpcResponse.code}")
                }
                if (crpcResponse is CrpcResponse.RpcError<*>) {
                    Log.e(TAG, "RPC error in cRPC response  ${crpcResponse.code}")
                }
                crpcResponse
            } catch (e: IOException) {
                // Only IOException is caught, so decode failures in either the envelope or the
                // inner content map to BAD_RESPONSE, while other exceptions propagate.
                Log.w(TAG, "Failed to parse cRPC response", e)
                CrpcResponse.RpcError(RpcEC.BAD_RESPONSE, "Unable to parse response", durationMillis)
            }
        }

        /**
         * An application error takes precedence over an RPC error: for example, app_error_code
         * UNAUTHORIZED with rpc_error_code TIMEOUT gives ApplicationError(UNAUTHORIZED). Content
         * is decoded with protoAdapter only when both codes are OK or invalid.
         */
        fun <M : Message<M, *>> RpcResponse.toResponseType(
            protoAdapter: ProtoAdapter<M>,
            durationMillis: Long? = null,
        ): CrpcResponse<M> =
            if (app_error_code !in listOf(ApplicationEC.OK, ApplicationEC.APPLICATION_EC_INVALID)) {
                CrpcResponse.ApplicationError(app_error_code, error, durationMillis)
            } else if (rpc_error_code !in listOf(RpcEC.RPC_OK, RpcEC.RPC_EC_INVALID)) {
                // Both error cases reuse the envelope's single error string as their message.
                CrpcResponse.RpcError(rpc_error_code, error, durationMillis)
            } else {
                CrpcResponse.Success(protoAdapter.decode(content.G()), durationMillis)
            }
    }
}
