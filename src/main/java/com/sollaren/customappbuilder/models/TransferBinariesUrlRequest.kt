/*
 * Batches binary items under the Gson key "Binaries"; the list starts empty and is mutable.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferBinariesUrlRequest(
    @SerializedName("Binaries") var binaries: MutableList<TransferBinariesUrlRequestItem> = mutableListOf()
) : BaseModel()
