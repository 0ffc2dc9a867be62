/*
 * Loads card reader locations through StripeManager and publishes them as a LiveData list for
 * display. getReaderLocations runs in viewModelScope and drops locations that lack a display name
 * or an id. It turns each remaining address into one comma-separated line with formatAddress, then
 * sorts the list by id. A TerminalException is only logged, so the previously published list stays
 * in place.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.stripe.StripeManager
import com.stripe.stripeterminal.external.models.Address
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class CardReaderLocationListFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager
) : ViewModel() {

    companion object {
        private val logger = LoggerFactory.getLogger(CardReaderLocationListFragmentViewModel::class.java)
    }

    private val _locations = MutableLiveData<List<CardReaderLocation>>()
    val locations: LiveData<List<CardReaderLocation>> get() = _locations

    /**
     * Joins the non-empty address parts with ", " in the order line1, line2, city, then state, or
     * country only when state is empty. For example, "1 Main St", city "Springfield" and state
     * "IL" give "1 Main St, Springfield, IL". An address whose parts are all empty gives "" rather
     * than null.
     */
    private fun formatAddress(address: Address?): String? {
        if (address == null) return null

        val sb = StringBuilder()

        if (!address.line1.isNullOrEmpty()) sb.append(address.line1)
        if (!address.line2.isNullOrEmpty()) {
            // The separator is added only when an earlier part exists, so the result never starts
            // with ", ".
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(address.line2)
        }
        if (!address.city.isNullOrEmpty()) {
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(address.city)
        }
        if (!address.state.isNullOrEmpty()) {
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(address.state)
        } else if (!address.country.isNullOrEmpty()) {
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(address.country)
        }

        return sb.toString()
    }

    fun getReaderLocations() {
        logger.debug("getReaderLocations(): Enter")

        viewModelScope.launch {
            try {
                // With no reader manager, this and the whole filter, map and sort chain evaluate
                // to null.
                val locationList = stripeManager.readerManager?.getLocations()

                // Map Location objects to CardReaderLocation objects.
                val listItems = locationList
                    ?.filter { it.displayName.isNullOrEmpty().not() && it.id.isNullOrEmpty().not() }
                    ?.map { CardReaderLocation(it.displayName!!, formatAddress(it.address), it.id!!) }
                    ?.sortedBy { it.id }

                // This can publish null, which observers must handle as well as an empty list.
                _locations.value = listItems
            } catch (e: TerminalException) {
                logger.error("getReaderLocations(): ", e)
            }
        }
    }
}
