/*
 * Wraps the card-reader SDK's callback API for Bluetooth readers: finding readers, connecting with
 * retries, disconnecting, listing locations and installing reader software updates, and passes
 * reader events on to an optional ReaderListener. Each SDK call that must be awaited is turned
 * into a suspend function with suspendCoroutine, and a small private callback class resumes the
 * continuation. The one piece of shared mutable state is activeCancelable, the handle of the
 * current discovery or update install. cancelReaderOperation cancels it, and completion callbacks
 * clear it only when it still refers to their own operation. discoverReaders first cancels any
 * active operation and disconnects the current reader.
 */
package com.sollaren.customappbuilder.stripe

import android.bluetooth.BluetoothAdapter
import com.sollaren.customappbuilder.ui.viewmodel.ReaderListener
import com.att.workforcemanager.R
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.LocationListCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryMethod
import com.stripe.stripeterminal.external.models.ListLocationsParameters
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import org.slf4j.LoggerFactory

class ReaderManager : BluetoothReaderListener, TerminalListener {

    /**
     * Set by discoverReaders and onStartInstallingUpdate. Cleared by cancelReaderOperation, by
     * DiscoveryFinishCallback when the handle still matches, and by onFinishInstallingUpdate.
     */
    private var activeCancelable: Cancelable? = null

    /**
     * When null, events are only logged and not forwarded.
     */
    private var listener: ReaderListener? = null

    /**
     * Only logs the outcome of a cancel request, so the caller of cancelReaderOperation never
     * learns whether cancellation succeeded.
     */
    class CancelCallback : Callback {

        override fun onFailure(e: TerminalException) {
            logger.warn("cancelReaderOperation(): {}", e.errorMessage)
        }

        override fun onSuccess() {
            logger.debug("cancelReaderOperation(): Cancelled reader operation")
        }
    }

    /**
     * Clears activeCancelable whatever the outcome of the cancel, so a second call never retries
     * the same handle. Calling it with no active operation does nothing but log.
     */
    fun cancelReaderOperation() {
        logger.debug("cancelReaderOperation(): Enter")
        val cancelable = activeCancelable
        if (cancelable != null) {
            // A handle that has already completed is not cancelled again; it is only dropped.
            if (!cancelable.isCompleted) {
                cancelable.cancel(CancelCallback())
            } else {
                logger.debug("cancelReaderOperation(): Already completed")
            }
        }
        activeCancelable = null
    }

    /**
     * Resumes the connect loop with three outcomes: true means connected, false means try again,
     * and an exception means stop. The attempt counter is shared with connectReader's loop by
     * reference, so the callback sees the current attempt number.
     */
    private class ConnectCallback(
        private val cont: Continuation<Boolean>,
        private val attempt: Ref.IntRef
    ) : ReaderCallback {
        override fun onFailure(e: TerminalException) {
            logger.error("connectReader(): ", e)
            // On attempts 1 and 2, a failure resumes false and the loop retries. A failure on
            // attempt 3 throws, so there are at most three tries. A battery-low update failure
            // throws at once, on any attempt.
            if (attempt.element < 3 && e.errorCode != TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW) {
                // Retry on failure
                cont.resume(false)
            } else {
                cont.resumeWithException(e)
            }
        }

        override fun onSuccess(reader: Reader) {
            logger.debug("connectReader(): Connected to ${reader.serialNumber}")
            cont.resume(true)
        }
    }

    /**
     * Uses the reader's own location ID first and the passed locationId only as a fallback. It
     * returns normally once connected and otherwise throws either MissingLocationException or the
     * last TerminalException.
     */
    suspend fun connectReader(reader: Reader, locationId: String?) {
        logger.debug("connectReader(): Enter, reader=${reader.serialNumber}")

        // Determine location
        val readerLocationId = reader.location?.id ?: locationId
        if (readerLocationId == null) {
            logger.error("connectReader(): Missing reader location")
            throw MissingLocationException("Reader location or ID are null")
        }

        logger.debug("connectReader(): locationId=$readerLocationId")

        // A Ref.IntRef holds the count so the loop and each ConnectCallback share one mutable
        // value.
        val attempt = Ref.IntRef()
        attempt.element = 1
        while (true) {
            logger.debug("connectReader(): attempt=${attempt.element}")
            val config = ConnectionConfiguration.BluetoothConnectionConfiguration(readerLocationId)

            // The simulator configuration is reset before every attempt, asking for a random
            // simulated reader update.
            Terminal.getInstance().setSimulatorConfiguration(SimulatorConfiguration(SimulateReaderUpdate.RANDOM))

            // Connect to reader
            val res = suspendCoroutine<Boolean> { cont ->
                Terminal.getInstance().connectBluetoothReader(
                    reader,
                    config,
                    this,
                    ConnectCallback(cont, attempt)
                )
            }
            // The counter is raised after every attempt, including a successful one, so the next
            // ConnectCallback judges its failure against the new number.
            ++attempt.element
            if (res) {
                // Success
                return
            }
        }
    }

