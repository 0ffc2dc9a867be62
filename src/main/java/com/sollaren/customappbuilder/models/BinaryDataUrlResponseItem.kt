/*
 * Holds the medium, large and original URLs of one binary. entityId is read from either
 * "FormHeaderId" or "OrderId" in JSON and is always written as "FormHeaderId".
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class BinaryDataUrlResponseItem(
    @SerializedName(value = "FormHeaderId", alternate = ["OrderId"])
    var entityId: Long = -1L,
    @SerializedName("BinaryId")
    var binaryId: String = "",
    @SerializedName("MediumUrl")
    var mediumUrl: String = "",
    @SerializedName("LargeUrl")
    var largeUrl: String = "",
    @SerializedName("OriginalUrl")
    var originalUrl: String = ""
): BaseModel()
