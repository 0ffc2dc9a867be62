/*
 * Shows the scans supplied by a target fragment in a list with a count banner, and sends deletions
 * back to that target. onAttach takes the target as a ScanListFragment.Listener, and onViewCreated
 * reads its scanDataList and builds a CustomScanListAdapter with this fragment as the adapter's
 * listener. A delete request from the adapter first opens a confirm dialog, and only its positive
 * answer forwards the scan to the target and then refreshes the label and the adapter. Tapping a
 * row opens an alert with the scan value, and the action bar stays hidden from attach until
 * detach.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormFieldScanData
import com.sollaren.customappbuilder.ui.adapter.CustomScanListAdapter
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.sollaren.customappbuilder.utilities.hideActionBar
import com.sollaren.customappbuilder.utilities.showActionBar
import com.att.workforcemanager.R

class ScanListFragment : BaseFragment(), ConfirmDialogFragment.Listener, AlertDialogFragment.Listener,
    CustomScanListAdapter.Listener {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ScannerListFragment"

        private const val DIALOG_ID_DELETE_SCAN = 1
        private const val DIALOG_ID_SCAN_VALUE = 2

        /**
         * Argument key for whether the list is read-only; the flag is passed to the adapter
         * unchanged.
         */
        const val READ_ONLY = "read_only"

        @JvmStatic
        fun newInstance(readOnly: Boolean): ScanListFragment {
            val fragment = ScanListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(READ_ONLY, readOnly)
                }
            }
            return fragment
        }
    }

    /**
     * Implemented by the target fragment, which supplies the scans and is told which one the user
     * confirmed deleting.
     */
    interface Listener {
        val scanDataList: List<FormFieldData>
        fun onScanDeleted(scanFieldData: FormFieldData)
    }

    private var listener: Listener? = null
    /**
     * Taken from the listener once in onViewCreated; it stays null when no listener was found, and
     * the banner then shows a count of 0.
     */
    private var scanFieldDataList: List<FormFieldData>? = null

    private fun updateScanListCountLabel() {
        val scanListCountLabel = view!!.findViewById<TextViewRobotoRegular>(ViewIds.scanListCountLabel)
        val titleString = resources.getString(R.string.banner_scans, scanFieldDataList?.size ?: 0)
        scanListCountLabel.text = titleString
    }

    override fun dialogDismissed(dialogId: Int, data1: Long, data2: Long) {

    }

    override fun dialogNegative(dialogId: Int, data: Any?) {

    }

    /**
     * The delete confirmation is the only dialog opened through showConfirmDialog here, so data is
     * the FormFieldData passed in onScanDeleted. The target is told first, so the label and
     * adapter refresh run after the deletion call.
     */
    override fun dialogPositive(dialogId: Int, data: Any?) {
        listener?.onScanDeleted(data as FormFieldData)
        updateScanListCountLabel()
        val listView = view!!.findViewById<ListView>(ViewIds.scanListView)
        val listAdapter = listView.adapter as CustomScanListAdapter
        listAdapter.updateList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Without a target fragment that implements Listener, listener stays null and deletions
        // are never forwarded.
        if (targetFragment != null && targetFragment is ScanListFragment.Listener) {
            listener = targetFragment as ScanListFragment.Listener
        }

        hideActionBar(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_scan_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        showActionBar(activity)
    }

    /**
     * Called by the adapter, which received this fragment as its listener; nothing is deleted
     * until the confirm dialog's positive button hands the same scanFieldData back to
     * dialogPositive.
     */
    override fun onScanDeleted(scanFieldData: FormFieldData) {
        showConfirmDialog(
            DIALOG_ID_DELETE_SCAN,
            R.string.really_delete_scan,
            R.string.delete,
            R.string.cancel,
            scanFieldData
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scanFieldDataList = listener?.scanDataList

        updateScanListCountLabel()

        val scanListView = this.view!!.findViewById<ListView>(ViewIds.scanListView)
        val adapter = CustomScanListAdapter(
            scanListView.context,
            scanFieldDataList,
            this,
            arguments!!.getBoolean(READ_ONLY)
        )
        scanListView.adapter = adapter

        scanListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Assumes every row's value is a FormFieldScanData; its raw scanValue is passed to
                // showAlertDialog.
                showAlertDialog(
                    DIALOG_ID_SCAN_VALUE,
                    (((parent.getItemAtPosition(position) as FormFieldData).value) as FormFieldScanData).scanValue,
                    0,
                    0
                )
            }
        }

        val closeButton = this.view!!.findViewById<Button>(ViewIds.scanListCloseButton)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                // Closing pops the back stack, and onDetach then shows the action bar again.
                fragmentManager!!.popBackStack()
            }
        })
    }

}
