/*
 * Shows the entries of a string map as a clickable, searchable list. Entries are copied in the
 * map's insertion order, each row displays an entry's value, and a click reports that entry's key
 * and value to the listener. Filtering matches the typed text against values. performFiltering
 * builds its result from originalArrayData, and publishResults then makes that result the
 * displayed list and redraws the rows.
 */
package com.sollaren.customappbuilder.ui.adapter

import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.att.workforcemanager.R
import java.util.LinkedHashMap
import java.util.Locale

class CustomDropDownSearchAdapter(mapData: LinkedHashMap<String, String>, private val listener: ClickListener) : RecyclerView.Adapter<CustomDropDownSearchAdapter.ItemHolder>(), Filterable {
    interface ClickListener {
        fun onClick(key: String, value: String)
    }

    private val customFilter: CustomFilter
    /**
     * Rows currently shown. Count, bind and click all index into this list, so after a search
     * their positions refer to the filtered results.
     */
    private var arrayData: MutableList<Map.Entry<String, String>>
    /**
     * Every entry from the map. Filtering only reads this list and never changes it.
     */
    private val originalArrayData = mutableListOf<Map.Entry<String, String>>()

    init {
        // At first arrayData is the same list object as originalArrayData, so the addAll below
        // fills both names.
        this.arrayData = originalArrayData

        this.arrayData.addAll(mapData.entries)
        this.customFilter = CustomFilter()
    }

    override fun getFilter(): Filter {
        return customFilter
    }

    override fun getItemCount(): Int {
        return arrayData.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.item.text = arrayData[position].value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_row_drop_down_search, parent, false) as TextView
        return ItemHolder(view)
    }

    inner class ItemHolder(val item: TextView) : RecyclerView.ViewHolder(item), View.OnClickListener {
        init {
            item.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            // Looks up the row in the current, possibly filtered, list, so the key reported
            // belongs to the value the user tapped.
            listener.onClick(arrayData[position].key, arrayData[position].value)
        }
    }

    private inner class CustomFilter : Filter() {

        override fun convertResultToString(selectedItem: Any): CharSequence {
            return (selectedItem as Map.Entry<String, String>).value
        }

        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()

            when {
                // An empty query returns the full list itself, not a copy, so clearing the search
                // shows every entry again.
                TextUtils.isEmpty(constraint) -> {
                    filterResults.values = this@CustomDropDownSearchAdapter.originalArrayData
                    filterResults.count = this@CustomDropDownSearchAdapter.originalArrayData.size
                }
                else -> {
                    val filterArray = mutableListOf<Map.Entry<String, String>>()

                    // Case-insensitive substring match against the full, unfiltered entries
                    val filter = constraint.toString().uppercase(Locale.getDefault())
                    for (entry in this@CustomDropDownSearchAdapter.originalArrayData) {
                        // For example, the query "ab" matches the value "Cabin", because both are
                        // upper-cased to "AB" and "CABIN" before the contains check.
                        if (entry.value.uppercase(Locale.getDefault()).contains(filter)) {
                            filterArray.add(entry)
                        }
                    }

                    filterResults.values = filterArray
                    filterResults.count = filterArray.size
                }
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // Filter calls this on the UI thread. Swapping the list and then notifying keeps the
            // item count and the bound rows in step.
            this@CustomDropDownSearchAdapter.arrayData = results.values as MutableList<Map.Entry<String, String>>
            this@CustomDropDownSearchAdapter.notifyDataSetChanged()
        }
    }
}
