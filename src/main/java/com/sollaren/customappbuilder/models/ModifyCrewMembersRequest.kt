/*
 * Carries user ids, which Gson serializes under the JSON name "UserIds".
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ModifyCrewMembersRequest(@SerializedName("UserIds") var userIds: List<Long>) : BaseModel()
