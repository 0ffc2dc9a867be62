/*
 * Lists card readers by serial number, or shows one caller-supplied empty view when there are
 * none. updateReaders replaces the adapter's own copy of the list and refreshes every row. With an
 * empty list, getItemCount reports one item and getItemViewType returns 0, so the only row is the
 * empty view, which binds nothing. A tap on a serial number passes that row's CardReaderItem to
 * selectCallback.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.ui.viewmodel.CardReaderItem
import com.att.workforcemanager.R

class CardReaderListAdapter(
    private val selectCallback: (CardReaderItem) -> Unit,
    private val emptyView: View
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val cardReaderList: MutableList<CardReaderItem> = mutableListOf()

    inner class ReaderViewHolder(listRow: View) : RecyclerView.ViewHolder(listRow) {
        private val serialNumberView: TextView =
            listRow.findViewById(R.id.cardReaderSerialNumber)
        private lateinit var cardReader: CardReaderItem

        init {
            serialNumberView.setOnClickListener {
                selectCallback(cardReader)
            }
        }

        fun bind(cardReader: CardReaderItem) {
            this.cardReader = cardReader
            serialNumberView.text = cardReader.serialNumber
        }

        // Stripes the rows by position: odd positions are light gray and even ones white. For
        // example, positions 0, 1 and 2 show white, gray, white.
        fun setColor(position: Int) {
            serialNumberView.setBackgroundColor(if (position % 2 == 1) Color.LTGRAY else Color.WHITE)
        }
    }

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ReaderViewHolder -> {
                holder.bind(cardReaderList[position])
                holder.setColor(position)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // An empty list yields a holder around emptyView, which onBindViewHolder leaves untouched.
        if (cardReaderList.size == 0) {
            return SimpleViewHolder(emptyView)
        } else {
            val simpleView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_reader_list_row, parent, false)
            return ReaderViewHolder(simpleView)
        }
    }

    /**
     * Copies the given list, so later changes to the caller's list show only after the next call.
     */
    fun updateReaders (cardReaderList: List<CardReaderItem>) {
        this.cardReaderList.clear()
        this.cardReaderList.addAll(cardReaderList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (cardReaderList.size == 0) 1 else cardReaderList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (cardReaderList.size == 0) 0 else 1
    }
}
