// Stand-in for the card-terminal SDK's public models (com.stripe.stripeterminal, not served by the
// registry): the members the app reads or builds, plus what the simulated reader keeps.
package com.stripe.stripeterminal.external.models

import java.util.Date

class Reader(
    val serialNumber: String?,
    val batteryLevel: Float?
) {
    /** The location the reader is registered to; set when it connects. */
    var location: Location? = null
        internal set
}

class Location(val id: String?, val displayName: String?, val address: Address?)

class Address(
    val line1: String?,
    val line2: String?,
    val city: String?,
    val state: String?,
    val country: String?
)

class ListLocationsParameters(val limit: Int?) {
    class Builder {
        private var limit: Int? = null

        fun setLimit(limit: Int): Builder {
            this.limit = limit
            return this
        }

        fun build() = ListLocationsParameters(limit)
    }
}

enum class DiscoveryMethod {
    BLUETOOTH_SCAN
}

/** A timeout of 0 lets discovery run until it is cancelled or a reader connects. */
class DiscoveryConfiguration(
    val timeout: Int,
    val discoveryMethod: DiscoveryMethod,
    val isSimulated: Boolean
)

sealed class ConnectionConfiguration {
    class BluetoothConnectionConfiguration(val locationId: String) : ConnectionConfiguration()
}

/** The software update a simulated reader reports when it connects; RANDOM picks one of the others. */
enum class SimulateReaderUpdate {
    NONE,
    UPDATE_AVAILABLE,
    REQUIRED,
    RANDOM
}

class SimulatorConfiguration(val update: SimulateReaderUpdate)

enum class ReaderDisplayMessage {
    CHECK_MOBILE_DEVICE,
    RETRY_CARD,
    INSERT_CARD,
    INSERT_OR_SWIPE_CARD,
    SWIPE_CARD,
    REMOVE_CARD,
    MULTIPLE_CONTACTLESS_CARDS_DETECTED,
    TRY_ANOTHER_READ_METHOD,
    TRY_ANOTHER_CARD
}

enum class ReaderEvent {
    CARD_INSERTED,
    CARD_REMOVED
}

class ReaderInputOptions(private val options: List<String>) {
    override fun toString() = options.joinToString(" / ")
}

class ReaderSoftwareUpdate(val timeEstimate: UpdateTimeEstimate, val requiredAt: Date) {
    enum class UpdateTimeEstimate(val description: String) {
        LESS_THAN_ONE_MINUTE("less than 1 minute")
    }
}

class PaymentIntent(val id: String) {
    /** True once a card has been collected for this intent. */
    internal var paymentMethodCollected = false
}
