/*
 * Holds one list-filter setting: a column index, a static value, a dynamic value and a field
 * reference. Defaults mean unset: -1, empty strings and None.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFilterDefinition(
    @SerializedName(value = "FilterColumnIndex")
    var filterColumnIndex: Int = -1,

    @SerializedName(value = "FilterValueStatic")
    var filterValueStatic: String? = "",

    @SerializedName(value = "FilterValueDynamic")
    var filterValueDynamic: CustomListDynamicFilter = CustomListDynamicFilter.None,

    @SerializedName(value = "FilterValueFieldReference")
    var filterValueFieldReference: String? = ""
) : BaseModel()
