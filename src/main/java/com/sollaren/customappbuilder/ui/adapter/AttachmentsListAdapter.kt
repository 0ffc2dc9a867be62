/*
 * Lists attachment form fields in a RecyclerView, with one row per FormFieldData. Each row shows
 * the file name and the size rounded to MB, KB or bytes. Each holder keeps the item it last bound,
 * so a tap on the name passes that item to selectCallback.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.models.FormFieldBinaryData
import com.sollaren.customappbuilder.models.FormFieldData
import com.att.workforcemanager.R

import kotlin.math.roundToInt

class AttachmentsListAdapter(
    private val context: Context,
    private val formFieldDataList: List<FormFieldData>,
    private val selectCallback: (FormFieldData) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class AttachmentViewHolder(listRow: View) : RecyclerView.ViewHolder(listRow) {
        private val fileNameView: TextView =
            listRow.findViewById(R.id.attachment_list_row_name)
        private val fileSizeView: TextView = listRow.findViewById(
            R.id.attachment_list_row_file_size
        )
        /**
         * This is replaced on every bind. The click listener, set once in init, reads it at click
         * time, so a recycled holder reports its current item.
         */
        private lateinit var formFieldData: FormFieldData

        init {
            fileNameView.setOnClickListener {
                selectCallback(formFieldData)
            }
        }

        fun bind(formFieldData: FormFieldData) {
            this.formFieldData = formFieldData
            // Every item's value must be a FormFieldBinaryData, or this cast throws
            // ClassCastException.
            val binaryData = formFieldData.value as FormFieldBinaryData
            fileNameView.text = binaryData.fileName
            val fileSize = binaryData.size
            // size in bytes, shown as MB, KB or bytes
            fileSizeView.text = when {
                fileSize > 1048576.0 -> context.getString(
                    R.string.attachment_size_m,
                    (fileSize / 1048576.0).roundToInt()
                )
                fileSize > 1024.0 -> context.getString(
                    R.string.attachment_size_k,
                    (fileSize / 1024.0).roundToInt()
                )
                else -> context.getString(
                    R.string.attachment_size_b,
                    fileSize.toInt()
                )
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_row_attachments, parent, false)
        return AttachmentViewHolder(view)
    }

    override fun getItemCount(): Int {
        return formFieldDataList.size
    }

    /**
     * onCreateViewHolder creates only AttachmentViewHolder instances, so this cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AttachmentViewHolder).bind(formFieldDataList[position])
    }
}
