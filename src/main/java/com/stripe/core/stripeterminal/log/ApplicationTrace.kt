/*
 * Pairs a service with a method name; the companion builds the crash and flush traces.
 */
package com.stripe.core.stripeterminal.log

open class ApplicationTrace
protected constructor(val service: String, val method: String) {
  companion object {

    fun crash(): ApplicationTrace {
      return ApplicationTrace("ApplicationTrace", "crash")
    }

    fun flush(): ApplicationTrace {
      return ApplicationTrace("ApplicationTrace", "flush")
    }
  }
}
