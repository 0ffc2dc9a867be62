package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these from the JSON keys shown; columnIndex defaults to 1 when omitted.
 */
data class CustomListDataValue(
        @SerializedName("ColumnIndex")
        var columnIndex: Int = 1,
        @SerializedName("Value")
        var value: String = "",
        /**
         * The values of a multi-valued cell, which CustomListDataValueTypeAdapter reads from a
         * "Value" array.
         */
        @Transient
        var values: List<String>? = null
) {
}
