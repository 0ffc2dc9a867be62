package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.TerminalSession
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable as ExternalCancelable

/**
 * Callable for canceling a task when called from external API, translates to [TerminalSession.CancelableOperation]
 */
internal class Cancelable(
    private val operation: TerminalSession.CancelableOperation
) : ExternalCancelable {
    /**
     * Completion of the cancel is reported through the callback, not by this call returning.
     */
    override fun cancel(callback: Callback) = operation.startCancel(callback)
    override fun isCompleted(): Boolean = operation.isCompleted()
}
