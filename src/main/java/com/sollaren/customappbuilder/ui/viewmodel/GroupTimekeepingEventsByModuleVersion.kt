/*
 * Groups events by module version; LinkedHashMap keeps keys in first-appearance order and each
 * group's events in input order.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.TimekeepingEvent

internal suspend fun groupTimekeepingEventsByModuleVersion(
    timekeepingEvents: List<TimekeepingEvent>
): Map<String, List<TimekeepingEvent>> =
    timekeepingEvents.groupByTo(LinkedHashMap()) { it.moduleVersion }
