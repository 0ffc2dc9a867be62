/*
 * Logs each non-fatal throwable at debug level, then forwards it to a CrashReporter unless
 * disabled is true.
 */
package app.crash

import org.slf4j.LoggerFactory

class CrashHandler : NonFatalHandler {
    private val crashes = CrashReporter()
    private var disabled = false

    override fun handleNonFatal(throwable: Throwable) {
        logger.debug("Non-Fatal Exception:$throwable")
        if (!disabled) {
            crashes.reportCrash(throwable)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CrashHandler::class.java)
    }
}
