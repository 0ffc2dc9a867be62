/*
 * Describes one custom list column by index, caption and data type, text by default, with an
 * optional date-time format.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListColumn(
        @SerializedName("Index") var columnIndex: Int = -1,
        @SerializedName("Caption") var caption: String = "",
        @SerializedName("DataType") var dataType: FieldDataType = FieldDataType.Text,
        @SerializedName("DateTimeFormat") var dateTimeFormat: DateTimeParts? = null
)
