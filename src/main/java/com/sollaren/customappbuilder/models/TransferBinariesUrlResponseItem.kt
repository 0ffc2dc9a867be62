/*
 * Gson maps one entry of a JSON response, by its SerializedName keys, onto a form header id, a
 * binary id and three image URLs.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferBinariesUrlResponseItem(
    @SerializedName("FormHeaderId")
    var formHeaderId: Long = -1,

    @SerializedName("BinaryId")
    var binaryId: String = "",

    @SerializedName("MediumUrl")
    var mediumUrl: String = "",

    @SerializedName("LargeUrl")
    var largeUrl: String = "",

    @SerializedName("OriginalUrl")
    var originalUrl: String = ""
): BaseModel()
