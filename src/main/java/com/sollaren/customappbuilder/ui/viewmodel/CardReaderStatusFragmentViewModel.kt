/*
 * Connects to a card reader, runs reader software updates and takes card-present payments through
 * StripeManager and its reader manager, and publishes the results to the screen through LiveData
 * for status, message, error text, update progress and battery level. On construction it registers
 * itself as the reader manager's listener, starts the terminal and connects to the stored reader
 * serial number if one is saved. Reader events arrive through the ReaderListener overrides, and
 * each one re-enters viewModelScope before touching LiveData, so values are set on the main
 * dispatcher. The flags updateAvailable, paymentFailed and isProcessing carry state between the
 * connect, update and payment flows. onCleared detaches the listener and cancels or disconnects
 * whatever is still running.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.stripe.BlueoothDisabledException
import com.sollaren.customappbuilder.stripe.MissingLocationException
import com.sollaren.customappbuilder.stripe.StripeManager
import com.att.workforcemanager.R
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.io.IOException

/**
 * Context is used only to resolve string resources for the message LiveData. The ReaderListener
 * overrides are how the reader manager reports updates, disconnects and prompts back to this
 * class.
 */
class CardReaderStatusFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager,
    private val dataAccess: IDataAccess
) : ViewModel(), ReaderListener {

    companion object {
        private val logger = LoggerFactory.getLogger(CardReaderStatusFragmentViewModel::class.java)
    }

    /**
     * Set from the return value of startCardPresentPayment; it stays 0 until a payment has
     * succeeded.
     */
    var paymentId: Long = 0
    var updateTimeEstimate = ""
        private set
    /**
     * Set true when an update starts, when payment processing begins and on payment success. It is
     * set false on payment or update failure and when an update finishes.
     */
    var isProcessing = false
    var cardReaderSerialNumber: String? = null
    /**
     * Reset at the start of every connectReader call and set by the update callbacks. While it is
     * true, a successful connect does not post CONNECTED_TO_CARD_READER, so the update status set
     * by onReportAvailableUpdate is not overwritten.
     */
    private var updateAvailable = false
    /**
     * Set when a payment fails so that later reader display prompts do not replace the failure
     * message. Only connectReader clears it, not startPayment.
     */
    private var paymentFailed = false

    enum class Status {
        IDLE,
        CONNECTING_TO_CARD_READER,
        TIMEOUT_CONNECTING_TO_CARD_READER,
        CARD_READER_BLUEOOTH_DISABLED_ERROR,
        CARD_READER_MISSING_LOCATION,
        ERROR_CONNECTING_TO_CARD_READER,
        CARD_READER_UPDATE_AVAILABLE,
        UPDATING_CARD_READER,
        CARD_READER_UPDATE_ERROR,
        CARD_READER_UPDATE_COMPLETE,
        CONNECTED_TO_CARD_READER,
        PROCESSING_PAYMENT,
        PAYMENT_PROCESSING,
        PAYMENT_SUCCESSFUL,
        PAYMENT_FAILED
    }

    private val statusData = MutableLiveData<StatusEvent<Status>>()
    val status: LiveData<StatusEvent<Status>>
        get() = statusData

    private val message = MutableLiveData<String>()
    val messageData: LiveData<String>
        get() = message

    private val errorMessage = MutableLiveData<String>()
    val errorMessageData: LiveData<String>
        get() = errorMessage

    private val progress = MutableLiveData<Double>()
    val progressData: LiveData<Double>
        get() = progress

    private val batteryLevel = MutableLiveData<Int>()
    val batteryLevelData: LiveData<Int>
        get() = batteryLevel

    init {
        // Runs first so that observers start from IDLE with empty message and error text before
        // any connect attempt changes them.
        resetState()
        // The listener is registered before connectReader below, so update and disconnect
        // callbacks raised during that first connect reach this view model.
        stripeManager.readerManager?.setListener(this)
        stripeManager.initTerminal()
        cardReaderSerialNumber = dataAccess.getCardReaderSerialNumber()
        // An auto-connect happens only when a serial number is stored and it is non-empty.
        // Otherwise the status stays IDLE until the screen calls connectReader.
        cardReaderSerialNumber?.let { cardReaderSerialNumber ->
            if (cardReaderSerialNumber.isNotEmpty()) connectReader(cardReaderSerialNumber)
        }
    }

    fun resetState() {
        statusData.value = StatusEvent(Status.IDLE)
        message.value = ""
        errorMessage.value = ""
    }

    private fun refreshBatteryLevel() {
        stripeManager.readerManager?.getBatteryStatus()?.let { batteryState ->
            logger.debug("checkCardReaderBatteryLevel(): Battery state: $batteryState")
            // An invalid battery state leaves the previous level in place. A null reader manager
            // or null battery status does nothing.
            if (batteryState.isValid) batteryLevel.value = batteryState.level
        }
    }

    /**
     * With save = true, the chosen serial number becomes the current one and is persisted, so the
     * next construction auto-connects to it. cardReaderLocationId is passed through unchanged to
     * the reader manager's connect.
     */
    fun connectReader(cardReaderSerialNumber: String, save: Boolean = false, cardReaderLocationId: String? = null) {
        logger.debug("connectReader(): Enter, serialNumber=$cardReaderSerialNumber")
        paymentFailed = false
        // Posted synchronously, before discovery starts, so the UI shows the connecting state at
        // once.
        statusData.value = StatusEvent(Status.CONNECTING_TO_CARD_READER)
        updateAvailable = false
        viewModelScope.launch {
            if (save) {
                this@CardReaderStatusFragmentViewModel.cardReaderSerialNumber = cardReaderSerialNumber
                dataAccess.saveCardReaderSerialNumber(cardReaderSerialNumber)
            }
            // If the reader manager is null, nothing further happens and the status remains
            // CONNECTING_TO_CARD_READER.
            stripeManager.readerManager?.let { manager ->
                val useSimulatedCardReader = dataAccess.getUseSimulatedCardReader()
                // The first lambda receives the discovered readers, and only a reader whose serial
                // number equals the requested one exactly is connected. If no reader matches,
                // nothing is posted and the status stays CONNECTING_TO_CARD_READER. The second
                // lambda receives a discovery error.
                manager.discoverReaders(20, useSimulatedCardReader, { readers ->
                    readers.firstOrNull { it.serialNumber == cardReaderSerialNumber }?.let { reader ->
                        viewModelScope.launch {
                            logger.debug("connectReader(): Discovered reader $cardReaderSerialNumber")
                            try {
                                stripeManager.readerManager!!.connectReader(reader, cardReaderLocationId)
                                refreshBatteryLevel()
                                // If onReportAvailableUpdate fired during the connect,
                                // updateAvailable is true and the CARD_READER_UPDATE_AVAILABLE
                                // status is kept.
                                if (!updateAvailable) {
                                    statusData.value = StatusEvent(Status.CONNECTED_TO_CARD_READER)
                                }
                            } catch (e: TerminalException) {
                                // For this error code the status is left unchanged. The battery
                                // LiveData gets -1 instead of a real level, and the low-battery
                                // text is shown.
                                if (e.errorCode == TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW) {
                                        batteryLevel.value = -1 // Use -1 as flag for low battery
                                        message.value = context.getString(R.string.card_reader_battery_level_low2)
                                    } else {
                                    statusData.value = StatusEvent(Status.ERROR_CONNECTING_TO_CARD_READER)
                                    message.value = context.getString(R.string.error_card_reader_connect)
                                }
                            } catch (e: MissingLocationException) {
                                // Only the status changes here; the message keeps its previous
                                // text.
                                statusData.value = StatusEvent(Status.CARD_READER_MISSING_LOCATION)
                            }
                        }
                    }
                }, { e ->
                    viewModelScope.launch {
                        // A scan timeout and disabled Bluetooth each get their own status and
                        // text. Any other error falls back to the generic connect error.
                        if (e is TerminalException && e.errorCode == TerminalException.TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT) {
                            statusData.value = StatusEvent(Status.TIMEOUT_CONNECTING_TO_CARD_READER)
                            message.value = context.getString(R.string.timeout_connecting_to_card_reader)
                        } else if (e is BlueoothDisabledException) {
                            statusData.value = StatusEvent(Status.CARD_READER_BLUEOOTH_DISABLED_ERROR)
                            message.value = context.getString(R.string.card_reader_blueooth_disabled)
                        } else {
                            statusData.value = StatusEvent(Status.ERROR_CONNECTING_TO_CARD_READER)
                            message.value = context.getString(R.string.error_card_reader_connect)
                        }
                    }
                })
            }
        }
    }

    fun startCardReaderUpdate() {
        logger.debug("startFirmwareUpdate(): Enter")
        viewModelScope.launch {
            try {
                // Set before the call so the screen treats the reader as busy during the update.
                // It is cleared by onFinishInstallingUpdate, or in the catch below if startUpdate
                // throws IllegalStateException.
                isProcessing = true
                stripeManager.readerManager?.startUpdate()
            } catch (e: IllegalStateException) {
                logger.error("startFirmwareUpdate(): ", e)
                statusData.value = StatusEvent(Status.CARD_READER_UPDATE_ERROR)
                isProcessing = false
            }
        }
    }

    /**
     * The previously saved PaymentIntentInfo is passed in, and new info from the first callback is
     * saved. Only the success path clears it, so after a failure the saved info is still passed to
     * the next attempt.
     */
    fun startPayment(amount: Int, currencyCode: String, entityType: Int, entityId: Long, receiptEmail: String?) {
        logger.debug("startPayment(): Enter")
        statusData.value = StatusEvent(Status.PROCESSING_PAYMENT)
        message.value = context.getString(R.string.processing_payment)
        viewModelScope.launch {
            try {
                paymentId = stripeManager.startCardPresentPayment(amount, currencyCode, entityType, entityId, receiptEmail, dataAccess.getPaymentIntentInfo(), { paymentIntentInfo ->
                    // Save PaymentIntentInfo
                    dataAccess.savePaymentIntentInfo(paymentIntentInfo)
                }, {
                    logger.debug("startPayment(): Payment processing")
                    // This runs from the second callback, while startCardPresentPayment is still
                    // running.
                    statusData.value = StatusEvent(Status.PAYMENT_PROCESSING)
                    isProcessing = true
                })

                logger.debug("startPayment(): Payment successful")
                dataAccess.savePaymentIntentInfo(null) // Clear the PaymentIntentInfo
                statusData.value = StatusEvent(Status.PAYMENT_SUCCESSFUL)
                message.value = context.getString(R.string.payment_successful)
                // isProcessing stays true after success; only the failure branches set it back to
                // false.
                isProcessing = true
            } catch (e: IOException) {
                logger.error("startPayment(): ", e)
                paymentFailed = true
                statusData.value = StatusEvent(Status.PAYMENT_FAILED)
                message.value = context.getString(R.string.payment_failed1)
                errorMessage.value = e.message
                isProcessing = false
            } catch (e: TerminalException) {
                paymentFailed = true
                val errorMessage = stripeManager.toErrorMessage(e)
                logger.error("startPayment(): $errorMessage")
                statusData.value = StatusEvent(Status.PAYMENT_FAILED)
                message.value = context.getString(R.string.payment_failed1)
                this@CardReaderStatusFragmentViewModel.errorMessage.value = errorMessage
                isProcessing = false
            }
        }
    }

    /**
     * ReaderListener implementation
     */
    override fun onStartInstallingUpdate(updateTimeEstimate: String, mandatory: Boolean) {
        logger.debug("onStartInstallingUpdate(): updateTimeEstimate=$updateTimeEstimate, mandatory=$mandatory")
        // The estimate is stored synchronously, so a reader of updateTimeEstimate sees the new
        // value before the coroutine below posts UPDATING_CARD_READER.
        this.updateTimeEstimate = updateTimeEstimate
        viewModelScope.launch {
            statusData.value = StatusEvent(Status.UPDATING_CARD_READER)
        }
    }

    override fun onUnexpectedReaderDisconnect(serialNumber: String?) {
        logger.debug("onUnexpectedReaderDisconnect(): Enter, serialNumber=$serialNumber")
        viewModelScope.launch {
            // A disconnect reuses the connect error status but shows its own disconnect text.
            statusData.value = StatusEvent(Status.ERROR_CONNECTING_TO_CARD_READER)
            message.value = context.getString(R.string.unexpected_card_reader_disconnect)
        }
    }

    override fun onReportLowBatteryWarning() {
        // The warning is only logged; batteryLevel is not changed.
        logger.debug("onReportLowBatteryWarning(): Enter")
    }

    override fun onReportReaderSoftwareUpdateProgress(progress: Float) {
        logger.debug("onReportReaderSoftwareUpdateProgress(): progress=$progress")
        viewModelScope.launch {
            // The Float is widened to Double and passed on without any range check.
            this@CardReaderStatusFragmentViewModel.progress.value = progress.toDouble()
        }
    }

    override fun onReportAvailableUpdate(updateTimeEstimate: String) {
        logger.debug("onReportAvailableUpdate(): updateTimeEstimate=$updateTimeEstimate")
        // Set synchronously rather than inside the coroutine, so a connect in progress sees it
        // before it decides whether to post CONNECTED_TO_CARD_READER.
        updateAvailable = true
        this.updateTimeEstimate = updateTimeEstimate
        viewModelScope.launch {
            statusData.value = StatusEvent(Status.CARD_READER_UPDATE_AVAILABLE)
        }
    }

    override fun onFinishInstallingUpdate(e: TerminalException?) {
        logger.debug("onFinishInstallingUpdate(): e=$e")
        // This stays true after the install, whether it succeeded or not. A later
        // CONNECTED_TO_CARD_READER status therefore needs a new connectReader call, which resets
        // the flag.
        updateAvailable = true
        updateTimeEstimate = ""
        isProcessing = false
        viewModelScope.launch {
            if (e != null) {
                statusData.value = StatusEvent(Status.CARD_READER_UPDATE_ERROR)
            } else {
                statusData.value = StatusEvent(Status.CARD_READER_UPDATE_COMPLETE)
            }
        }
    }

    override fun onRequestReaderInput(options: String) {
        logger.debug("onRequestReaderInput(): options=$options")
        viewModelScope.launch {
            // The options text is shown as-is, and unlike onRequestReaderDisplayMessage it is
            // shown even after a payment has failed.
            message.value = options
        }
    }

    override fun onReportReaderEvent(message: String) {
        logger.debug("onReportReaderEvent(): msg=$message")
    }

    override fun onRequestReaderDisplayMessage(messageResId: Int) {
        viewModelScope.launch {
            // The resource id from the reader manager is resolved here, inside the coroutine, with
            // the held Context.
            val msg = context.resources.getString(messageResId)
            logger.debug("onRequestReaderDisplayMessage(): message=$msg")
            // After a payment failure, prompts are only logged, so the failure text stays visible
            // until connectReader clears paymentFailed.
            if (!paymentFailed) message.value = msg
            else logger.debug("onRequestReaderDisplayMessage(): Payment failed already - ignoring msg")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The listener is detached first, so the cancellations and the disconnect below do not
        // call back into this cleared view model.
        stripeManager.readerManager?.setListener(null)
        // The payment is cancelled first, then any reader operation, and finally the reader is
        // disconnected without waiting for the disconnect to finish.
        stripeManager.cancelPaymentOperation() // Cancel any running operation...
        stripeManager.readerManager?.cancelReaderOperation() // Cancel any running operation...
        stripeManager.readerManager?.disconnectReaderAsync()
    }

}
