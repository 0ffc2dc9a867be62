/*
 * Identifies one binary by its form header id, form creation time, binary id and data type; the
 * defaults are -1 and the epoch.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

data class TransferBinariesUrlRequestItem(
    @SerializedName("FormHeaderId") var formHeaderId: Long = -1,
    @SerializedName("FormCreatedUtc") var formCreatedUtc: DateTime = DateTime(0L),
    @SerializedName("BinaryId") var binaryId: String = "",
    @SerializedName("DataType") var dataType: Int = 0
) : BaseModel()
