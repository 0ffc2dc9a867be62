/*
 * Immutable Serializable record pairing an action kind with a module id and an optional module
 * type.
 */
package com.sollaren.customappbuilder.models

import java.io.Serializable

data class ModuleUpdateAction(
        val action: ModuleUpdateActionType,
        val type: ModuleType?,
        val companyModuleId: Long
        ): Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
