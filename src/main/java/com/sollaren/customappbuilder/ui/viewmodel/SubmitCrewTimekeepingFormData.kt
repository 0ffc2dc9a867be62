package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.TimekeepingEvent

/**
 * Submits the form data for the events of the first map entry, then removes that entry
 * and returns its events, or null if the key had no mapping.
 */
internal suspend fun CrewTimekeepingCrewChooserFragmentViewModel.submitCrewTimekeepingFormData(
    formDataJson: String
): List<TimekeepingEvent>? {
    CrewTimekeepingCrewChooserFragmentViewModel.log.debug("submitCrewStatsusWithFormData(): Enter")

    // The definition is looked up by the first event's module and version, and is used for every
    // event in the entry.
    val moduleTimekeepingDefinition = dataAccess.getModuleTimekeeingDefinition(
        getFirstTimekeepingEventOrThrow().companyModuleId,
        getFirstTimekeepingEventOrThrow().moduleVersion
    )

    val form: Form

    // The first event's isStart flag decides whether the whole entry gets the start form or the
    // end form.
    if (getFirstTimekeepingEventOrThrow().isStart) {
        form = moduleTimekeepingDefinition.root.startForm
    } else {
        form = moduleTimekeepingDefinition.root.endForm
    }

    val formData = BaseModel.fromJson(
        formDataJson,
        FormData::class.java
    )

    dataAccess.submitCrewTimekeepingEvent(
        context,
        firstTimekeepingEventMapEntry.value,
        form,
        formData
    )

    // Removing the entry after submitting keeps it from being sent again. Returns null if the key
    // was already gone.
    return timekeepingEventsMapByModuleVersion.remove(firstTimekeepingEventMapEntry.key)
}
