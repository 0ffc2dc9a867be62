// Stand-in for the card-terminal SDK's facade (com.stripe.stripeterminal.Terminal, not served by the
// registry). The card reader is a device and the payment service a billing service: neither is
// rebuilt. This plain stand-in offers the members the app calls and a simulated reader, as the
// SDK's own simulator does: a simulated discovery finds a reader, connecting applies the software
// update the simulator configuration asks for, and collecting reads a simulated card. A Bluetooth
// discovery that is not simulated finds no reader here. The payment service answers unpaid:
// processPayment fails with a decline unless a test installs another paymentAuthorizer.
package com.stripe.stripeterminal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.LocationListCallback
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.Address
import com.stripe.stripeterminal.external.models.ApiError
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.ListLocationsParameters
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.log.LogLevel
import java.util.Date

class Terminal private constructor(
    private val tokenProvider: ConnectionTokenProvider,
    private val terminalListener: TerminalListener
) {
    // Every callback is delivered on the main thread, after the call that started it has returned.
    private val handler = Handler(Looper.getMainLooper())
    private var connectionToken: String? = null
    private var simulatorConfiguration = SimulatorConfiguration(SimulateReaderUpdate.NONE)
    private var readerListener: BluetoothReaderListener? = null
    private var availableUpdate: ReaderSoftwareUpdate? = null
    private var onConnected: () -> Unit = {}

    var connectedReader: Reader? = null
        private set

    /** The locations of the simulated account, and the location each reader was registered to. */
    private val locations = listOf(
        Location("tml_simulated", "Simulated location", Address("1 Main Street", null, "Springfield", "CA", "US"))
    )
    private val readerLocations = mutableMapOf<String, Location>()

    /** A cancelable operation; finish() runs its end only if it was not cancelled first. */
    private class Operation(private val onCancel: () -> Unit) : Cancelable {
        override var isCompleted = false
            private set

        fun finish(end: () -> Unit) {
            if (!isCompleted) {
                isCompleted = true
                end()
            }
        }

        override fun cancel(callback: Callback) {
            if (isCompleted) {
                callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already completed"))
            } else {
                isCompleted = true
                onCancel()
                callback.onSuccess()
            }
        }
    }

    private fun post(action: () -> Unit) {
        handler.post(action)
    }

    /**
     * This instance reuses the first token it fetches for every later call, while the SDK fetches
     * a new token whenever it needs one.
     */
    private fun withConnectionToken(onFailure: (TerminalException) -> Unit, action: () -> Unit) {
        if (connectionToken != null) {
            post(action)
            return
        }
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                connectionToken = token
                post(action)
            }

            override fun onFailure(e: ConnectionTokenException) {
                post { onFailure(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message ?: "No connection token")) }
            }
        })
    }

    fun setSimulatorConfiguration(configuration: SimulatorConfiguration) {
        simulatorConfiguration = configuration
    }

    fun discoverReaders(config: DiscoveryConfiguration, listener: DiscoveryListener, callback: Callback): Cancelable {
        val operation = Operation { post { callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Discovery was canceled")) } }
        if (config.isSimulated) {
            val reader = Reader(SIMULATED_SERIAL_NUMBER, 0.8f).apply { location = readerLocations[SIMULATED_SERIAL_NUMBER] }
            post { if (!operation.isCompleted) listener.onUpdateDiscoveredReaders(listOf(reader)) }
        }
        if (config.timeout > 0) {
            handler.postDelayed({
                operation.finish { callback.onFailure(TerminalException(TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT, "The scan timed out")) }
            }, config.timeout * 1000L)
        }
        // A connection ends the discovery successfully.
        onConnected = { operation.finish { callback.onSuccess() } }
        return operation
    }

    fun connectBluetoothReader(
        reader: Reader,
        config: ConnectionConfiguration.BluetoothConnectionConfiguration,
        listener: BluetoothReaderListener,
        callback: ReaderCallback
    ) {
        // This call does not check for a reader that is already connected and just replaces it,
        // while the SDK fails such a call.
        withConnectionToken(callback::onFailure) {
            // An unknown location id is accepted as a bare location with no name or address, while
            // the payment service refuses to register a reader to such a location.
            val location = locations.firstOrNull { it.id == config.locationId } ?: Location(config.locationId, null, null)
            reader.location = location
            reader.serialNumber?.let { readerLocations[it] = location }
            readerListener = listener
            var update = simulatorConfiguration.update
            if (update == SimulateReaderUpdate.RANDOM) {
                update = listOf(SimulateReaderUpdate.NONE, SimulateReaderUpdate.UPDATE_AVAILABLE, SimulateReaderUpdate.REQUIRED).random()
            }
            val estimate = ReaderSoftwareUpdate.UpdateTimeEstimate.LESS_THAN_ONE_MINUTE
            when (update) {
                SimulateReaderUpdate.REQUIRED -> installUpdate(ReaderSoftwareUpdate(estimate, Date(0))) { e ->
                    if (e == null) connected(reader, callback) else callback.onFailure(e)
                }
                SimulateReaderUpdate.UPDATE_AVAILABLE -> {
                    // reported before the connect callback, as the SDK does
                    availableUpdate = ReaderSoftwareUpdate(estimate, Date(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L))
                    listener.onReportAvailableUpdate(availableUpdate!!)
                    connected(reader, callback)
                }
                else -> connected(reader, callback)
            }
        }
    }

    private fun connected(reader: Reader, callback: ReaderCallback) {
        connectedReader = reader
        onConnected()
        callback.onSuccess(reader)
    }

    /** Installs an update on the connected reader; done gets the error, or null once it is installed. */
    private fun installUpdate(update: ReaderSoftwareUpdate, done: (TerminalException?) -> Unit) {
        val listener = readerListener ?: return
        val operation = Operation {
            post {
                val e = TerminalException(TerminalErrorCode.CANCELED, "The update was canceled")
                listener.onFinishInstallingUpdate(update, e)
                done(e)
            }
        }
        listener.onStartInstallingUpdate(update, operation)
        post {
            if (!operation.isCompleted) listener.onReportReaderSoftwareUpdateProgress(0.5f)
            post {
                operation.finish {
                    listener.onReportReaderSoftwareUpdateProgress(1.0f)
                    listener.onFinishInstallingUpdate(update, null)
                    done(null)
                }
            }
        }
    }

    fun installAvailableUpdate() {
        val update = availableUpdate ?: return
        availableUpdate = null
        installUpdate(update) {}
    }

    fun disconnectReader(callback: Callback) {
        post {
            if (connectedReader == null) {
                callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected"))
            } else {
                connectedReader = null
                availableUpdate = null
                callback.onSuccess()
            }
        }
    }

    fun listLocations(parameters: ListLocationsParameters, callback: LocationListCallback) {
        withConnectionToken(callback::onFailure) {
            // With no limit, every location is returned, while the service's own default page size
            // is 10.
            val limit = parameters.limit ?: locations.size
            callback.onSuccess(locations.take(limit), locations.size > limit)
        }
    }

    /** The client secret names its intent: "pi_..._secret_...". */
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        // The intent is built from the secret alone, with only its id, and is not fetched from the
        // payment service: "pi_1_secret_x" gives id "pi_1", and a secret without "_secret_" fails.
        post {
            val id = clientSecret.substringBefore("_secret_", "")
            if (id.isEmpty()) {
                callback.onFailure(TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "Invalid client secret"))
            } else {
                callback.onSuccess(PaymentIntent(id))
            }
        }
    }

    /** The simulated reader asks for a card, reads the simulated card and asks for it back. */
    fun collectPaymentMethod(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        val operation = Operation { post { callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Collecting was canceled")) } }
        val listener = readerListener
        post {
            if (connectedReader == null || listener == null) {
                operation.finish { callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")) }
                return@post
            }
            if (!operation.isCompleted) listener.onRequestReaderInput(ReaderInputOptions(listOf("Swipe", "Insert", "Tap")))
            post {
                operation.finish {
                    listener.onReportReaderEvent(ReaderEvent.CARD_INSERTED)
                    listener.onRequestReaderDisplayMessage(ReaderDisplayMessage.REMOVE_CARD)
                    listener.onReportReaderEvent(ReaderEvent.CARD_REMOVED)
                    paymentIntent.paymentMethodCollected = true
                    callback.onSuccess(paymentIntent)
                }
            }
        }
        return operation
    }

    fun processPayment(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        post {
            when {
                !paymentIntent.paymentMethodCollected ->
                    callback.onFailure(TerminalException(TerminalErrorCode.PAYMENT_METHOD_NOT_COLLECTED, "No payment method was collected"))
                // On success the same intent object is returned as it was, without the new status
                // that the SDK's processed intent carries.
                paymentAuthorizer(paymentIntent) -> callback.onSuccess(paymentIntent)
                else -> callback.onFailure(
                    TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, "The payment was declined", ApiError("Your card was declined."))
                )
            }
        }
    }

    companion object {
        private const val SIMULATED_SERIAL_NUMBER = "STRM-SIMULATED-1"
        private var instance: Terminal? = null

        /** The payment service's answer to processPayment: this stand-in answers unpaid. */
        @JvmStatic
        var paymentAuthorizer: (PaymentIntent) -> Boolean = { false }

        @JvmStatic
        fun isInitialized() = instance != null

        @JvmStatic
        fun initTerminal(context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener) {
            check(instance == null) { "Terminal is already initialized" }
            instance = Terminal(tokenProvider, listener).apply {
                withConnectionToken({}) {}
            }
        }

        @JvmStatic
        fun getInstance(): Terminal = instance ?: throw IllegalStateException("initTerminal must be called first")
    }
}
