/*
 * Lists crew member search results in a RecyclerView, falling back to one caller-supplied empty
 * TextView row while there are no results. Results accumulate, because addSearchResults appends,
 * so starting a new search needs clearSearchResults first. Each bound row stores its result in the
 * row view's tag, and a tap casts that tag back and passes it to rowSelectedCallback.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.models.CrewMemberSearchResult
import com.att.workforcemanager.R

class CrewTimekeepingAddCrewMemberAdapter(
    private val context: Context,
    private val emptyView: TextView,
    private val rowSelectedCallback: (CrewMemberSearchResult) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var searchResults = mutableListOf<CrewMemberSearchResult>()

    fun clearSearchResults() {
        searchResults.clear()
        notifyDataSetChanged()
    }

    fun addSearchResults(searchResults: Array<CrewMemberSearchResult>) {
        // This appends to the results already held, so repeated calls grow the list and duplicates
        // are kept.
        this.searchResults.addAll(searchResults)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SearchResultViewHolder) {
            val searchResult = searchResults[position]
            holder.name.text = searchResult.name
            // The tag is how onClick finds the result; it is rewritten on every bind, so a
            // recycled row reports the result it currently shows.
            holder.view.tag = searchResult
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Decided by emptiness, matching getItemViewType, so the empty view is created only while
        // there are no results.
        return if (searchResults.isEmpty()) {
            SimpleViewHolder(emptyView)
        } else {
            val listRow = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_row_crew_timekeeping_crew_member_add_search, parent, false)
            SearchResultViewHolder(listRow)
        }
    }

    // An empty list still shows one row: the empty view.
    override fun getItemCount(): Int {
        return if (searchResults.isEmpty()) {
            1
        } else {
            searchResults.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (searchResults.isEmpty()) {
            VIEW_TYPE_EMPTY
        } else {
            VIEW_TYPE_SEARCH_RESULT
        }
    }

    inner class SearchResultViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val name: TextView = view.findViewById(R.id.list_row_crew_timekeeping_crew_member_add_name)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The cast relies on onBindViewHolder having set the tag to this row's result before
            // any tap.
            rowSelectedCallback(view.tag as CrewMemberSearchResult)
        }
    }

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val VIEW_TYPE_EMPTY = 0
        private const val VIEW_TYPE_SEARCH_RESULT = 1
    }
}
