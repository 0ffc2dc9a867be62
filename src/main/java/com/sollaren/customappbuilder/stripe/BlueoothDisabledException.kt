/*
 * IllegalArgumentException subtype passing its message to the parent, so callers can catch it
 * apart from other argument errors.
 */
package com.sollaren.customappbuilder.stripe

class BlueoothDisabledException(private val msg: String): IllegalArgumentException(msg)
