/*
 * Records a timed event: create stores the start time, end sets the result, duration and outcome,
 * and toProto copies them into an EventResultPb.
 */
package com.stripe.core.stripeterminal.log

import com.stripe.proto.api.gator.EventResultPb

class Event private constructor(
  val event: String,
  val scope: String,
  val domain: String,
  val startTimeMs: Long
) {

  private var duration: Long = 0
  private var result: EventResult? = null
  private var outcome: String? = null

  fun end(endTimeMs: Long, errorOutcome: String? = null) {
    result = if (errorOutcome != null) EventResult.ERROR else EventResult.OK
    // For example, a start of 1000 and an end of 1500 give a duration of 500.
    duration = endTimeMs - startTimeMs
    outcome = errorOutcome ?: SUCCESS
  }

  fun toProto(): EventResultPb {
    // If end was never called, the duration is 0, the outcome is empty and the null result falls
    // through to OK.
    return EventResultPb(
      event = event,
      scope = scope,
      domain = domain,
      duration = duration,
      outcome = outcome ?: "",
      result = when (result) {
        EventResult.ERROR -> EventResultPb.Result.ERROR
        else -> EventResultPb.Result.OK
      }
    )
  }

  enum class EventResult {
    OK, ERROR
  }

  companion object {

    private const val SUCCESS = "success"

    fun create(event: String, scope: String, domain: String, startTimeMs: Long): Event {
      return Event(event, scope, domain, startTimeMs)
    }
  }
}
