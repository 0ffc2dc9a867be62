package app.crash

/**
 * Receives exceptions the app survives, so they can be reported as non-fatal crashes.
 */
interface NonFatalHandler {
    fun handleNonFatal(throwable: Throwable)
}
