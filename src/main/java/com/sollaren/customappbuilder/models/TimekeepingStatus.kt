package com.sollaren.customappbuilder.models

data class TimekeepingStatus(
    val name: String,
    val statusId: Int,
    val root: Boolean,
    val paid: Boolean,
    val start: Boolean,
    val hasForm: Boolean,
    val companyModuleId: Long,
    val moduleVersion: String
) : BaseModel() {
    // True when this status belongs to the given company module id and module version
    fun checkModuleVersion(companyModuleId: Long, moduleVersion: String): Boolean {
        // Both must match exactly; a matching id with a different version string returns false.
        return this.companyModuleId == companyModuleId && this.moduleVersion == moduleVersion
    }
}
