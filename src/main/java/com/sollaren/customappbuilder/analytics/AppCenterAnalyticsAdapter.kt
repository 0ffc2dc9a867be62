/*
 * Turns each analytics callback into a named custom event, with optional string attributes, and
 * hands it to an AppCenterAnalyticsWrapper. Every public method funnels into sendCustomEvent,
 * which always logs the event at debug level and forwards it only when debugBuild is false.
 * Methods that take Map<String, Any> first convert every value to its string form. Both wrapper
 * and debugBuild are public vars read on each call, so a change affects only later events.
 */
package com.sollaren.customappbuilder.analytics

import org.slf4j.LoggerFactory

open class AppCenterAnalyticsAdapter : AnalyticsAdapter {
    /**
     * Destination for every event that is not suppressed; as a public var it can be replaced after
     * construction.
     */
    var wrapper: AppCenterAnalyticsWrapper = AppCenterAnalyticsWrapper()
    /**
     * When true, sendCustomEvent still logs each event but never passes it to the wrapper.
     */
    var debugBuild = false

    /**
     * Copies each key with its value's toString result into a new map; a null input yields an
     * empty map, not null. Example: mapOf("Count" to 3) becomes mapOf("Count" to "3").
     */
    private fun convertAttributeMapToString(attributes: Map<String, Any>?): Map<String, String> {
        val convertedMap = mutableMapOf<String, String>()
        if (attributes != null) {
            for (key in attributes.keys) {
                convertedMap[key] = attributes[key].toString()
            }
        }

        return convertedMap
    }

    private fun encryptionMigrationIssueString(attributes: Map<String, String>) {
        sendCustomEvent("Encryption Migration Issue", attributes)
    }

    private fun encryptionMigrationString(attributes: Map<String, String>) {
        sendCustomEvent("Encryption Migration", attributes)
    }

    /**
     * Logs before the debugBuild check so events stay visible in debug output when sending is
     * suppressed; the default null attributes appear as "null" in that log and reach the wrapper
     * as null.
     */
    private fun sendCustomEvent(eventName: String, attributes: Map<String, String>? = null) {
        Log.debug("$eventName: ${attributes?.toString()}")
        if (!debugBuild) {
            wrapper.logCustom(eventName, attributes)
        }
    }

    private fun zeroSizeBinaryFileIssueString(attributes: Map<String, String>) {
        sendCustomEvent("Zero Size Binary File Issue", attributes)
    }

    /**
     * No-argument callbacks like this one send only the fixed event name, with attributes left
     * null.
     */
    override fun SubmissionHistoryItemView() {
        sendCustomEvent("Submission History Item View")
    }

    override fun SubmissionHistoryListView() {
        sendCustomEvent("Submission History List View")
    }

    /**
     * downloadType says what was downloaded: "Single" or "All" attachments of a form.
     */
    override fun attachmentDownload(downloadType: String) {
        val attributes = mutableMapOf<String, String>()
        // The caller's string is sent verbatim under the key Type.
        attributes["Type"] = downloadType
        sendCustomEvent("Attachment Download", attributes)
    }

    /**
     * Adds a key only for each true flag, so every value sent is "true"; with all flags false the
     * event carries an empty map rather than null.
     */
    override fun customListError(defNotFound: Boolean, columnDefNotFound: Boolean, dataTypeMismatch: Boolean) {
        val attributes = mutableMapOf<String, String>()
        if (defNotFound) {
            attributes["DefNotFound"] = defNotFound.toString()
        }
        if (columnDefNotFound) {
            attributes["ColumnDefNotFound"] = columnDefNotFound.toString()
        }
        if (dataTypeMismatch) {
            attributes["DataTypeMismatch"] = dataTypeMismatch.toString()
        }
        sendCustomEvent("Custom List Error", attributes)
    }

    override fun customListNoValueInList() {
        sendCustomEvent("No Value In List")
    }

    override fun customListSelection(pages: Int, scannerUsed: Boolean, searchUsed: Boolean, searchTextCount: Int) {
        val attributes = mutableMapOf<String, String>()
        // Each value is sent as text, e.g. pages 3 and searchTextCount 5 give Pages=3 and
        // SearchTextCount=5.
        attributes["Pages"] = pages.toString()
        attributes["ScannerUsed"] = scannerUsed.toString()
        attributes["SearchUsed"] = searchUsed.toString()
        attributes["SearchTextCount"] = searchTextCount.toString()
        sendCustomEvent("Custom List Selection", attributes)
    }

    /***
     * Analytic to record when an app migrates its cipher data
     */
    override fun encryptionMigration(attributes: Map<String, Any>?) {
        // Values are stringified first, since the private senders accept only string attributes.
        encryptionMigrationString(convertAttributeMapToString(attributes))
    }

    /***
     * Analytic to record when an app encounters issues migrating data
     */
    override fun encryptionMigrationIssue(attributes: Map<String, Any>?) {
        encryptionMigrationIssueString(convertAttributeMapToString(attributes))
    }

    override fun formDraftOpened() {
        sendCustomEvent("Form Draft Opened")
    }

    override fun formDraftSavedAgain() {
        sendCustomEvent("Form Draft Saved Again")
    }

    override fun formDraftSavedFirst() {
        sendCustomEvent("Form Draft Saved First")
    }

    override fun formExit() {
        sendCustomEvent("Form Exit")
    }

    override fun formOpened() {
        sendCustomEvent("Form Opened")
    }

    override fun formSubmit() {
        sendCustomEvent("Form Submit")
    }

    override fun formTransferred() {
        sendCustomEvent("Form Transferred")
    }

    override fun formTransferredNoUser() {
        sendCustomEvent("Form Transferred No User")
    }

    override fun httpNetworkRetry() {
        sendCustomEvent("HTTP Network Retry")
    }

    override fun httpRetry() {
        sendCustomEvent("HTTP Retry")
    }

    override fun httpWebapiRetry() {
        sendCustomEvent("HTTP WebAPI Retry")
    }

    override fun submissionStatusCheckTimeout() {
        sendCustomEvent("Submission Status Check Timeout")
    }

    override fun transferCancelled() {
        sendCustomEvent("Transfer Cancelled")
    }

    override fun transferCompleted() {
        sendCustomEvent("Transfer Completed")
    }

    override fun transferDeclined() {
        sendCustomEvent("Transfer Declined")
    }

    override fun transferDraftOpened() {
        sendCustomEvent("Transfer Draft Opened")
    }

    override fun transferDraftSavedAgain() {
        sendCustomEvent("Transfer Draft Saved Again")
    }

    override fun transferDraftSavedFirst() {
        sendCustomEvent("Transfer Draft Saved First")
    }

    override fun transferExit() {
        sendCustomEvent("Transfer Exit")
    }

    override fun transferOpened() {
        sendCustomEvent("Transfer Opened")
    }

    override fun transferUsersNoNetwork() {
        sendCustomEvent("Transfer Users No Network")
    }

    override fun webPortal() {
        sendCustomEvent("Web Portal")
    }

    /**
     * Same path as the encryption events: null becomes an empty map and each value its toString
     * form.
     */
    override fun zeroSizeBinaryFileIssue(attributes: Map<String, Any>?) {
        zeroSizeBinaryFileIssueString(convertAttributeMapToString(attributes))
    }

    companion object {

        private val Log = LoggerFactory.getLogger(AppCenterAnalyticsAdapter::class.java)
    }
}
