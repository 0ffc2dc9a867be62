/*
 * Sets the view model's status to an event carrying the timekeeping form engine version error.
 */
package com.sollaren.customappbuilder.ui.viewmodel

internal suspend fun CrewTimekeepingCrewChooserFragmentViewModel.reportFormEngineVersionError() {
    _status.setValue(
        StatusEvent(CrewTimekeepingCrewChooserFragmentViewModel.Status.TIMEKEEPING_FORM_ENGINE_VERSION_ERROR)
    )
}
