/*
 * Gson-mapped custom list definition: its columns and the unique column's index.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDefinition(
        @SerializedName("Columns")
        var columns: List<CustomListColumn>,
        @SerializedName("UniqueColumnIndex")
        var uniqueColumnIndex: Int
) {
    fun getColumnByIndex(index: Int): CustomListColumn? {
        // Returns the first column whose columnIndex matches, or null when none does.
        return columns.firstOrNull { it.columnIndex == index }
    }
}
