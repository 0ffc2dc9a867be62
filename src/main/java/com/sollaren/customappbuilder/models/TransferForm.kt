package com.sollaren.customappbuilder.models

import android.content.Context
import com.att.workforcemanager.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.joda.time.DateTime

data class TransferForm(
    @SerializedName("FormHeaderId")
    var formHeaderId: Long = -1,

    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,

    @SerializedName("ModuleVersion")
    var version: String = "",

    @SerializedName("Created")
    var created: DateTime = DateTime.now(),

    @SerializedName(value = "Submissions")
    var submissions: MutableList<TransferSubmission> = mutableListOf(),

    var name: String = "",

    var description: String = "",

    var syncStatus: SyncStatusType = SyncStatusType.New,

    var deleted: Boolean = false,

    var deletedTimestamp: DateTime = DateTime(0L),

    var lastUserName: String = "",

    var lastUserId: Int = -1,

    var lastSubmitted: DateTime = DateTime(0L),

    var lastFormStatusId: Long = -1L,

    var declined: Boolean = false,

    var draftSaved: Boolean = false
) : BaseModel(), Serializable {

    companion object {
        private const val serialVersionUID = 1L

        @JvmStatic
        fun getNextVisibleTransferPointPage(form: Form, formData: FormData, transferForm: TransferForm?): FormPage? {
            val pageNum = getNextVisibleTransferPointPageNumber(form, formData, transferForm)

            return if (pageNum != -1) {
                form.pages[pageNum]
            } else null
        }

        @JvmStatic
        fun getNextVisibleTransferPointPageNumber(form: Form, formData: FormData, transferForm: TransferForm?): Int {
            val pages = form.pages
            // Visible transfer pages already handled by previous submissions are skipped
            var lastTransferPagesVisitedNum = transferForm?.submissions?.size ?: 0
            // A declined form is sent back to a page already passed, so one fewer submission is
            // skipped.
            if (transferForm != null && transferForm.declined) lastTransferPagesVisitedNum--
            for ((i, page) in pages.withIndex()) {
                if (page.isTransferPage) {
                    val pageValue = formData.findPageValue(page.index)
                    if (pageValue == null || !pageValue.isHidden) {
                        // Hidden transfer pages never consume a submission. Example: two
                        // submissions and visible transfer pages at 1, 3 and 5 give 5, or 3 if
                        // declined.
                        if (lastTransferPagesVisitedNum > 0) lastTransferPagesVisitedNum--
                        else return i
                    }
                }
            }
            return -1
        }

        @JvmStatic
        fun getPrevVisibleTransferPointPageNumber(transferPageNumber: Int, form: Form, formData: FormData): Int {
            var transferPageNum = transferPageNumber
            val pages = form.pages
            // -1 means the search starts after the last page.
            if (transferPageNum == -1) transferPageNum = pages.size
            var i = transferPageNum - 1
            while (i >= 0) {
                val page = pages[i]
                if (page.isTransferPage) {
                    val pageValue = formData.findPageValue(page.index)
                    // A page without a stored value counts as visible.
                    if (pageValue == null || !pageValue.isHidden) return i
                }
                i--
            }
            return -1
        }
    }


    fun addSubmissionsToFormData(formData: FormData) {
        for (submission in submissions) formData.fieldValues.addAll(submission.fieldValues)
    }
    val declineNotes:String
        get() = if (submissions != null) submissions.firstOrNull()?.declineNotes?:"" else ""


    val isFirstUser:Boolean
    get() = submissions.size <= 1 && declined

    fun getDeclineToUserName():String{
        if (submissions.size > 0) {
            // Searches from the end of the list and returns the first submitter that did not
            // decline; returns "" when every submission declined.
            for (i in submissions.indices.reversed()){
                val submission = submissions[i]
                if (!submission.declined)
                    return submission.submittedByUser.name
            }
        }
        return ""
    }

    fun getLastReceivedTransferPageNumber(pages: List<FormPage>): Int {
        if (submissions.size > 0) {
            // Hidden transfer pages are counted too. Example: two submissions and transfer pages
            // at 2 and 5 give 4, the page before the second one. Gives -1 when there are fewer
            // transfer pages than submissions.
            var index = submissions.size
            for ((i, page) in pages.withIndex()) {
                if (page.isTransferPage) {
                    index--
                    if (index == 0) return i - 1
                }
            }
        }
        return -1
    }

    fun getSubmissionForPage(pageNum: Int, transferPageNum: Int, pages: List<FormPage>): TransferSubmission? {
        var j = 0
        for ((i, page) in pages.withIndex()) {
            if (page.isTransferPage) {
                // j counts the transfer pages at or before transferPageNum, so the first transfer
                // page after it maps to submissions[j].
                if (transferPageNum<i) {
                    return submissions[j]
                }
                j++
            }

        }
        return null
    }

    fun getTransferStatusLabel(context: Context): String {
        return if (declined)
            context.getString(R.string.declined_by, lastUserName)
        else
            context.getString(R.string.transferred_from, lastUserName)
    }


    fun removeSectionFieldsFromSubmissions() {
        for (submission in submissions){
            // Changes each submission's field list in place.
            submission.fieldValues.retainAll { !it.isSectionField }
        }

    }
}
