/*
 * Gson-mapped reply carrying the transfer forms and their form definitions; both lists start empty
 * when built in code.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ActiveTransfersResponse(

    @SerializedName("Forms")
    var forms: List<TransferForm> = ArrayList(),

    @SerializedName("FormDefinitions")
    var formDefinitions: List<TransferFormDefinition> = ArrayList()

): BaseModel()
