/*
 * Declares the shared objects that an implementing component must expose. These are the Terminal
 * itself, trace and event factories with a log flusher, checks for root access, API level and
 * location services, a location handler and a clock.
 */
package com.stripe.stripeterminal.dagger

import com.stripe.core.stripeterminal.log.EventFactory
import com.stripe.core.stripeterminal.log.LogFlusher
import com.stripe.core.stripeterminal.log.TraceFactory
import com.stripe.core.time.Clock
import com.stripe.stripeterminal.ApiLevelValidator
import com.stripe.stripeterminal.LocationServicesValidator
import com.stripe.stripeterminal.RootAccessDetector
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.internal.common.LocationHandler

internal interface TerminalComponent {
    val terminal: Terminal
    val traceFactory: TraceFactory
    val eventFactory: EventFactory
    val traceFlusher: LogFlusher
    val rootAccessDetector: RootAccessDetector
    val apiLevelValidator: ApiLevelValidator
    val locationValidator: LocationServicesValidator
    val locationHandler: LocationHandler
    val clock: Clock
}
