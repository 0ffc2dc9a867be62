/*
 * Gson-mapped transfer rules that name target user and group ids, plus a first-page flag.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferRules (

    @SerializedName("GotoFirstPage")
    var gotoFirstPage: Boolean = false,

    @SerializedName("UserIds")
    var userIds: MutableList<Int> = mutableListOf(),

    @SerializedName("GroupIds")
    var groupIds: MutableList<Long> = mutableListOf()
) : BaseModel() {

    /**
     * Any group, or zero or several users, makes this false.
     */
    fun toSingleUser(): Boolean {
        return groupIds.size == 0 && userIds.size == 1
    }

}