    /**
     * A failure resumes false and does not throw, so disconnect errors never reach the caller.
     */
    private class DisconnectCallback(private val cont: Continuation<Boolean>) : Callback {
        override fun onFailure(e: TerminalException) {
            logger.error("disconnectReader(): ", e)
            cont.resume(false)
        }

        override fun onSuccess() {
            logger.debug("disconnectReader(): Disconnected from reader")
            cont.resume(true)
        }
    }

    /**
     * Does nothing when no reader is connected. The Boolean result is discarded, so the function
     * returns normally even if the disconnect failed.
     */
    suspend fun disconnectReader() {
        val currReader = Terminal.getInstance().connectedReader
        if (currReader != null) {
            logger.debug("disconnectReader(): Enter, reader=${currReader.serialNumber}")
            suspendCoroutine<Boolean> { cont ->
                Terminal.getInstance().disconnectReader(DisconnectCallback(cont))
            }
        } else {
            logger.debug("disconnectReader(): Not connected to a reader")
        }
    }

    /**
     * Only logs the outcome, because disconnectReaderAsync has no caller waiting for it.
     */
    private class DisconnectAsyncCallback : Callback {
        override fun onFailure(e: TerminalException) {
            logger.error("disconnectReaderAsync(): ", e)
        }

        override fun onSuccess() {
            logger.debug("disconnectReaderAsync(): Disconnected from reader")
        }
    }

    /**
     * Fire-and-forget version of disconnectReader: it returns before the disconnect completes, and
     * any failure is only logged.
     */
    fun disconnectReaderAsync() {
        val currReader = Terminal.getInstance().connectedReader
        if (currReader != null) {
            logger.debug("disconnectReaderAsync(): Enter, reader=${currReader.serialNumber}")
            Terminal.getInstance().disconnectReader(DisconnectAsyncCallback())
        } else {
            logger.debug("disconnectReaderAsync(): Not connected to a reader")
        }
    }

