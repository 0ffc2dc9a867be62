/*
 * Gson-mapped add-member and remove-member permission flags, each false unless set.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CrewPermissions(

        @SerializedName("AddMembers") var addMembers: Boolean = false,
        @SerializedName("RemoveMembers") var removeMembers: Boolean = false
        ): BaseModel()
