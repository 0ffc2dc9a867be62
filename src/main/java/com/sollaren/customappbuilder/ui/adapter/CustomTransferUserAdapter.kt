/*
 * Backs a list of transfer users by keeping the full list and a filtered subset, and only the
 * subset is ever shown. updateList replaces both lists, and TransferFilter narrows the subset by a
 * case-insensitive name match. getView binds rows from the filtered list, reusing inflated rows
 * through a holder kept in the view's tag, and highlights the row whose position equals
 * selectedIndex. Both the count and the items come from the filtered list, so every position,
 * including the selected one, refers to the filtered order.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.sollaren.customappbuilder.models.TransferUser
import com.att.workforcemanager.R

class CustomTransferUserAdapter(
    val context: Context
) : BaseAdapter(), Filterable {

    /**
     * List of transfer users.
     */
    private var transferUsers: List<TransferUser>? = null

    /**
     * List of filtered transfer users.
     */
    private var filteredTransferUsers: List<TransferUser>? = null

    /**
     * The index of the selected item.
     * -1 = no item selected.
     */
    private var selectedIndex = -1

    /**
     * The color to use for highlighting the selected item.
     */
    private val selectedColor = context.resources.getColor(R.color.list_row_selected_color)

    /**
     * The filter.
     */
    private val transferFilter = TransferFilter()

    /**
     * Implementation of a Filter for filtering the transfer user list.
     */
    private inner class TransferFilter : Filter() {

        // Filter runs this off the UI thread. The match is a substring anywhere in the name, so
        // "an" keeps "Dana" and "ANN", and an empty constraint keeps every user. If no list has
        // been loaded yet, values stays null and count stays 0.
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filterResults = transferUsers?.filter {
                it.name.contains(constraint.toString(), ignoreCase = true)
            }

            if (filterResults != null) {
                results.values = filterResults
                results.count = filterResults.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // A null values means no list was loaded, so the current filtered list is left
            // untouched and no redraw happens.
            results.values?.let {
                filteredTransferUsers = it as List<TransferUser>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * ViewHolder item.
     */
    private class ViewHolder {
        var transferUserName: TextView? = null
    }

    /**
     * Zero until updateList has been called.
     */
    override fun getCount() = filteredTransferUsers?.size ?: 0

    override fun getFilter(): Filter = transferFilter

    override fun getItem(index: Int): Any? {
        return filteredTransferUsers?.let {
            // An out-of-range position gives null instead of throwing, and getView then leaves the
            // row's content as it was.
            if (index < 0 || it.size <= index) {
                null
            } else {
                it[index]
            }
        }
    }

    override fun getItemId(position: Int) = -1L

    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View

        // Only a fresh row is inflated and searched with findViewById. Its holder is stored in the
        // tag so that recycled rows reuse the same TextView.
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context)
                .inflate(R.layout.list_row_transfer_user, parent, false)
            viewHolder.transferUserName = view.findViewById<View>(R.id.transferUserName) as TextView
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        getItem(index)?.let { item ->
            val transferUser = item as TransferUser
            viewHolder.transferUserName?.let {
                it.text = transferUser.name
                // A recycled row may still carry the highlight from another position, so the
                // background is always set to one of the two colors. selectedIndex is a position,
                // so after refiltering the highlight stays on the same position rather than the
                // same user.
                if (selectedIndex != -1 && index == selectedIndex) {
                    it.setBackgroundColor(selectedColor)
                } else {
                    it.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
        return view
    }

    /**
     * Sets the selected index to the given index.
     * @param index The index to set.
     */
    fun setSelectedIndex(index: Int) {
        // The redraw clears the old highlight and paints the new one; pass -1 to clear the
        // selection.
        selectedIndex = index
        notifyDataSetChanged()
    }

    /**
     * Updates the list elements.
     * @param transferUsers New elements.
     */
    fun updateList(transferUsers: List<TransferUser>) {
        this.transferUsers = transferUsers
        // Both fields share the new list, so any active filter is dropped until the filter runs
        // again.
        filteredTransferUsers = transferUsers
        notifyDataSetChanged()
    }
}
