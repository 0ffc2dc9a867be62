package com.sollaren.customappbuilder.transport

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.TransferBinariesUrlResponse
import com.sollaren.customappbuilder.utilities.Utilities
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Handles binary download requests
 */
class CabApiBinaryDownloader(
  val context: Context,
  val tag: String,
  val formHeaderId: Long,
  val formCreatedUtc: DateTime,
  val listener: Listener
) {

  constructor(context: Context, tag: String, formHeaderId: Long, formCreatedUtc: CustomDateTime, listener: Listener) :
    this(context, tag, formHeaderId, DateTime(formCreatedUtc.millis, DateTimeZone.UTC), listener)

  var requestInProgress: Boolean = false
  var batchRequestInProgress: Boolean = false

  private var binaryTag: BinaryTag? = null
  private var binaryTags: MutableList<BinaryTag>? = null

  /**
   * Set for attachment requests: an attachment is not stored in the app. Its download URL goes to
   * the listener (one attachment, opened outside the app) or to the system's download manager
   * (a batch, saved to Downloads).
   */
  private var attachmentRequest: Boolean = false

  /**
   * Interface definition for listening for request events
   */
  interface Listener {

    /**
     * Called when a binary was downloaded
     *
     * @param binaryTag             Tag
     * @param batchRequestInProgress Flag indicating whether this callback was called as a result of a binary batch download
     */
    fun onBinaryDownloadComplete(
      binaryTag: BinaryTag,
      batchRequestInProgress: Boolean
    )

    /**
     * Called when an error occurred during binary download
     *
     * @param binaryTag             Tag
     * @param error                 Error
     * @param batchRequestInProgress Flag indicating whether this callback was called as a result of a binary batch download
     */
    fun onBinaryDownloadError(
      binaryTag: BinaryTag,
      error: TransportError,
      batchRequestInProgress: Boolean
    ) = onBinaryDownloadError(listOf(binaryTag), error, batchRequestInProgress)

    /**
     * Called when an error occurred during binary download, with the tags that failed
     */
    fun onBinaryDownloadError(
      binaryTags: List<BinaryTag>?,
      error: TransportError,
      batchRequestInProgress: Boolean
    ) {
    }

    /**
     * Called when binary batch download has completed. All requested binaries
     * have been downloaded. Listeners implement this or onBinaryBatchDownloadComplete.
     */
    fun onBinaryBatchDownnloadComplete() = onBinaryBatchDownloadComplete()

    fun onBinaryBatchDownloadComplete() {
    }

    /**
     * Called with the download URL of an attachment that is opened outside the app
     */
    fun onExternalBinaryDownloadNeeded(url: String) {
    }
  }

  /**
   * Request listeners for binary operations
   */
  private val binaryRequestListener = object : RequestListener {

    override fun onRequestProgress(message: String) {
    }

    override fun onRequestSuccess(responseInfo: Any) {
      if (responseInfo is TransferBinariesUrlResponse && attachmentRequest) {
        Log.debug("onRequestSuccess(): Received attachment URL response")
        val url = responseInfo.firstOrNull()?.originalUrl
        if (url.isNullOrEmpty()) {
          this.onRequestError(TransportError(context, RuntimeException("No binary URL received")))
        } else if (batchRequestInProgress) {
          enqueueDownload(url, binaryTag!!)
          binaryDone()
        } else {
          requestInProgress = false
          attachmentRequest = false
          listener.onExternalBinaryDownloadNeeded(url)
        }
      } else if (responseInfo is TransferBinariesUrlResponse) {
        Log.debug("onRequestSuccess(): Received URL response")
        if (requestBinaryData(responseInfo) == false) {
          this.onRequestError(
            TransportError(
              context,
              RuntimeException("No binary URL received")
            )
          )
        }
      } else {
        // The URL and the binary download share this listener, so any response other than a URL
        // list is taken as the raw file bytes.
        val data = responseInfo as ByteArray
        Log.debug("onRequestSuccess(): Received binary data, size={}", data.size)
        // binaryTag is set in requestBinary before any request goes out, so it is non-null here.
        // Even if the path is unknown and nothing is saved, the listener still reports completion.
        saveBinaryData(data, binaryTag!!)
        binaryDone()
      }
    }

    private fun binaryDone() {
      listener.onBinaryDownloadComplete(binaryTag!!, batchRequestInProgress)
      // Cleared before the next batch item is requested; otherwise requestBinary would see a
      // request in progress and skip it.
      requestInProgress = false
      if (batchRequestInProgress == true) {
        if (requestNextBinaryBatchDownload() == false) {
          Log.debug("onRequestSuccess(): Binary batch download complete")
          attachmentRequest = false
          listener.onBinaryBatchDownnloadComplete()
          batchRequestInProgress = false
        }
      }
    }

    // One failure ends the whole batch: remaining tags are left unrequested and no batch-complete
    // callback is sent.
    override fun onRequestError(error: TransportError) {
      Log.error("onRequestError(): error={}", error.toString())
      listener.onBinaryDownloadError(binaryTag!!, error, batchRequestInProgress)
      requestInProgress = false
      batchRequestInProgress = false
      attachmentRequest = false
    }
  }

  // ********************************************************************************************
  //region
  /**
   * Returns the local path of the binary, or an empty string for an unknown binary type
   */
  private fun getBinaryPath(tag: BinaryTag): String {
    // Type 0 maps to the image path and type 1 to the audio path; any other type gets an empty
    // path.
    val path = when (tag.ffbd.binaryDataType) {
      0 -> {
        Utilities.getImagePath(
          context,
          tag.formHeaderId,
          tag.ffbd.id,
          true,
          true
        )
      }
      1 -> {
        Utilities.getAudioPath(
          context,
          tag.formHeaderId,
          tag.ffbd.id,
          true,
          true
        )
      }
      else -> ""
    }

    return path
  }

  /**
   * Sends request to download content
   *
   * @param transferBinariesUrlResponse The URL response
   *
   * @return true if the request was sent, false if the response has no URL
   */
  private fun requestBinaryData(transferBinariesUrlResponse: TransferBinariesUrlResponse): Boolean {

    // Only the first URL in the response is downloaded.
    return if (transferBinariesUrlResponse.size > 0) {
      val dbattachmentUrl = transferBinariesUrlResponse[0]
      Log.debug("requestBinaryData(): transferBinariesUrlResponseItem={}", dbattachmentUrl)
      TransportManager.getInstance().cabApiClient.getFormBinary(
        dbattachmentUrl.originalUrl,
        tag,
        binaryRequestListener
      )
      true
    } else {
      Log.error("requestBinaryData(): transferBinariesUrlResponse has no items")
      false
    }
  }

  /**
   * Hands an attachment's URL to the system's download manager, which saves it to Downloads
   */
  private fun enqueueDownload(url: String, tag: BinaryTag) {
    Log.debug("enqueueDownload(): {}", tag)
    val request = DownloadManager.Request(Uri.parse(url))
      .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tag.ffbd.fileName)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
  }

  /**
   * The tag of an attachment field's binary
   */
  private fun attachmentTag(formFieldData: FormFieldData, binaryModuleType: IDataAccess.BinaryModuleType): BinaryTag {
    val tag = BinaryTag.fromFormFieldData(formFieldData, false, false, formHeaderId.toString())
    tag.binaryModuleType = binaryModuleType
    return tag
  }

  /**
   * Sends download content URL request
   *
   * @param tag                Binary tag
   */
  private fun requestBinaryDataUrl(tag: BinaryTag) {
    Log.debug("requestBinaryDataUrl(): {}", tag)
    TransportManager.getInstance().cabApiClient.getFormBinaryUrl(
      formHeaderId,
      formCreatedUtc,
      tag.ffbd.id,
      tag.ffbd.binaryDataType,
      this.tag,
      binaryRequestListener
    )
    // binary download stuff is in this callback
  }

  /**
   * Sends request to download the next binary in the current batch.
   *
   * @return true if more binaries are pending to download, false otherwise
   */
  private fun requestNextBinaryBatchDownload(): Boolean {
    // Tags whose file already exists are dropped from the head of the list until one needs
    // downloading or the list runs out. Attachments are always sent to Downloads.
    while (true) {
      if (binaryTags!!.isEmpty()) {
        return false
      }

      val tag = binaryTags!!.first()
      val path = getBinaryPath(tag)
      if (attachmentRequest || File(path).exists() == false) {
        // Set before requesting so callbacks for this item report it as part of a batch.
        batchRequestInProgress = true
        requestBinary(tag)
        // Removing after the request is sent is enough because requestBinary keeps its own
        // reference in binaryTag.
        binaryTags!!.removeAt(0)
        return true
      }

      Log.debug("requestNextBinaryBatchDownload(): {} exists - won't download", path)
      binaryTags!!.removeAt(0)
    }
  }

  /**
   * Saves downloaded binary contents to disk
   *
   * @param data The binary data
   * @param tag  The associated binary tag
   */
  private fun saveBinaryData(data: ByteArray, tag: BinaryTag) {
    var path = getBinaryPath(tag)
    if (path.isNotEmpty()) {
      Log.debug("saveBinaryData(): {}, path={}", tag, path)
      val encryptDecrypt = EncryptDecryptFactory.create()
      val outputFileStream = FileOutputStream(path)

      // Encrypt stream for storage
      val encryptedOutputStream = encryptDecrypt.getCipherOutputStream(outputFileStream)
      // Save file on device
      encryptedOutputStream.use { outputStream ->
        ByteArrayInputStream(data).use { input ->
          var read: Int
          // Copies in 1024-byte chunks. Closing the cipher stream in use also closes the file
          // stream.
          val buffer = ByteArray(1024)
          while (input.read(buffer).also { read = it } != -1) {
            outputStream.write(buffer, 0, read)
          }
        }
      }
      // Only images (type 0) get a thumbnail, built from the unencrypted bytes. For example, at
      // 0.12 a 1000-pixel-wide picture yields a 120-pixel thumbnail.
      if (tag.ffbd.binaryDataType == 0) {
        // Create a small thumbnail if this is an image
        val thumbnailScale = if (tag.isPicture) Utilities.IMAGE_THUMBNAIL_SCALE else Utilities.SIGNATURE_THUMBNAIL_SCALE
        Utilities.createAndSaveThumbnail(
          data,
          thumbnailScale,
          File(path),
          encryptDecrypt,
          true
        )
      }
    } else {
      Log.error("saveBinaryData(): Cannot determine binary path, {}", tag)
    }
  }
  //endregion

  // ********************************************************************************************
  //region Public methods
  companion object {
    private val Log = LoggerFactory.getLogger(CabApiBinaryDownloader::class.java)
  }

  /**
   * Cancels the download process
   *
   * This will cancel the in progress request
   */
  fun cancelDownload() {
    Log.debug("cancelDownload(): Cancelling")
    // Cancellation matches requests by the tag string passed to every client call.
    TransportManager.getInstance().cancelRequest(tag)
    requestInProgress = false
    batchRequestInProgress = false
    attachmentRequest = false
    // With both flags cleared, a late success callback will not touch the now-null tag list.
    binaryTags = null
  }

  /**
   * Cancels any download in progress; called when the owner goes away
   */
  fun cleanUp() {
    cancelDownload()
  }

  /**
   * Requests an attachment's download URL, which goes to the listener's
   * [Listener.onExternalBinaryDownloadNeeded]
   *
   * @return true if the request was sent, false if a request is already in progress
   */
  fun requestAttachmentBinary(formFieldData: FormFieldData, binaryModuleType: IDataAccess.BinaryModuleType): Boolean {
    if (requestInProgress || batchRequestInProgress) {
      return false
    }
    attachmentRequest = true
    requestBinary(attachmentTag(formFieldData, binaryModuleType))
    return true
  }

  /**
   * Sends every attachment in [formFieldDataList] to the system's download manager, one URL
   * request at a time
   *
   * @return true if the batch download is in progress, false if there is nothing to download or
   *              a request is already in progress
   */
  fun requestAttachmentBinaryBatchDownload(formFieldDataList: List<FormFieldData>, binaryModuleType: IDataAccess.BinaryModuleType): Boolean {
    if (requestInProgress || batchRequestInProgress) {
      return false
    }
    attachmentRequest = true
    val inProgress = requestBinaryBatchDownload(formFieldDataList.map { attachmentTag(it, binaryModuleType) }.toMutableList())
    attachmentRequest = inProgress
    return inProgress
  }

  /**
   * Sends request to download a binary from AppBuilder
   *
   * @param binaryTag The binary tag to download
   */
  fun requestBinary(binaryTag: BinaryTag) {
    Log.debug("requestBinary(): {}", binaryTag)

    synchronized(this) {
      // The flag is read and set inside the lock so only one caller starts a download; a second
      // call while one is running is dropped, not queued.
      var requestInProgress = this.requestInProgress
      if (requestInProgress == false) {
        this.requestInProgress = true
      } else {
        Log.debug("requestBinary(): Request is already in progress")
      }

      if (requestInProgress == false) {
        // Stored before sending so the response callbacks know which tag they belong to.
        this.binaryTag = binaryTag
        requestBinaryDataUrl(binaryTag)
      }
    }
  }

  /**
   * Sends request(s) to download all binaries in [binaryTags] that have not
   * yet been downloaded to disk.
   *
   * @return true if the batch download is in progress, false if there are no
   *              binaries requiring a download or a request is already in progress
   */
  fun requestBinaryBatchDownload(binaryTags: MutableList<BinaryTag>): Boolean {
    Log.debug("requestBinaryBatchDownload() - starting")
    if (requestInProgress) {
      return false
    }
    // The caller's list is kept and consumed in place: each tag is removed as it is requested or
    // skipped.
    this.binaryTags = binaryTags
    val inProgress = requestNextBinaryBatchDownload()

    if (inProgress == false) {
      Log.debug("requestBinaryBatchDownload() - nothing to download")
    }

    return inProgress
  }
  //endregion
}
