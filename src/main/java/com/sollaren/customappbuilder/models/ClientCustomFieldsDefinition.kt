/*
 * Holds client custom field definitions together with the engine version they need, and checks
 * that version against the one this code supports.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * This is the model class for the Client Custom Field definitions API
 */
data class ClientCustomFieldsDefinition(
    @SerializedName("EngineVersion")
    var engineVersion: Int = -1,
    @SerializedName("Version")
    var version: String = "",
    @SerializedName("Fields")
    var fields: List<FormField> = listOf()
): BaseModel() {
    /**
     * Versions at or below 1 pass, so the default of -1 also counts as supported.
     */
    fun isEngineVersionSupported() = engineVersion <= SUPPORTED_ENGINE_VERSION

    fun getEngineVersionsStr() = "Supported: $SUPPORTED_ENGINE_VERSION, Actual: $engineVersion"

    companion object {
        const val SUPPORTED_ENGINE_VERSION = 1
    }

}
