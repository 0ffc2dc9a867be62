/*
 * Holds a form module definition whose fields map to capitalized JSON keys through Gson
 * annotations; the form itself sits inside the settings and is read through getForm.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferFormDefinition (
    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1L,

    @SerializedName("Version")
    var version: String = "",

    @SerializedName("Name")
    var name: String = "",

    @SerializedName("Description")
    var description: String? = "",

    @SerializedName("Settings")
    var settings: FormModuleSettings = FormModuleSettings()
): BaseModel() {

    fun getForm(): Form? {
        return settings.form
    }
}
