/*
 * Gson model for a user, with keys Id and Name; id defaults to -1.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferUser(
    @SerializedName("Id") var id: Int = -1,
    @SerializedName("Name") var name: String = "") : BaseModel()
