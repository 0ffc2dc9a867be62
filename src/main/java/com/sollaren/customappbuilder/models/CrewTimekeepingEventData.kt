/*
 * Carries one crew timekeeping event, which Gson maps to and from the capitalized JSON keys given
 * in each annotation.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * Location is stored under the JSON key Position; Kotlin callers may omit moduleVersion, Location
 * and fieldValues.
 */
data class CrewTimekeepingEventData (
    @SerializedName("CompanyModuleId") val companyModuleId: Long,
    @SerializedName("ModuleVersion") val moduleVersion: String = "",
    @SerializedName("CrewStatuses") val crewStatuses: List<CrewStatus>,
    @SerializedName("StatusId") val statusId: Int,
    @SerializedName("Position") val Location: Position?=null,
    @SerializedName("Time") val time: CustomDateTime,
    @SerializedName("FieldValues") val fieldValues: List<FormFieldData>?=null
): BaseModel()
