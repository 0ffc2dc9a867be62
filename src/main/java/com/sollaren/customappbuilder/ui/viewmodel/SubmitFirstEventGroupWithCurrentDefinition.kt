package com.sollaren.customappbuilder.ui.viewmodel

/**
 * Submits the first timekeeping event map entry's events for the crew.
 */
suspend internal fun CrewTimekeepingCrewChooserFragmentViewModel.submitFirstEventGroupWithCurrentDefinition() {

    // Only the entry's value is passed on; the key is not used.
    dataAccess.submitCrewTimekeepingEvent(context, firstTimekeepingEventMapEntry.value, null, null)
}
