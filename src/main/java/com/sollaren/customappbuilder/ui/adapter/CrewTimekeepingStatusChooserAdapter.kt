/*
 * Lists timekeeping statuses as tappable rows and passes the status of a tapped row to
 * statusCallback. updateTimekeepingStatuses replaces the whole list; bind stores each row's status
 * in its view tag, and onClick reads it back from there.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.models.TimekeepingStatus
import com.att.workforcemanager.R

class CrewTimekeepingStatusChooserAdapter(private val statusCallback: (TimekeepingStatus) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val timekeepingStatuses = mutableListOf<TimekeepingStatus>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TimekeepingStatusViewHolder) {
            holder.bind(timekeepingStatuses[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view =
            inflater.inflate(R.layout.list_row_crew_timekeeping_status_chooser, parent, false)
        return TimekeepingStatusViewHolder(view)
    }

    fun updateTimekeepingStatuses(timekeepingStatuses: List<TimekeepingStatus>) {
        this.timekeepingStatuses.clear()
        // Items are copied into this adapter's own list, so later edits to the caller's list show
        // only after the next update.
        this.timekeepingStatuses.addAll(timekeepingStatuses)
        // No diff is computed, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.timekeepingStatuses.size
    }

    inner class TimekeepingStatusViewHolder(val view: View) :
        RecyclerView.ViewHolder(view),
        View.OnClickListener {
        private val statusName: TextView =
            view.findViewById(R.id.list_row_crew_timekeeping_status_chooser_status_name)

        init {
            view.setOnClickListener(this)
        }

        fun bind(timekeepingStatus: TimekeepingStatus) {
            statusName.text = timekeepingStatus.name
            // The tag is rewritten on each bind, so a recycled row reports its current status, not
            // the one it first showed.
            view.tag = timekeepingStatus
        }

        override fun onClick(view: View) {
            // Reads the holder's own view tag; the clicked view argument is that same view, since
            // only it has this listener.
            statusCallback.invoke(this.view.tag as TimekeepingStatus)
        }
    }
}
