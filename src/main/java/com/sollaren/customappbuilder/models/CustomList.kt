/*
 * Gson-mapped custom list module with its ID, name, description, version, required engine version
 * and definition. isEngineVersionSupported compares the engine version with the single supported
 * constant. getEngineVersionsStr reports both numbers for messages.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomList(
        @SerializedName("CompanyModuleId") var companyModuleId: Long = -1,
        @SerializedName("Name") var name: String = "",
        @SerializedName("Description") var description: String = "",
        @SerializedName("Version") var version: String = "",
        @SerializedName("EngineVersion") var engineVersion: Int = -1,
        @SerializedName("Definition") var definition: CustomListDefinition
) : BaseModel() {
    companion object {
        /**
         * Support only engine version 1 or less.
         */
        const val SUPPORTED_ENGINE_VERSION = 1
    }

    fun isEngineVersionSupported(): Boolean {
        // Older versions pass too, so 1, 0 or the default -1 are supported while 2 is not.
        return engineVersion <= SUPPORTED_ENGINE_VERSION
    }

    fun getEngineVersionsStr(): String = "Supported: $SUPPORTED_ENGINE_VERSION, Actual: $engineVersion"
}
