/*
 * Runs card reader discovery through StripeManager's reader manager and publishes the results as
 * LiveData. It exposes two values: a list of reader items built from serial numbers and location
 * names, and a flag telling whether Bluetooth is off. discoverCardReaders starts discovery, and
 * its success and failure callbacks update both values inside viewModelScope. stopDiscovery
 * cancels whatever reader operation is in progress.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.stripe.BlueoothDisabledException
import com.sollaren.customappbuilder.stripe.StripeManager
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class CardReaderListFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager,
    private val dataAccess: IDataAccess
) : ViewModel() {

    companion object {
        private val logger = LoggerFactory.getLogger(CardReaderListFragmentViewModel::class.java)
    }

    private val _readers = MutableLiveData<List<CardReaderItem>>()
    val readers: LiveData<List<CardReaderItem>> get() = _readers

    private val _bluetoothDisabled = MutableLiveData<Boolean>()
    val bluetoothDisabled: LiveData<Boolean> get() = _bluetoothDisabled

    fun discoverCardReaders() {
        logger.debug("discoverCardReaders(): Enter")
        viewModelScope.launch {
            // If there is no reader manager, discovery does nothing and neither LiveData value
            // changes.
            val readerManager = stripeManager.readerManager ?: return@launch
            readerManager.discoverReaders(
                0,
                dataAccess.useSimulatedCardReader,
                { foundReaders ->
                    viewModelScope.launch {
                        // A successful result clears any earlier Bluetooth-disabled flag, so the
                        // UI can drop a warning once readers are found.
                        _bluetoothDisabled.value = false
                        // Readers whose serial number is null or empty are dropped; for example,
                        // serials "A1", null and "" produce a single item, "A1".
                        _readers.value = foundReaders
                            .filter { it.serialNumber != null && it.serialNumber!!.isNotEmpty() }
                            .map { CardReaderItem(it.serialNumber!!, it.location?.displayName) }
                    }
                },
                { e ->
                    if (e is BlueoothDisabledException) {
                        // Only BlueoothDisabledException is surfaced to the UI; any other
                        // discovery error is ignored here and leaves both values unchanged.
                        viewModelScope.launch {
                            _bluetoothDisabled.value = true
                        }
                    }
                }
            )
        }
    }

    fun stopDiscovery() {
        stripeManager.readerManager?.cancelReaderOperation()
    }
}
