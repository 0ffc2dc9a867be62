/*
 * JSON wrapper whose Groups array becomes the top-level group list.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class GroupData(
    @SerializedName("Groups")
    var groups: List<Group>? = listOf()
)
