/*
 * Backs a RecyclerView list of crew members that can be picked with checkboxes and narrowed by a
 * case-insensitive name search. The caller owns the checked list, and this adapter changes it in
 * place: row checkbox clicks toggle entries by crew member id, setAllChecks replaces its contents,
 * and updateCrewMemberContainers keeps only ids still present. Two lists are held: the full list
 * set by updateCrewMemberContainers and the shown list, which NameFilter swaps for matches from
 * the full list. Each published filter result clears the checked list and invokes the callback.
 * When the shown list is empty, a single placeholder row shows the supplied empty view.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.models.CrewMemberContainer
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.att.workforcemanager.R

class CrewTimekeepingCrewChooserAdapter(
        private val context: Context,
        private val emptyView: View,
        private val checkedCrewMemberContainers: MutableList<CrewMemberContainer>,
        private val clearCheckedCallback: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Rows currently shown; every adapter position indexes into this list.
     */
    private var crewMemberContainers: MutableList<CrewMemberContainer> = mutableListOf()
    /**
     * Unfiltered source for NameFilter. It is volatile because performFiltering reads it on the
     * Filter's worker thread while updates come from the main thread.
     */
    @Volatile
    private var allCrewMemberContainers: MutableList<CrewMemberContainer> = mutableListOf()
    private val timeFormatter: CustomDateTimeFormatter by lazy {
        CustomDateTimeFormatter.getShortDateTimeFormatter()
    }

    /**
     * The choice rests on the shown list's size, not on viewType. Only one empty view instance
     * exists, which matches getItemCount reporting a single row for an empty list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (crewMemberContainers.size == 0) {
            SimpleViewHolder(emptyView)
        } else {
            CrewMemeberViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_row_crew_timekeeping_crew_chooser, parent, false))
        }
    }

    /**
     * An empty list still yields one row for the placeholder, so 0 containers give 1 and 5
     * containers give 5.
     */
    override fun getItemCount(): Int {
        return if (crewMemberContainers.size == 0) {
            1
        } else {
            crewMemberContainers.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (crewMemberContainers.size == 0) {
            0
        } else {
            1
        }
    }

    /**
     * Placeholder rows need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CrewMemeberViewHolder -> holder.bind(crewMemberContainers[position])
        }
    }

    override fun getFilter(): NameFilter {
        return NameFilter()
    }

    /**
     * Checking all adds only the shown rows that are next-status candidates, so rows hidden by the
     * filter stay unchecked. Unchecking clears every entry, hidden ones included.
     */
    fun setAllChecks(checkAll: Boolean) {
        checkedCrewMemberContainers.clear()
        if (checkAll) {
            checkedCrewMemberContainers.addAll(
                    crewMemberContainers.filter {
                        it.nextStatusCandidate
                    }
            )
        }
        notifyDataSetChanged()
    }

    /**
     * Both lists are reset, so any name filter in effect is dropped.
     */
    fun updateCrewMemberContainers(crewMemberContainers: List<CrewMemberContainer>) {
        this.crewMemberContainers = crewMemberContainers.toMutableList()
        this.allCrewMemberContainers = crewMemberContainers.toMutableList()

        // Keeps checked entries whose id still exists. For example, checked ids {1, 4} and new ids
        // {1, 2, 3} leave {1}. The kept object is the old checked instance, not the new container.
        var newChecks = mutableListOf<CrewMemberContainer>()
        checkedCrewMemberContainers.forEach { checked ->
            crewMemberContainers.forEach { newContainer ->
                if (checked.crewMember.id == newContainer.crewMember.id) {
                    newChecks.add(checked)
                }
            }
        }
        // The list is cleared and refilled in place because the caller holds the same reference.
        checkedCrewMemberContainers.clear()
        checkedCrewMemberContainers.addAll(newChecks)

        notifyDataSetChanged()
    }

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    inner class CrewMemeberViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val check: CheckBox = view.findViewById(R.id.crew_timekeeping_crew_chooser_row_checkbox)
        private val image: ImageView = view.findViewById(R.id.crew_timekeeping_crew_chooser_row_image)
        private val name: TextView = view.findViewById(R.id.crew_timekeeping_crew_chooser_row_name)
        private val status: TextView = view.findViewById(R.id.crew_timekeeping_crew_chooser_row_status)
        private val duration: TextView = view.findViewById(R.id.crew_timekeeping_crew_chooser_row_duration)

        /**
         * Only the checkbox reacts to clicks; tapping the rest of the row does nothing.
         */
        init {
            check.setOnClickListener(this)
        }

        fun bind(crewMemberContainer: CrewMemberContainer) {
            // The tag lets onClick find the container for this recycled view.
            check.tag = crewMemberContainer

            val session = crewMemberContainer.timekeepingSession
            // These defaults show as a clocked-in row with no duration unless a branch below
            // changes them.
            var img: Int = R.drawable.ic_clocked_in_green_32w
            var stat = ""
            var durationStr = ""

            // Status 2 is a break, status 3 is lunch; any other status is clocked in or out
            when (session.currentStatusId) {
                // A break that has ended falls back to the clocked-in text and duration measured
                // from the session start.
                2 -> when {
                            session.currentStatusIsStart -> {
                                img = R.drawable.ic_break_blue_32w
                                stat = context.getString(R.string.on_break, timeFormatter.print(session.currentStatusTime))
                                durationStr = CrewTimekeepingLandingAdapter.getBreakDurationStr(session.currentStatusTime?.millis)
                            }
                            else -> {
                                stat = context.getString(R.string.clocked_in, timeFormatter.print(session.sessionStart))
                                durationStr = CrewTimekeepingLandingAdapter.getClockInDurationStr(session)
                            }
                        }

                3 -> when {
                    session.currentStatusIsStart -> {
                        img = R.drawable.ic_lunch_blue_32w
                        stat = context.getString(R.string.on_lunch, timeFormatter.print(session.currentStatusTime))
                        durationStr = CrewTimekeepingLandingAdapter.getBreakDurationStr(session.currentStatusTime?.millis)
                    }
                    else -> {
                        stat = context.getString(R.string.clocked_in, timeFormatter.print(session.sessionStart))
                        durationStr = CrewTimekeepingLandingAdapter.getClockInDurationStr(session)
                    }
                }

                else -> when {
                    session.currentStatusIsStart -> {
                        stat = context.getString(R.string.clocked_in, timeFormatter.print(session.sessionStart))
                        durationStr = CrewTimekeepingLandingAdapter.getClockInDurationStr(session)
                    }
                    else -> {
                        img = R.drawable.ic_clocked_out_grey_32w
                        stat = context.getString(R.string.clocked_out)
                    }
                }
            }

            // Views are recycled, so the checked state is reset and then recomputed by id from the
            // shared checked list on each bind.
            if (crewMemberContainer.nextStatusCandidate) {
                check.visibility = View.VISIBLE
                check.isChecked = false
                checkedCrewMemberContainers.forEach {
                    if (it.crewMember.id == crewMemberContainer.crewMember.id) {
                        check.isChecked = true
                    }
                }
            } else {
                // Non-candidates cannot be selected, so their checkbox is hidden and unchecked.
                check.visibility = View.GONE
                check.isChecked = false
            }

            image.setImageResource(img)
            name.text = crewMemberContainer.crewMember.name
            status.text = stat
            // Only the clocked-out branch leaves the duration empty, so that line is hidden for
            // those rows.
            if (durationStr.isEmpty()) {
                duration.visibility = View.GONE
            } else {
                duration.visibility = View.VISIBLE
                duration.text = durationStr
            }
        }

        override fun onClick(view: View) {
            val cont = view.tag as CrewMemberContainer
            val id = cont.crewMember.id
            // removeIf returns true when it removed a match, so the container is added only if it
            // was not already checked. No notify is needed because the checkbox has already
            // toggled itself.
            if (!checkedCrewMemberContainers.removeIf { it.crewMember.id == id }) {
                checkedCrewMemberContainers.add(cont)
            }
        }
    }

    inner class NameFilter : Filter() {
        /**
         * An example match: the constraint "ann" matches "Joanne" and "ANNA", because contains
         * ignores case.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            if (TextUtils.isEmpty(constraint)) {
                // An empty query returns the full list object itself, so the shown list then
                // refers to the same list as the full list.
                results.values = allCrewMemberContainers
                results.count = allCrewMemberContainers.size
            } else {
                val matchedData = mutableListOf<CrewMemberContainer>()
                allCrewMemberContainers.forEach {
                    if (it.crewMember.name.contains(constraint, true)) {
                        matchedData.add(it)
                    }
                }
                results.values = matchedData
                results.count = matchedData.size
            }
            return results
        }

        /**
         * Runs on the main thread with the results from performFiltering.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            crewMemberContainers = results.values as MutableList<CrewMemberContainer>
            // Every filter pass, including one with an empty query, drops all checks and notifies
            // the owner through the callback.
            checkedCrewMemberContainers.clear()
            clearCheckedCallback.invoke()
            notifyDataSetChanged()
        }
    }
}
