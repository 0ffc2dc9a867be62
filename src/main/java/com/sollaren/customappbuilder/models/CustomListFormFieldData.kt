/*
 * Holds a module id and a column index read from JSON; each defaults to -1 when the JSON omits it.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFormFieldData(@SerializedName("CompanyModuleId")
                                   var companyModuleId: Long = -1,
                                   @SerializedName("ColumnIndex")
                                   var columnIndex: Int = -1) {
}
