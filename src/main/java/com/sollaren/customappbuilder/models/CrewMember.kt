package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * isCrewLeader has no SerializedName, so Gson matches it by its field name. permissions stays null
 * when absent.
 */
data class CrewMember(
    /**
     * ID of the crew member
     */
    @SerializedName("Id")
    var id: Long = 0L,

    /**
     * Name of the crew member
     */
    @SerializedName("Name")
    var name: String = "",

    /**
     * Boolean value true if the assigned crew member is crew leader
     */
    var isCrewLeader: Boolean = false,
    @SerializedName("Permissions")
    var permissions: CrewPermissions? = null
) : BaseModel()
