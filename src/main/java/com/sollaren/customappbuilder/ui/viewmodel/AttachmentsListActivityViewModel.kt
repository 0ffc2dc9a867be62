package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.transport.CabApiBinaryDownloader
import com.sollaren.customappbuilder.transport.TransportError
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * ViewModel responsible for preparing and managing the data for an AttachmentsListActivity
 * instance.
 *
 * There are two mechanisms for binary downloads: "external" downloads and "internal" downloads. An
 * external download is done when a binary of a particular type must be downloaded outside of this
 * app. An internal download is done when a binary of a particular type must be downloaded by this
 * app.
 */
class AttachmentsListActivityViewModel(@SuppressLint("StaticFieldLeak") private val context: Context) :
    ViewModel(),
    CabApiBinaryDownloader.Listener {

    companion object {
        private val logger = LoggerFactory.getLogger(AttachmentsListActivityViewModel::class.java)
    }

    /** Status for attachment list view. */
    enum class Status {
        /** The view model is in an idle state and ready for action. */
        IDLE,

        /** A progress dialog should be displayed */
        SHOW_PROGRESS_DIALOG,

        /**
         * A binary download requires external download and viewing of the attachment.
         * The [externalUrl] member variable will contain the URL of the attachment.
         */
        EXTERNAL_BINARY_DOWNLOADED_NEEDED,

        /** A binary download has completed. */
        BINARY_DOWNLOAD_COMPLETE,

        /** A binary batch download has started. */
        BINARY_BATCH_DOWNLOAD_STARTED,

        /** All selected binaries have been downloaded. */
        BINARY_BATCH_DOWNLOAD_COMPLETE,

        /** An error has occurred. */
        ERROR
    }

    // Properties that are set in init() and not changed after that.
    private var downloader: CabApiBinaryDownloader? = null
    private var binaryModuleType: IDataAccess.BinaryModuleType? = null

    // The URL of the requested external attachment.
    var externalUrl = ""
        private set

    /**
     * Default MutableSharedFlow has no replay and no buffer, so a status emitted while nothing is
     * collecting is dropped. Each emit suspends in its own launched coroutine until collectors
     * take it, and the view only sees statuses sent after it starts collecting.
     */
    private val statusFlow: MutableSharedFlow<Status> = MutableSharedFlow()
    val publicStatusFlow: MutableSharedFlow<Status>
        get() = statusFlow

    /** MUST be called before any download methods, e.g. [requestAttachmentBinary]. */
    fun init(
        entityId: Long,
        formCreatedUtc: CustomDateTime,
        binaryModuleType: IDataAccess.BinaryModuleType
    ) {
        logger.debug(
            "init(): entityId={}, formCreatedUtc={}, binaryModuleType={}",
            entityId, formCreatedUtc, binaryModuleType
        )

        // Create the downloader if it hasn't been created already.
        if (downloader == null) {
            val transportConsumerName =
                "com.sollaren.customappbuilder.ui.activity.AttachmentsListActivityViewModel"
            downloader = CabApiBinaryDownloader(
                context, transportConsumerName, entityId, formCreatedUtc, this
            )
            // The module type is set only together with the first downloader. Later init() calls
            // with different arguments keep the first downloader and module type, but still emit
            // IDLE.
            this.binaryModuleType = binaryModuleType
        }

        // Always let the view (observer) know that the init was successful.
        viewModelScope.launch {
            statusFlow.emit(Status.IDLE)
        }
    }

    /** Kick off downloading of a specific attachment. */
    fun requestAttachmentBinary(formFieldData: FormFieldData) {
        logger.debug("requestAttachmentBinary(): formFieldData={}", formFieldData)
        // The result is false, not null, when init() has not been called or the downloader
        // declines the request. In that case nothing is logged to analytics and no progress dialog
        // is requested.
        val binaryDownloadStarted = binaryModuleType?.let { moduleType ->
            downloader?.requestAttachmentBinary(
                formFieldData,
                moduleType
            )
        } == true
        // Log a single attachment download event when binary download has started.
        if (binaryDownloadStarted) {
            Analytics.attachmentDownload("Single")
        }
        if (binaryDownloadStarted) {
            viewModelScope.launch {
                statusFlow.emit(Status.SHOW_PROGRESS_DIALOG)
            }
        }
    }

    /** Kick off downloading of all attachments on the form. */
    fun requestAttachmentBinaryBatchDownload(formFieldDataList: ArrayList<FormFieldData>) {
        logger.debug("requestAttachmentBinaryBatchDownload(): formFieldDataList={}", formFieldDataList)
        // False when init() is missing or the downloader reports nothing to fetch. The view then
        // gets no BINARY_BATCH_DOWNLOAD_STARTED.
        val areBinariesToDownload = binaryModuleType?.let { moduleType ->
            downloader?.requestAttachmentBinaryBatchDownload(
                formFieldDataList,
                moduleType
            )
        } == true
        // Log an all-attachments download event when binary download has started.
        if (areBinariesToDownload) {
            Analytics.attachmentDownload("All")
            viewModelScope.launch {
                statusFlow.emit(Status.BINARY_BATCH_DOWNLOAD_STARTED)
            }
        }
    }

    /** Clean up the downloader, if one has been created. */
    fun cancel() {
        logger.debug("cancel(): Enter")
        downloader?.cleanUp()
    }

    /**
     * Interface methods
     */
    override fun onBinaryDownloadComplete(binaryTag: BinaryTag, batchDownload: Boolean) {
        logger.debug("onBinaryDownloadComplete(): binaryTag={}, batchDownload={}", binaryTag, batchDownload)
        // Only do the following if NOT part of batch download.
        if (!batchDownload) {
            viewModelScope.launch {
                statusFlow.emit(Status.BINARY_DOWNLOAD_COMPLETE)
            }
        }
    }

    override fun onBinaryBatchDownloadComplete() {
        logger.debug("onBinaryBatchDownloadComplete(): Enter")
        viewModelScope.launch {
            statusFlow.emit(Status.BINARY_BATCH_DOWNLOAD_COMPLETE)
        }
    }

    override fun onBinaryDownloadError(
        binaryTags: List<BinaryTag>?,
        transportError: TransportError,
        batchDownload: Boolean
    ) {
        logger.debug(
            "onBinaryDownloadError(): binaryTags={}, transportError={}, batchDownload={}",
            binaryTags, transportError.toErrorString(), batchDownload
        )
        // ERROR is emitted for single and batch failures alike. The failed tags and the error text
        // reach only the log.
        viewModelScope.launch {
            statusFlow.emit(Status.ERROR)
        }
    }

    override fun onExternalBinaryDownloadNeeded(url: String) {
        logger.debug("onExternalBinaryDownloadNeeded(): url={}", url)
        // Set before emitting, so an observer that reads externalUrl on
        // EXTERNAL_BINARY_DOWNLOADED_NEEDED gets this URL.
        externalUrl = url
        viewModelScope.launch {
            statusFlow.emit(Status.EXTERNAL_BINARY_DOWNLOADED_NEEDED)
        }
    }

    /**
     * viewModelScope is cancelled when the ViewModel is cleared. Statuses launched by downloader
     * callbacks after this point are not emitted.
     */
    override fun onCleared() {
        super.onCleared()
        logger.debug("onCleared(): Enter")

        downloader?.cleanUp()
    }
}
