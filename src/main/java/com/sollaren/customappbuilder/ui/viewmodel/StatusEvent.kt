package com.sollaren.customappbuilder.ui.viewmodel

/**
 * A status posted through LiveData that is acted on once. getContentIfNotHandled() hands the
 * content out the first time and null afterwards; peekContent() and content read it without
 * marking it handled.
 */
class StatusEvent<out T>(val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content

    fun markHandled() {
        hasBeenHandled = true
    }
}
