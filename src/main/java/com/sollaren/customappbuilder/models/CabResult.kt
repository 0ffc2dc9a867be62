/*
 * Models an operation's state: idle, in progress, success with non-null data, or error with a
 * message.
 */
package com.sollaren.customappbuilder.models

sealed class CabResult<out T> {
    object Idle : CabResult<Nothing>()
    object InProgress : CabResult<Nothing>()
    data class Success<out T : Any>(val data: T) : CabResult<T>()
    data class Error(val message: String) : CabResult<Nothing>()
}
