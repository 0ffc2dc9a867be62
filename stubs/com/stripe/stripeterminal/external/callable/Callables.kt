// Stand-in for the card-terminal SDK's callback interfaces (com.stripe.stripeterminal, not served
// by the registry): the ones the app implements or passes to Terminal. BluetoothReaderListener is
// the first commit's own file and is not repeated here.
package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

interface Callback {
    fun onSuccess()
    fun onFailure(e: TerminalException)
}

/** A running operation; cancel ends it with CANCELED, or fails with CANCEL_FAILED once it is over. */
interface Cancelable {
    val isCompleted: Boolean
    fun cancel(callback: Callback)
}

interface DiscoveryListener {
    fun onUpdateDiscoveredReaders(readers: List<Reader>)
}

interface LocationListCallback {
    fun onSuccess(locations: List<Location>, hasMore: Boolean)
    fun onFailure(e: TerminalException)
}

interface PaymentIntentCallback {
    fun onSuccess(paymentIntent: PaymentIntent)
    fun onFailure(e: TerminalException)
}

interface ReaderCallback {
    fun onSuccess(reader: Reader)
    fun onFailure(e: TerminalException)
}

interface TerminalListener {
    fun onUnexpectedReaderDisconnect(reader: Reader)
}

/** Implemented by the app: fetches a connection token from the app's own server. */
interface ConnectionTokenProvider {
    fun fetchConnectionToken(callback: ConnectionTokenCallback)
}

interface ConnectionTokenCallback {
    fun onSuccess(token: String)
    fun onFailure(e: ConnectionTokenException)
}
