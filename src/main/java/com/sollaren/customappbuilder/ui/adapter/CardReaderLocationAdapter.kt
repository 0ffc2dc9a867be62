/*
 * Shows card reader locations in a RecyclerView, or one caller-supplied empty view when there are
 * none. The caller passes a full replacement list to updateLocations, which redraws every row.
 * getItemCount, getItemViewType and onCreateViewHolder all test whether that list is empty, so an
 * empty list yields exactly one row, the empty view. Each location row is a ReaderViewHolder that
 * shows the name and an optional address and stripes its background by position. A tap on either
 * text reports the location that holder last bound to selectCallback.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocation
import com.att.workforcemanager.R

class CardReaderLocationAdapter(
    private val selectCallback: (CardReaderLocation) -> Unit,
    private val emptyView: View
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own copy of the locations; updateLocations replaces its contents rather than
     * keeping the caller's list.
     */
    private val cardReaderLocationList = mutableListOf<CardReaderLocation>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type check skips the empty-view holder, which has nothing to bind.
        if (holder is ReaderViewHolder) {
            holder.bind(cardReaderLocationList[position])
            holder.setColor(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The choice rests on whether the list is empty, not on viewType; the two agree because
        // getItemViewType makes the same test.
        return if (cardReaderLocationList.size == 0) {
            SimpleViewHolder(emptyView)
        } else {
            val context = parent.context
            val layoutInflater = LayoutInflater.from(context)
            val listRow = layoutInflater.inflate(
                R.layout.card_reader_location_list_row, parent, false
            )
            ReaderViewHolder(listRow)
        }
    }

    fun updateLocations(cardReaderLocationList: List<CardReaderLocation>) {
        // Clearing before adding keeps old rows from mixing with new ones, and
        // notifyDataSetChanged rebinds every row, which also covers switching between the empty
        // view and real rows.
        this.cardReaderLocationList.clear()
        this.cardReaderLocationList.addAll(cardReaderLocationList)
        notifyDataSetChanged()
    }

    // An empty list still shows one row: the empty view.
    override fun getItemCount(): Int {
        return if (cardReaderLocationList.size == 0) {
            1
        } else {
            cardReaderLocationList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (cardReaderLocationList.size == 0) {
            VIEW_TYPE_EMPTY
        } else {
            VIEW_TYPE_LOCATION
        }
    }

    inner class ReaderViewHolder(listRow: View) :
        RecyclerView.ViewHolder(listRow) {

        private val locationNameView: TextView = listRow.findViewById(R.id.card_reader_location_name)
        private val locationAddressView: TextView =
            listRow.findViewById(R.id.card_reader_location_address)
        /**
         * Set by bind and read by the click listeners at tap time, so a recycled holder reports
         * the location it shows now.
         */
        private lateinit var cardReaderLocation: CardReaderLocation

        init {
            locationNameView.setOnClickListener {
                selectCallback(cardReaderLocation)
            }
            locationAddressView.setOnClickListener {
                selectCallback(cardReaderLocation)
            }
        }

        fun bind(cardReaderLocation: CardReaderLocation) {
            this.cardReaderLocation = cardReaderLocation
            locationNameView.text = cardReaderLocation.name
            // A null or empty address hides the address line with GONE, so it takes no space in
            // the row.
            if (!cardReaderLocation.address.isNullOrEmpty()) {
                locationAddressView.text = cardReaderLocation.address
                locationAddressView.visibility = View.VISIBLE
            } else {
                locationAddressView.visibility = View.GONE
            }
        }

        fun setColor(position: Int) {
            // Odd positions get light gray and even ones white, so positions 0, 1 and 2 come out
            // white, gray and white.
            val color = if (position % 2 == 1) {
                Color.LTGRAY
            } else {
                Color.WHITE
            }
            locationNameView.setBackgroundColor(color)
            locationAddressView.setBackgroundColor(color)
        }
    }

    inner class SimpleViewHolder(val view: View) :
        RecyclerView.ViewHolder(view)

    companion object {
        private const val VIEW_TYPE_EMPTY = 0
        private const val VIEW_TYPE_LOCATION = 1
    }
}
