/*
 * Shows transfer forms in a ListView adapter with text search. updateList stores the full list and
 * resets the shown list to it. A search runs over the full list, and publishResults replaces the
 * shown list, which count, getItem and getView all read. Each row shows the form name, a status
 * label, the last submitted time and a draft marker, and is colored by sync status. Colors are
 * read from resources once, at construction.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper
import com.att.workforcemanager.R
import org.joda.time.format.DateTimeFormatter

class CustomTransferListAdapter(val context: Context) : BaseAdapter(), Filterable {
    /**
     * Full list from updateList. The filter always searches this list, never the filtered one.
     */
    private var transfers: List<TransferForm>? = null
    /**
     * Rows currently shown. It equals transfers until a non-empty search is published.
     */
    private var filteredTransfers: List<TransferForm>? = null
    private val transferFilter = TransferFilter()
    /**
     * The same formatter is used for display and for search, so a query matches the time text the
     * user sees.
     */
    private var dateTimeFormat: DateTimeFormatter = DateTimeFormatHelper.getFullDateShortTimeFormatter(context)

    private class ViewHolder {
        var syncStatusColor: View? = null
        var formName: TextView? = null
        var transferStatus: TextView? = null
        var transferSubmitted: TextView? = null
        var transferDraftSaved: TextView? = null
    }

    private val textColorDark = context.resources.getColor(R.color.black_100)
    private val textColorLight = context.resources.getColor(R.color.black_50)
    private val syncStatusColorGreen = context.resources.getColor(R.color.transfers_list_row_sync_status_green)
    private val syncStatusColorRed = context.resources.getColor(R.color.transfers_list_row_sync_status_red)
    private val syncStatusColorBlue = context.resources.getColor(R.color.transfers_list_row_sync_status_blue)
    private val syncStatusColorTransparent = context.resources.getColor(R.color.transparent)

    override fun getCount(): Int {
        return filteredTransfers?.size ?: 0
    }

    override fun getFilter(): Filter = transferFilter

    override fun getItem(position: Int): Any? {
        filteredTransfers?.let {
            // Positions outside the shown list give null instead of throwing.
            if (position < 0 || it.size <= position)
                return null
            return it[position]
        }

        return null
    }

    override fun getItemId(position: Int): Long {
        return -1
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolder
        if (view == null) {
            holder = ViewHolder()

            v = LayoutInflater.from(context).inflate(R.layout.list_row_transfer, parent, false)

            holder.syncStatusColor = v.findViewById(R.id.transferListRowSyncStatusColor)
            holder.formName = v.findViewById(R.id.transferListRowFormName)
            holder.transferStatus = v.findViewById(R.id.transferListRowTransferStatus)
            holder.transferSubmitted = v.findViewById(R.id.transferListRowTransferSubmitted)
            holder.transferDraftSaved = v.findViewById(R.id.transferListRowDraftSaved)

            v.tag = holder
        } else {
            v = view
            holder = view.tag as ViewHolder
        }

        val item = getItem(position)
        item?.let {
            val transferForm = it as TransferForm

            holder.formName?.text = transferForm.name
            holder.transferStatus?.text = transferForm.getTransferStatusLabel(context)
            holder.transferSubmitted?.text = dateTimeFormat.print(transferForm.lastSubmitted)

            // Visibility is set on every bind because a recycled row may earlier have shown a
            // draft.
            holder.transferDraftSaved?.visibility = if (transferForm.draftSaved) View.VISIBLE else View.GONE

            // Red: removed or declined new; green: new; blue: draft saved; otherwise no color
            when {
                (transferForm.syncStatus == SyncStatusType.Removed) || (transferForm.declined && transferForm.syncStatus == SyncStatusType.New) -> {
                    holder.syncStatusColor?.setBackgroundColor(syncStatusColorRed)
                    holder.formName?.setTextColor(textColorDark)
                    holder.transferStatus?.setTextColor(textColorDark)
                    holder.transferSubmitted?.setTextColor(textColorDark)
                }
                // Reached only for forms that are not declined, since declined new forms took the
                // red branch above.
                transferForm.syncStatus == SyncStatusType.New -> {
                    holder.syncStatusColor?.setBackgroundColor(syncStatusColorGreen)
                    holder.formName?.setTextColor(textColorDark)
                    holder.transferStatus?.setTextColor(textColorDark)
                    holder.transferSubmitted?.setTextColor(textColorDark)
                }
                // A removed or new draft takes red or green instead. For example, a draft with
                // syncStatus New and declined false gets green with dark text. Only this branch
                // and the next dim the text.
                transferForm.draftSaved -> {
                    holder.syncStatusColor?.setBackgroundColor(syncStatusColorBlue)
                    holder.formName?.setTextColor(textColorLight)
                    holder.transferStatus?.setTextColor(textColorLight)
                    holder.transferSubmitted?.setTextColor(textColorLight)
                }
                else -> {
                    holder.syncStatusColor?.setBackgroundColor(syncStatusColorTransparent)
                    holder.formName?.setTextColor(textColorLight)
                    holder.transferStatus?.setTextColor(textColorLight)
                    holder.transferSubmitted?.setTextColor(textColorLight)
                }
            }
        }

        return v
    }

    fun updateList(transfers: List<TransferForm>?) {
        this.transfers = transfers
        // Resetting the shown list drops any active search result, and this code does not reapply
        // the query.
        filteredTransfers = transfers
        notifyDataSetChanged()
    }

    private inner class TransferFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()

            val constraintString = constraint.toString()
            // An empty query leaves values null, which publishResults treats as "show the full
            // list".
            if (constraintString.isNotEmpty()) {
                val filteredForms = transfers?.mapNotNull {
                    // Name, status label and formatted time are joined with no separator and
                    // matched ignoring case, so a query can span two parts. For example, name
                    // "Van" and label "Sent" give "VanSent", which contains "nse".
                    return@mapNotNull (it.name + it.getTransferStatusLabel(context) + dateTimeFormat.print(it.lastSubmitted))
                            .takeIf { formattedString -> formattedString.contains(constraintString, true) }
                            ?.let { _ -> it }
                }

                // When transfers is null, values stay null and publishResults falls back to
                // transfers, leaving zero rows.
                filteredForms?.let {
                    filterResults.values = it
                    filterResults.count = it.size
                }
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Null values come from an empty query or a missing list, and in both cases the full
            // list is restored.
            results.values?.let {
                val list = it as List<TransferForm>
                filteredTransfers = list
            } ?: run {
                filteredTransfers = transfers
            }

            notifyDataSetChanged()
        }
    }
}
