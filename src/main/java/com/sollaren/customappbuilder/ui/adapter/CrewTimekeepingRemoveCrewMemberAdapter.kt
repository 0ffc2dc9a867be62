/*
 * Shows a searchable list of crew members in which tapping a row toggles a check mark, and exposes
 * the selection through checkedCrewMembers for the host to read. updateCrewMembers copies the
 * input into a master list and a displayed list, and NameFilter narrows the displayed one by a
 * case-insensitive name match. The selection is cleared on every data update and every filter
 * publish, so checks are only ever added from rows on screen. An empty displayed list is drawn as
 * one slot holding the supplied TextView.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.models.CrewMember
import com.att.workforcemanager.R

class CrewTimekeepingRemoveCrewMemberAdapter(
    private val context: Context,
    private val emptyView: TextView
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private var crewMembers = mutableListOf<CrewMember>()
    /**
     * Master list read by the filter's worker thread, hence volatile.
     */
    @Volatile
    private var allCrewMembers = mutableListOf<CrewMember>()

    /**
     * Selected members; contains and remove make it depend on CrewMember equality.
     */
    var checkedCrewMembers = mutableListOf<CrewMember>()

    override fun getItemViewType(position: Int): Int {
        return if (crewMembers.size == 0) {
            0 // Empty View
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (crewMembers.size == 0) {
            holder = SimpleViewHolder(emptyView)
        } else {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_row_crew_timekeeping_crew_member_remove, parent, false)
            holder = CrewMemberViewHolder(v)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CrewMemberViewHolder -> {
                val crewMember = crewMembers[position]
                holder.name.text = crewMember.name
                // INVISIBLE keeps the check's space reserved, so names stay aligned whether or not
                // a row is checked.
                holder.check.visibility = if (checkedCrewMembers.contains(crewMember)) View.VISIBLE else View.INVISIBLE
                holder.view.tag = crewMember
            }
        }
    }

    fun updateCrewMembers(crewMembers: List<CrewMember>) {
        this.crewMembers = crewMembers.toMutableList()
        this.allCrewMembers = crewMembers.toMutableList()
        // Reset because the new list may no longer hold the previously checked members.
        checkedCrewMembers.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (crewMembers.size == 0) {
            1 // Empty View
        } else {
            crewMembers.size
        }
    }

    override fun getFilter(): NameFilter {
        return NameFilter()
    }

    inner class NameFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): FilterResults {
            var results = FilterResults()
            val members = allCrewMembers

            // An empty constraint publishes the master list object itself.
            if (TextUtils.isEmpty(constraint)) {
                results.values = members
                results.count = members.size
            } else {
                var filteredCrewMembers: MutableList<CrewMember> = mutableListOf()

                members.forEach {
                    if (it.name.contains(constraint, ignoreCase = true)) {
                        filteredCrewMembers.add(it)
                    }
                }

                results.values = filteredCrewMembers
                results.count = filteredCrewMembers.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            crewMembers = results.values as MutableList<CrewMember>
            // Drops any selection the new filter hides, so no member stays checked while out of
            // view.
            checkedCrewMembers.clear()
            notifyDataSetChanged()
        }

    }

    inner class CrewMemberViewHolder(val view: View) :
            RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * The !! makes a missing view id fail at once when the holder is built.
         */
        val name = view.findViewById<TextView>(R.id.list_row_crew_timekeeping_crew_member_remove_name)!!
        val check = view.findViewById<ImageView>(R.id.list_row_crew_timekeeping_crew_member_remove_check)!!

        init {
            view.setOnClickListener(this)
        }

        /**
         * Reads the tag from the holder's own view, not the parameter; remove returns false when
         * the member was unchecked, so it is added instead.
         */
        override fun onClick(v: View?) {
            val crewMember = view.tag as CrewMember

            // Toggle the checked state
            if (!checkedCrewMembers.remove(crewMember)) {
                checkedCrewMembers.add(crewMember)
            }

            // Rebinds every row so the check mark reflects the toggled state.
            notifyDataSetChanged()
        }

    }

    inner class SimpleViewHolder(private val view: View) : RecyclerView.ViewHolder(view)
    {
        fun getView(): View {
            return view
        }
    }
}
