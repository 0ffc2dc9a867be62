/*
 * Module id and version string read from JSON, defaulting to -1 and empty; extends BaseModel.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ExcludeFormDefinition(
        @SerializedName("CompanyModuleId")
        var companyModuleId: Long = -1L,
        @SerializedName("Version")
        var version: String = ""
) : BaseModel() {
}
