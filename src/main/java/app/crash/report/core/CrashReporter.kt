package app.crash.report.core

import app.crash.CrashHandler
import app.crash.NonFatalHandler

/**
 * The app's one non-fatal handler: callers hand throwables to handler, which sends them to
 * AppCenter Crashes.
 */
object CrashReporter {
    @JvmField
    val handler: NonFatalHandler = CrashHandler()
}