    /**
     * Can be called many times during one discovery, and each call hands the caller the full
     * current list of readers.
     */
    private class DiscoveryCallback(
        private val discoverCallback: (List<Reader>) -> Unit
    ) : DiscoveryListener {
        override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
            logger.debug("discoverReaders(): Discovered ${readers.size} readers")
            discoverCallback.invoke(readers)
        }
    }

    /**
     * The cancelable field is filled in by discoverReaders after the discovery starts. The
     * identity checks below clear activeCancelable only if no newer operation has replaced it.
     */
    private class DiscoveryFinishCallback(
        private val manager: ReaderManager,
        private val failureCallback: (Exception) -> Unit
    ) : Callback {
        var cancelable: Cancelable? = null

        override fun onFailure(e: TerminalException) {
            if (manager.activeCancelable === cancelable) manager.activeCancelable = null
            // A cancellation, such as one from cancelReaderOperation, is only logged as a warning
            // and is not reported to failureCallback.
            if (e.errorCode != TerminalException.TerminalErrorCode.CANCELED) {
                logger.error("discoverReaders(): ", e)
                failureCallback.invoke(e)
            } else {
                logger.warn("discoverReaders(): Reader discovery cancelled")
            }
        }

        override fun onSuccess() {
            logger.debug("discoverReaders(): Finished discovering readers")
            if (manager.activeCancelable === cancelable) manager.activeCancelable = null
        }
    }

    /**
     * Returns as soon as discovery has started, not when it ends. Readers arrive through
     * discoverCallback and errors through failureCallback. It suspends only while disconnecting
     * the current reader.
     */
    suspend fun discoverReaders(
        timeoutSec: Int,
        useSimulator: Boolean,
        discoverCallback: (List<Reader>) -> Unit,
        failureCallback: (Exception) -> Unit
    ) {
        cancelReaderOperation()
        disconnectReader()
        logger.debug("discoverReaders(): Enter, useSimulator=$useSimulator")
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        // A missing or disabled Bluetooth adapter is reported through failureCallback rather than
        // thrown, and discovery is not started.
        if (btAdapter == null || !btAdapter.isEnabled) {
            logger.error("discoverReaders(): Bluetooth is disabled")
            failureCallback.invoke(BlueoothDisabledException("Bluetooth is disabled"))
            return
        }
        val config = DiscoveryConfiguration(
            timeoutSec,
            DiscoveryMethod.BLUETOOTH_SCAN,
            useSimulator
        )

        val finishCallback = DiscoveryFinishCallback(this, failureCallback)
        activeCancelable = Terminal.getInstance().discoverReaders(
            config,
            DiscoveryCallback(discoverCallback),
            finishCallback
        )
        // Links the finish callback to the handle it belongs to, so it can tell its own discovery
        // apart from a later one.
        finishCallback.cancelable = activeCancelable
    }


    private class LocationsCallback(
        private val cont: Continuation<List<Location>>
    ) : LocationListCallback {
        override fun onFailure(e: TerminalException) {
            logger.warn("getLocations(): {}", e.errorMessage)
            cont.resumeWithException(e)
        }

        /**
         * Delivers only this page, which holds at most the 100 locations requested in
         * getLocations.
         */
        override fun onSuccess(locations: List<Location>, hasMore: Boolean) {
            cont.resume(locations)
        }
    }

    /**
     * Suspends until the locations arrive and throws the TerminalException if listing fails.
     */
    suspend fun getLocations(): List<Location> {
        logger.debug("getLocations(): Enter")
        return suspendCoroutine { cont ->
            val builder = ListLocationsParameters.Builder()
            builder.setLimit(100)
            val params = builder.build()
            Terminal.getInstance().listLocations(params, LocationsCallback(cont))
        }
    }

    /**
     * Returns immediately. Progress and completion come back through onStartInstallingUpdate,
     * onReportReaderSoftwareUpdateProgress and onFinishInstallingUpdate below.
     */
    fun startUpdate() {
        logger.debug("startUpdate(): Enter")
        Terminal.getInstance().installAvailableUpdate()
    }

    /**
     * Clears activeCancelable on both success and failure. The listener receives only the
     * exception, which is null on success.
     */
    override fun onFinishInstallingUpdate(update: ReaderSoftwareUpdate?, e: TerminalException?) {
        if (e != null) {
            logger.error("onFinishInstallingUpdate(): ", e)
        } else {
            logger.debug("onFinishInstallingUpdate(): update=$update")
        }
        activeCancelable = null
        listener?.onFinishInstallingUpdate(e)
    }

    override fun onReportAvailableUpdate(update: ReaderSoftwareUpdate) {
        logger.debug("onReportAvailableUpdate(): update=$update")
        // The listener receives only the text description of the time estimate.
        listener?.onReportAvailableUpdate(update.timeEstimate.description)
    }

    override fun onReportLowBatteryWarning() {
        logger.warn("onReportLowBatteryWarning(): Enter")
        listener?.onReportLowBatteryWarning()
    }

    override fun onReportReaderEvent(event: ReaderEvent) {
        logger.debug("onReportReaderEvent(): event=$event")
        listener?.onReportReaderEvent(event.name)
    }

    override fun onReportReaderSoftwareUpdateProgress(progress: Float) {
        logger.debug("onReportReaderSoftwareUpdateProgress(): progress=$progress")
        listener?.onReportReaderSoftwareUpdateProgress(progress)
    }

    override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) {
        logger.debug("onRequestReaderDisplayMessage(): message=$message")
        listener?.onRequestReaderDisplayMessage(getDisplayMessageResId(message))
    }

    override fun onRequestReaderInput(options: ReaderInputOptions) {
        logger.debug("onRequestReaderInput(): options=$options")
        listener?.onRequestReaderInput(options.toString())
    }

    /**
     * Stores the install's cancelable so cancelReaderOperation can stop the update. The update
     * counts as required once its requiredAt time has passed; for example, a requiredAt of one
     * hour ago gives required = true.
     */
    override fun onStartInstallingUpdate(update: ReaderSoftwareUpdate, cancelable: Cancelable?) {
        logger.debug("onStartInstallingUpdate(): update=$update")
        activeCancelable = cancelable
        val required = update.requiredAt.before(Date())
        listener?.onStartInstallingUpdate(update.timeEstimate.description, required)
    }

    override fun onUnexpectedReaderDisconnect(reader: Reader) {
        logger.error("onUnexpectedReaderDisconnect(): reader=$reader")
        listener?.onUnexpectedReaderDisconnect(reader.serialNumber)
    }

    /**
     * Maps each supported reader prompt to a string resource. Any value not listed falls back to
     * the unknown-message string.
     */
    private fun getDisplayMessageResId(message: ReaderDisplayMessage) = when (message) {
        ReaderDisplayMessage.CHECK_MOBILE_DEVICE -> R.string.check_mobile_device
        ReaderDisplayMessage.RETRY_CARD -> R.string.retry_card
        ReaderDisplayMessage.INSERT_CARD -> R.string.insert_card
        ReaderDisplayMessage.INSERT_OR_SWIPE_CARD -> R.string.insert_or_swipe_card
        ReaderDisplayMessage.SWIPE_CARD -> R.string.swipe_card
        ReaderDisplayMessage.REMOVE_CARD -> R.string.remove_card
        ReaderDisplayMessage.MULTIPLE_CONTACTLESS_CARDS_DETECTED -> R.string.multipe_contactless_cards
        ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD -> R.string.try_another_read_method
        ReaderDisplayMessage.TRY_ANOTHER_CARD -> R.string.try_another_card
        else -> R.string.unknown_reader_display_message
    }

    /**
     * The battery level is null when no reader is connected, and that null is passed on to
     * BatteryState.
     */
    fun getBatteryStatus(): BatteryState {
        return BatteryState(Terminal.getInstance().connectedReader?.batteryLevel)
    }


    /**
     * Passing null detaches the current listener, so later events are only logged.
     */
    fun setListener(listener: ReaderListener?) {
        this.listener = listener
    }

    /**
     * One logger is shared by the manager and all of its nested callback classes.
     */
    companion object {
        private val logger = LoggerFactory.getLogger(ReaderManager::class.java)
    }
}
