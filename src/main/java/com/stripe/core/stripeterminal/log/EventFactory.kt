/*
 * Creates events whose start time is the injected clock's current time.
 */
package com.stripe.core.stripeterminal.log

import com.stripe.core.time.Clock

class EventFactory(private val clock: Clock) {

  fun create(event: String, scope: String, domain: String): Event {
    return Event.create(event, scope, domain, clock.currentTimeMillis())
  }
}
