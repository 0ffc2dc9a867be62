/*
 * Callback through which a screen reports a cancel request for a timekeeping event.
 */
package com.sollaren.customappbuilder.ui.activity

import com.sollaren.customappbuilder.models.TimekeepingEvent

interface CrewTimekeepingActivityListener {
    fun onCancelPressed(timekeepingEvent: TimekeepingEvent)
}
