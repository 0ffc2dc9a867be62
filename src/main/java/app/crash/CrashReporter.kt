/*
 * Passes each throwable to App Center's Crashes.trackError as a handled error.
 */
package app.crash

import com.microsoft.appcenter.crashes.Crashes

class CrashReporter {
    fun reportCrash(throwable: Throwable) {
        Crashes.trackError(throwable)
    }
}
