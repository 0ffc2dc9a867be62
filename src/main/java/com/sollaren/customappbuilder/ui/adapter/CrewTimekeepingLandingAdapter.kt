/*
 * Shows a searchable RecyclerView list of crew members, each row with an icon, name, status line
 * and running duration worked out from that member's timekeeping session. The host supplies data
 * through updateCrewMemberContainerList, which fills both a master list used for filtering and the
 * list that is displayed. NameFilter narrows the displayed list by a case-insensitive name match
 * and swaps its result in on publish. When the displayed list is empty, the adapter reports one
 * item and serves the supplied empty view in place of rows. Tapping a row passes the container
 * stored in the view's tag to the select callback, and durations are measured against the current
 * clock, so calling update refreshes them.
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
import com.sollaren.customappbuilder.models.CrewMemberContainer
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.models.TimekeepingSession
import com.att.workforcemanager.R

class CrewTimekeepingLandingAdapter(
    private val context: Context,
    private val selectCallback: (CrewMemberContainer) -> Unit,
    private val emptyView: View
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Currently displayed items; updates and filter results replace this reference as a whole.
     */
    private var crewMemberContainers = mutableListOf<CrewMemberContainer>()
    /**
     * Unfiltered master list that filtering reads; it is volatile because performFiltering runs on
     * the Filter's worker thread while updates assign it on the caller's thread.
     */
    @Volatile
    private var allCrewMemberContainers = mutableListOf<CrewMemberContainer>()

    /**
     * Built on first use, then shared by every row.
     */
    private val timeFormatter by lazy {
        CustomDateTimeFormatter.getShortDateTimeFormatter()
    }

    /**
     * Type 0 is the single empty-view slot and type 1 is a crew row; onCreateViewHolder decides by
     * list emptiness rather than by viewType, so the two checks must stay in agreement.
     */
    override fun getItemViewType(position: Int): Int {
        return if (crewMemberContainers.size == 0) {
            0 // Empty View
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        // The same emptyView instance becomes the holder's item view every time the list is empty.
        if (crewMemberContainers.size == 0) {
            holder = SimpleViewHolder(emptyView)
        } else {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_row_crew_timekeeping_landing, parent, false)
            holder = CrewMemberViewHolder(v)
        }

        return holder
    }

    /**
     * Only crew rows need data; the empty view is shown exactly as it was supplied.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CrewMemberViewHolder -> {
                holder.bind(crewMemberContainers[position])
            }
        }
    }

    /**
     * Separate copies are made, so the filter's replacement of the displayed list never touches
     * the master list; any active filter is dropped until the filter runs again.
     */
    fun updateCrewMemberContainerList(crewMemberContainers: List<CrewMemberContainer>) {
        this.crewMemberContainers = crewMemberContainers.toMutableList()
        this.allCrewMemberContainers = crewMemberContainers.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row so the clock-based durations are recomputed.
     */
    fun update() {
        notifyDataSetChanged()
    }

    /**
     * Reports one slot for an empty list so the empty view has a place; 0 members gives 1, and 3
     * members gives 3.
     */
    override fun getItemCount(): Int {
        return if (crewMemberContainers.size == 0) {
            1 // Empty View
        } else {
            crewMemberContainers.size
        }
    }

    override fun getFilter(): NameFilter {
        return NameFilter()
    }

    inner class NameFilter : Filter() {

        /**
         * Captures the master list reference once, so an update that assigns a new list during the
         * loop does not change the source being scanned.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            var results = FilterResults()
            val source = allCrewMemberContainers

            // An empty constraint returns the master list object itself, so after publish the
            // displayed and master fields refer to the same list.
            if (TextUtils.isEmpty(constraint)) {
                results.values = source
                results.count = source.size
            } else {
                var filteredCrewMemberContainers: MutableList<CrewMemberContainer> = mutableListOf()

                source.forEach {
                    // Substring match that ignores case; the constraint "an" matches both "Dana"
                    // and "ANNA".
                    if (it.crewMember.name.contains(constraint, ignoreCase = true)) {
                        filteredCrewMemberContainers.add(it)
                    }
                }

                results.values = filteredCrewMemberContainers
                results.count = filteredCrewMemberContainers.size
            }

            return results
        }

        /**
         * Runs on the main thread; the item count and the empty view both follow from the size of
         * the new list.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            crewMemberContainers = results.values as MutableList<CrewMemberContainer>
            notifyDataSetChanged()
        }

    }

    inner class CrewMemberViewHolder(val view: View) :
            RecyclerView.ViewHolder(view), View.OnClickListener {

        private val image: ImageView = view.findViewById(R.id.crew_timekeeping_landing_row_image)
        private val name: TextView = view.findViewById(R.id.crew_timekeeping_landing_row_name)
        private val status: TextView = view.findViewById(R.id.crew_timekeeping_landing_row_status)
        private val duration: TextView = view.findViewById(R.id.crew_timekeeping_landing_row_duration)

        init {
            view.setOnClickListener(this)
        }

        fun bind(crewMemberContainer: CrewMemberContainer) {
            // Keeps the item on the view so onClick can recover it without relying on adapter
            // position.
            view.tag = crewMemberContainer

            val timekeepingSession = crewMemberContainer.timekeepingSession
            val imageId: Int
            val statusStr: String
            val durationStr: String
            // For break and lunch, the blue icon and break timer show only while the start flag is
            // set, otherwise the row reads as clocked in; any other status is clocked in when
            // started and clocked out, with no duration, when not.
            when (timekeepingSession.currentStatusId) {
                // Break
                2 -> {
                    if (timekeepingSession.currentStatusIsStart) {
                        imageId = R.drawable.ic_break_blue_32w
                        statusStr = context.getString(R.string.on_break, timeFormatter.print(timekeepingSession.currentStatusTime))
                        // Time since the break began; it is blank when the status time is null,
                        // which hides the duration view.
                        durationStr = getBreakDurationStr(timekeepingSession.currentStatusTime?.millis)
                    } else {
                        imageId = R.drawable.ic_clocked_in_green_32w
                        statusStr = context.getString(R.string.clocked_in, timeFormatter.print(timekeepingSession.sessionStart))
                        durationStr = getClockInDurationStr(timekeepingSession)
                    }
                }

                // Lunch
                3 -> {
                    if (timekeepingSession.currentStatusIsStart) {
                        imageId = R.drawable.ic_lunch_blue_32w
                        statusStr = context.getString(R.string.on_lunch, timeFormatter.print(timekeepingSession.currentStatusTime))
                        durationStr = getBreakDurationStr(timekeepingSession.currentStatusTime?.millis)
                    } else {
                        imageId = R.drawable.ic_clocked_in_green_32w
                        statusStr = context.getString(R.string.clocked_in, timeFormatter.print(timekeepingSession.sessionStart))
                        durationStr = getClockInDurationStr(timekeepingSession)
                    }
                }

                else -> {
                    if (timekeepingSession.currentStatusIsStart) {
                        imageId = R.drawable.ic_clocked_in_green_32w
                        statusStr = context.getString(R.string.clocked_in, timeFormatter.print(timekeepingSession.sessionStart))
                        durationStr = getClockInDurationStr(timekeepingSession)
                    } else {
                        imageId = R.drawable.ic_clocked_out_grey_32w
                        statusStr = context.getString(R.string.clocked_out)
                        // An empty duration makes the code below hide the duration view.
                        durationStr = ""
                    }
                }
            }

            image.setImageResource(imageId)
            name.text = crewMemberContainer.crewMember.name
            status.text = statusStr
            // GONE collapses the space; VISIBLE must be set again because holders are recycled
            // between rows.
            if (durationStr.isEmpty()) {
                duration.visibility = View.GONE
            } else {
                duration.visibility = View.VISIBLE
                duration.text = durationStr
            }
        }

        override fun onClick(view: View) {
            val crewMemberContainer = view.tag as CrewMemberContainer
            selectCallback.invoke(crewMemberContainer)
        }

    }

    /**
     * Holder for the empty view; getView returns that view.
     */
    inner class SimpleViewHolder(private val view: View) : RecyclerView.ViewHolder(view)
    {
        fun getView(): View {
            return view
        }
    }

    companion object {

        /**
         * Elapsed time since session start minus unpaid, non-root breaks, walking events in list
         * order: an unpaid start records its time, and the next unpaid end subtracts the span
         * since that start. For example, clocked in 120 min ago with an unpaid break from 60 to 30
         * min ago gives 90 min, shown as "1:30"; a break still open subtracts nothing.
         */
        fun getClockInDurationStr(timekeepingSession: TimekeepingSession): String {
            var duration = System.currentTimeMillis() - timekeepingSession.sessionStart.millis

            var lastBreakStart = 0L

            // Subtract unpaid breaks from the time since clock-in
            timekeepingSession.timekeepingEvents.forEach {
                if (!it.isRoot && !it.isPaid) {
                    if (it.isStart) {
                        lastBreakStart = it.timestamp.millis
                    } else {
                        duration -= it.timestamp.millis - lastBreakStart
                    }
                }
            }

            return getDurationStr(duration)
        }

        /**
         * Time elapsed since the given epoch millis, or an empty string when the value is null.
         */
        fun getBreakDurationStr(millis: Long?): String {
            return millis?.let {
                getDurationStr(System.currentTimeMillis() - millis)
            } ?: ""
        }

        /**
         * Truncates to whole minutes and does not wrap hours; 93,780,000 ms is 93,780 s, giving 26
         * hours and 1,563 % 60 = 3 minutes, so "26:03".
         */
        fun getDurationStr(durationMs: Long): String {
            val elapsedSeconds: Long = durationMs / 1000
            val minutes = elapsedSeconds / 60 % 60
            val hours = elapsedSeconds / 3600
            return String.format("%d:%02d", hours, minutes)
        }
    }
}
