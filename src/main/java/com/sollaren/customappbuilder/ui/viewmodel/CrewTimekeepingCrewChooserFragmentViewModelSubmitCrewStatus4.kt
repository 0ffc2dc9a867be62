package com.sollaren.customappbuilder.ui.viewmodel

/**
 * Submits the first timekeeping event map entry's events for the crew.
 */
suspend internal fun CrewTimekeepingCrewChooserFragmentViewModel.submitCrewStatus4() {

    val context = context
    val mapListEntry = firstTimekeepingEventMapEntry

    // Only the entry's value is submitted; both trailing arguments stay null.
    dataAccess.submitCrewTimekeepingEvent(context, mapListEntry.value, null, null)
}
