// Stand-in for the card-terminal SDK's exceptions (com.stripe.stripeterminal, not served by the
// registry): the error codes the app checks, and those the simulated reader reports.
package com.stripe.stripeterminal.external.models

class TerminalException(
    val errorCode: TerminalErrorCode,
    val errorMessage: String,
    /** The payment service's error, for a payment it refused. */
    val apiError: ApiError? = null
) : Exception(errorMessage) {

    enum class TerminalErrorCode {
        CANCELED,
        CANCEL_FAILED,
        BLUETOOTH_SCAN_TIMED_OUT,
        NOT_CONNECTED_TO_READER,
        READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW,
        CONNECTION_TOKEN_PROVIDER_ERROR,
        INVALID_CLIENT_SECRET,
        PAYMENT_METHOD_NOT_COLLECTED,
        DECLINED_BY_STRIPE_API
    }
}

class ApiError(val message: String?)

class ConnectionTokenException(message: String, cause: Throwable? = null) : Exception(message, cause)
