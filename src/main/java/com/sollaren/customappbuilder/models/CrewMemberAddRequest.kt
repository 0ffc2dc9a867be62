package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * Request body; Gson writes the user ids under the JSON key UserIds.
 */
data class CrewMemberAddRequest(
        //this is a list of userIds

        @SerializedName("UserIds") var userIds: List<Long>? = null

): BaseModel()
