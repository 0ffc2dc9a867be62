/*
 * Carries a crew's timekeeping snapshot for Gson: its leader, its members, its modules and one
 * TimekeepingState per string key.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * The crewTimeKeepingModule property is read from and written to the JSON key TimeKeepingModules.
 */
data class CrewTimekeepingStateData (
    @SerializedName("CrewLeader") val crewLeader: CrewMember,
    @SerializedName("CrewMembers") val crewMembers: List<CrewMember>,
    @SerializedName("CrewTimekeepingState") val crewTimekeepingState: Map<String, TimekeepingState>,
    @SerializedName("TimeKeepingModules") val crewTimeKeepingModule: List<TimekeepingModule>
): BaseModel()
