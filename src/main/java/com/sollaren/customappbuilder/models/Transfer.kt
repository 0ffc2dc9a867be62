/*
 * Describes a transfer action aimed at a user, defaulting to the Transfer action and a toUserId of
 * -1; toUserName has no @SerializedName, so Gson uses its field name.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Transfer(
    @SerializedName("ToUserId") var toUserId: Int = -1,
    var toUserName: String = "",
    @SerializedName("Action") var action: TransferActionType = TransferActionType.Transfer,
    @SerializedName("Notes") var notes: String? = null,
    @SerializedName("NewForm") var newForm: Boolean = false
) : BaseModel(), Serializable {
    fun isCancel(): Boolean { return this.action == TransferActionType.Cancel }
    /**
     * Broader than isCancel, since Decline also counts.
     */
    fun isDeclineOrCancel(): Boolean { return (this.action == TransferActionType.Decline) || (this.action == TransferActionType.Cancel) }
    companion object { private const val serialVersionUID = 1L }
}
