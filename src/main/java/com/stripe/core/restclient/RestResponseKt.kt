/*
 * Copies OkHttp headers into a map whose key lookups ignore letter case.
 */
package com.stripe.core.restclient

import java.util.TreeMap

import okhttp3.Headers

/**
 * Names differing only in case collapse into one entry, keeping one value.
 */
internal fun Headers.toCaseInsensitive() =
  TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
    .apply { putAll(this@toCaseInsensitive.toMap()) }
