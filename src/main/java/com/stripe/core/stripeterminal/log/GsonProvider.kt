/*
 * Holds one shared Gson, built on first access; lazy is thread-safe by default.
 */
package com.stripe.core.stripeterminal.log

import com.google.gson.Gson

object GsonProvider {
    val instance: Gson by lazy {
        Gson()
    }
}
