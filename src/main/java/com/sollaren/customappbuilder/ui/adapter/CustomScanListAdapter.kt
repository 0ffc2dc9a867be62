/*
 * Lists the scanned values of a form in a ListView adapter, one row per FormFieldData whose value
 * is a FormFieldScanData. Rows are inflated once and reused through a ViewHolder stored in the
 * view's tag. Each row's trash icon holds its own item in its tag, so one shared click listener
 * can report which scan to delete. updateList only redraws the same list object it was given.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormFieldScanData
import com.att.workforcemanager.R

class CustomScanListAdapter(private val context: Context, private val scanFieldDataList: List<FormFieldData>?, private val listener: Listener, private val readOnly: Boolean) : BaseAdapter() {
    interface Listener {
        fun onScanDeleted(formFieldData: FormFieldData)
    }

    override fun getCount(): Int {
        // A null list shows zero rows.
        return scanFieldDataList?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return this.scanFieldDataList?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val viewHolder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.list_row_scan, parent, false)

            viewHolder = ViewHolder(view.findViewById(R.id.listRowScanValue),
                    view.findViewById(R.id.listRowScanTrashIcon))
            // readOnly is applied only when a row is first inflated. It never changes, so recycled
            // rows already have the right icon state.
            if (this.readOnly) {
                viewHolder.trashCanIcon.visibility = View.GONE
            } else {
                viewHolder.trashCanIcon.setOnClickListener(this.onTrashCanClickListener)
            }

            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val item = getItem(position)
        if (item != null) {
            val fieldData = item as FormFieldData
            // Assumes each item's value is a FormFieldScanData; any other type fails this cast.
            viewHolder.scanValue.text = (fieldData.value as FormFieldScanData).scanValue
            // The tag is set on every bind so that a recycled row's icon points at its current
            // item, not the item it was built for.
            viewHolder.trashCanIcon.tag = fieldData
        }

        return view
    }

    // The trash icon's tag holds the field data of its row
    private val onTrashCanClickListener = View.OnClickListener {
        this.listener.onScanDeleted(it.tag as FormFieldData)
    }

    fun updateList() {
        notifyDataSetChanged()
    }

    private data class ViewHolder(val scanValue: TextView, val trashCanIcon: ImageView)
}
