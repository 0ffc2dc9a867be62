/*
 * Holds a form header id, form creation time, binary id and numeric data type under Gson JSON
 * keys; unset fields default to -1, CustomDateTime(0L), an empty string and 0.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferBinaryDataUrlRequestItem(
    @SerializedName("FormHeaderId") var formHeaderId: Long = -1,
    @SerializedName("FormCreatedUtc") var formCreatedUtc: CustomDateTime = CustomDateTime(0L),
    @SerializedName("BinaryId") var binaryId: String = "",
    @SerializedName("DataType") var dataType: Int = 0
) : BaseModel()
