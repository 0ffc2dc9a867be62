package com.stripe.core.hardware.status

/**
 * Base class for all reader exceptions.
 */
open class ReaderException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
