package com.stripe.core.bbpos.emulator.core

import java.lang.reflect.Method

/**
 * An Expected Input from the SDK.
 */
data class Input<I>(val method: String, val params: List<String>) {
    /**
     * Arguments are compared as toString() text, e.g. the Int 5 becomes "5".
     */
    constructor(method: Method, params: Array<Any>) : this(
        method.name,
        params.map { it.toString() }
    )
}
