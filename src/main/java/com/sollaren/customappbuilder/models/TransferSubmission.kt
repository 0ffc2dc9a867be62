/*
 * Models one submitted transfer read from JSON, with its submitter, decline state, pages and field
 * values. getFormData copies the field values into a fresh FormData, and getTransferStatusLabel
 * builds a localized status line from the decline flag.
 */
package com.sollaren.customappbuilder.models

import android.content.Context

import com.att.workforcemanager.R
import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

data class TransferSubmission (
    @SerializedName("FormStatusId")
    var formStatusId: Long = -1L,

    @SerializedName("SubmittedByUser")
    var submittedByUser: TransferUser = TransferUser(),

    @SerializedName("Submitted")
    var submitted: DateTime = DateTime.now(),

    @SerializedName("Declined")
    var declined: Boolean = false,

    @SerializedName("DeclinedByUser")
    var declinedByUser: TransferUser = TransferUser(),

    @SerializedName("DeclineNotes")
    var declineNotes: String = "",

    @SerializedName("Pages")
    var pages: MutableList<Int> = mutableListOf(),

    @SerializedName("FieldsValues")
    var fieldValues: MutableList<FormFieldData> = mutableListOf()
) : BaseModel() {

    fun getFormData(): FormData {
        val formData = FormData()
        // The new list holds the same FormFieldData objects, so adding to or removing from it
        // leaves this submission's list unchanged.
        formData.fieldValues.addAll(fieldValues)

        return formData
    }

    fun getTransferStatusLabel(context: Context): String {
        // Uses the decliner's name when declined and the submitter's otherwise, as the string's
        // format argument.
        return if (declined)
            context.getString(R.string.declined_by, declinedByUser.name)
        else
            context.getString(R.string.transferred_from, submittedByUser.name)
    }
}
