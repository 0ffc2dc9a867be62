/*
 * One data row whose cell values are found by column index.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDataRow(
        @SerializedName("ColumnValues") var columnValues: List<CustomListDataValue>
) {
    /**
     * Linear scan that returns the first value with a matching index, or null if none matches.
     */
    fun getValueByIndex(i: Int): CustomListDataValue? {
        columnValues.forEach {
            if (it.columnIndex == i) {
                return it
            }
        }
        return null
    }
}
