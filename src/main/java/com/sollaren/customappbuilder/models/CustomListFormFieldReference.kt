/*
 * Holds a field path and a referenced column index from JSON, defaulting to an empty path and -1.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFormFieldReference(
        @SerializedName("CustomListFieldPath")
        var fieldPath: String = "",
        @SerializedName("ReferencedColumnIndex")
        var columnIndex: Int = -1
) {
}
