/*
 * Request body that carries a list of binaries under the "Binaries" key.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class BinaryDataUrlRequest<T>(
    @SerializedName("Binaries")
    var binaries: List<T> = ArrayList()
): BaseModel()
