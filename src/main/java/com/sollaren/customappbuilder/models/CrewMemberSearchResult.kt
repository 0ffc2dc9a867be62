/*
 * Gson-mapped crew member search hit; id -1 and an empty name mean unset.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CrewMemberSearchResult(

    @SerializedName("Id") var id: Long = -1L,
    @SerializedName("Name") var name: String = ""
    ):BaseModel()
