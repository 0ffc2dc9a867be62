/*
 * Gson request body with UserIds and GroupIds lists; either may stay null.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferUsersRequest(
    @SerializedName("UserIds") var userIds: MutableList<Int>? = null,
    @SerializedName("GroupIds") var groupIds: MutableList<Long>? = null) : BaseModel()
