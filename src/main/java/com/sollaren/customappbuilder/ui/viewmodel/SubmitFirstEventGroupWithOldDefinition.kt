package com.sollaren.customappbuilder.ui.viewmodel

/**
 * Submits the first timekeeping event map entry's events for the crew.
 */
suspend internal fun CrewTimekeepingCrewChooserFragmentViewModel.submitFirstEventGroupWithOldDefinition() {

    // Only the entry's value is submitted; both trailing arguments stay null.
    dataAccess.submitCrewTimekeepingEvent(context, firstTimekeepingEventMapEntry.value, null, null)
}
