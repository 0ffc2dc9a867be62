/*
 * Holds one list filter as Gson maps it: the three Filter fields carry explicit JSON names, while
 * searchValueFlag has none, so its name follows the Gson field naming in use.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFilter(
    @SerializedName("FilterColumnIndex")
    var filterColumnIndex: Int,

    @SerializedName("FilterCondition")
    var filterCondition: Int,

    @SerializedName("FilterValue")
    var filterValue: String? = null,

    @SerializedName("FilterValueDynamic")
    var filterValueDynamic: CustomListDynamicFilter? = null,

    var searchValueFlag: Boolean? = null,
)
