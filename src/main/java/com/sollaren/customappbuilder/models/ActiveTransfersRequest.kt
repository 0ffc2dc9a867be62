/*
 * Gson-mapped request for active transfers; by default it asks for no definitions and lists no
 * form definitions to exclude.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ActiveTransfersRequest(

    @SerializedName("IncludeDefinitions")
    var includeDefinitions: Boolean = false,

    @SerializedName("ExcludeFormDefinitions")
    var excludeFormDefinitions: List<ExcludeFormDefinition>? = null

): BaseModel()
