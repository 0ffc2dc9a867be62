/*
 * Builds a localized action label and a decline-or-cancel flag from a form's transfer record. The
 * static create reads formData.transfer and picks a string resource by its action type. Only a
 * Decline consults the optional form, to find who the transfer goes back to.
 */
package com.sollaren.customappbuilder.models

import android.content.Context
import com.att.workforcemanager.R

data class TransferExtraInfo(
    var actionLabel: String = "",
    var declineOrCancel: Boolean = false
): BaseModel() {
    companion object {
        @JvmStatic
        fun create(context: Context, form: TransferForm?, formData: FormData): TransferExtraInfo {
            val transfer = formData.transfer
            // Used as an expression with no else branch, so every TransferActionType value must be
            // handled here or the code will not compile.
            val actionLabel = when (transfer.action) {
                TransferActionType.Transfer -> {
                    context.resources.getString(R.string.transferred_to, transfer.toUserName)
                }
                TransferActionType.Decline -> {
                    // A null form, or a null name from it, gives an empty recipient name in the
                    // label instead of failing.
                    val toUser = form?.getDeclineToUserName() ?: ""
                    context.resources.getString(R.string.declined_back_to, toUser)
                }
                TransferActionType.Cancel -> {
                    context.resources.getString(R.string.cancelled)
                }
                TransferActionType.Submit -> {
                    context.resources.getString(R.string.transferred)
                }
                TransferActionType.Complete -> {
                    context.resources.getString(R.string.completed)
                }
            }

            val declineOrCancel = transfer.isDeclineOrCancel()

            return TransferExtraInfo(actionLabel, declineOrCancel)
        }
    }
}
