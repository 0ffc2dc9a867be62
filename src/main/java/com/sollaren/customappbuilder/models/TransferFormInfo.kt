/*
 * Counts new and removed items for one form header, and implements Java Serializable with a fixed
 * version id.
 */
package com.sollaren.customappbuilder.models

import java.io.Serializable

class TransferFormInfo: BaseModel(), Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }

    var newCount: Int = 0
    var removedCount: Int = 0
    var formHeaderId: Long = -1L

    /**
     * The header id plays no part in this check.
     */
    fun allCountsZero(): Boolean {
        return newCount == 0 && removedCount == 0
    }

    override fun toString(): String {
        return "newCount=$newCount, removedCount=$removedCount"
    }
}
