/*
 * Gson-mapped custom list contents: a version string and its data rows.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListData(
        @SerializedName("Version") var version: String = "",
        @SerializedName("Data") var data: List<CustomListDataRow>
) : BaseModel()
