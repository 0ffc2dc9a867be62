package com.sollaren.customappbuilder.analytics

/***
 * Analytics Adapter interface
 *
 * This interface allows for custom implementations of analytics systems using the adapter pattern.
 *
 */

interface AnalyticsAdapter {
    fun SubmissionHistoryItemView()

    fun SubmissionHistoryListView()

    fun attachmentDownload(downloadType: String)

    /**
     * Defaults are false so callers pass only the condition that failed; several may be true at
     * once.
     */
    fun customListError(defNotFound: Boolean = false, columnDefNotFound: Boolean = false, dataTypeMismatch: Boolean = false)

    fun customListNoValueInList()

    fun customListSelection(pages: Int, scannerUsed: Boolean, searchUsed: Boolean, searchTextCount: Int)

    /***
     * Analytic to record when an app migrates its cipher data
     */
    fun encryptionMigration(attributes: Map<String, Any>? = null)

    /***
     * Analytic to record when an app encounters issues migrating data
     */
    fun encryptionMigrationIssue(attributes: Map<String, Any>? = null)

    fun formDraftOpened()

    fun formDraftSavedAgain()

    fun formDraftSavedFirst()

    fun formExit()

    fun formOpened()

    fun formSubmit()

    fun formTransferred()

    fun formTransferredNoUser()

    fun httpNetworkRetry()

    fun httpRetry()

    fun httpWebapiRetry()

    fun submissionStatusCheckTimeout()

    fun transferCancelled()

    fun transferCompleted()

    fun transferDeclined()

    fun transferDraftOpened()

    fun transferDraftSavedAgain()

    fun transferDraftSavedFirst()

    fun transferExit()

    fun transferOpened()

    fun transferUsersNoNetwork()

    fun webPortal()

    /**
     * Attributes are optional; pass null when only the event itself matters.
     */
    fun zeroSizeBinaryFileIssue(attributes: Map<String, Any>? = null)
}
