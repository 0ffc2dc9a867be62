/*
 * Shows the transfer forms held by the data access singleton in a searchable, sortable ListView,
 * lets the user refresh them from the server, and passes item taps to the host activity. Data
 * reaches the list only through updateTransfers, which reads forms with the current sort options
 * and hands them to CustomTransferListAdapter. Both a successful remote refresh and the first view
 * setup end in updateTransfers. Sort changes are written back to the data access, and then the
 * menu is invalidated so onPrepareOptionsMenu can redraw the arrow titles. The host must implement
 * TransferActivityListener, which receives selection, transport-error and abort callbacks.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.core.view.MenuItemCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.appcompat.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferListSortOptions
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity
import com.sollaren.customappbuilder.ui.activity.TransferActivityListener
import com.sollaren.customappbuilder.ui.adapter.CustomTransferListAdapter
import com.sollaren.customappbuilder.ui.dialog.DialogInfo
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

/**
 * Also acts as the SearchView query listener, so typed text filters the adapter directly.
 */
class TransferListFragment : BaseFragment(), SearchView.OnQueryTextListener {
    private var adapter: CustomTransferListAdapter? = null
    private var dialogInfo: DialogInfo? = null
    private var listener: TransferActivityListener? = null
    private var searchView: SearchView? = null
    /**
     * Fetched once when the fragment is constructed and used for every read and write of forms,
     * sort options, help flag and login errors.
     */
    private var da: IDataAccess = DataAccess.getInstance()
    /**
     * Read once from the data access, then changed in place by the sort menu items and assigned
     * back so the choice persists.
     */
    private var transferListSortOptions: TransferListSortOptions = da.transferListSortOptions
    /**
     * While true, the next updateTransfers checks the form engine version before loading; it is
     * cleared on use, set again after each successful refresh and carried through saved state.
     */
    private var checkTransferEngineVersionSupported: Boolean = true

    /**
     * Does nothing until onCreateOptionsMenu has created the search view; passing false for submit
     * means onQueryTextSubmit is not invoked.
     */
    private fun clearSearchText() {
        val sv: SearchView = this.searchView ?: return
        sv.setQuery("", false)
    }

    // Marks the active sort item with an arrow for the current sort direction and clears the other one
    private fun configSortMenuItem(menu: Menu, menuItemId: Int) {
        // Ascending shows an up arrow and anything else a down arrow; for example, key "name" with
        // Descending gives the form-name title the down arrow and the date title an empty
        // argument.
        val sortArrow = if (this.transferListSortOptions.sortOrder === SortOrder.Ascending) "\u2191" else "\u2193"
        var key: Int
        // Any other id leaves both titles as they are.
        when (menuItemId) {
            R.id.transferSortDateTimeMenuItem -> {
                key = R.id.transferSortDateTimeMenuItem
                val menuItem = menu.findItem(key)
                val resources = requireContext().resources
                menuItem.title = resources.getString(R.string.date_and_time, sortArrow)
                key = R.id.transferSortFormNameMenuItem
                menu.findItem(key).title = requireContext().resources.getString(R.string.form_name, "")
                return
            }
            R.id.transferSortFormNameMenuItem -> {
                key = R.id.transferSortFormNameMenuItem
                val menuItem = menu.findItem(key)
                val resources = requireContext().resources
                menuItem.title = resources.getString(R.string.form_name, sortArrow)
                key = R.id.transferSortDateTimeMenuItem
                menu.findItem(key).title = requireContext().resources.getString(R.string.date_and_time, "")
                return
            }
            else -> return
        }
    }

    /**
     * Used for both the list layout and the empty-view layout, so pulling down refreshes whether
     * or not any forms are shown.
     */
    private fun initSwipeLayout(swipeLayout: SwipeRefreshLayout): Unit {
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshTransfers()
            }
        })
        // The arguments are colour resource ids, not colour values.
        swipeLayout.setColorScheme(R.color.android_blue, R.color.android_green, R.color.black_20, R.color.android_green)
    }

    /**
     * Starts both spinners because either layout may be the one on screen; the request is tagged
     * CANCEL_REFRESH so onPause can cancel it by that tag.
     */
    private fun refreshTransfers(): Unit {
        var swipeLayout: SwipeRefreshLayout = requireView().findViewById<View>(ViewIds.transferSwipeLayout) as SwipeRefreshLayout
        swipeLayout.setRefreshing(true)
        swipeLayout = requireView().findViewById<View>(ViewIds.transferEmptySwipeLayout) as SwipeRefreshLayout
        swipeLayout.setRefreshing(true)
        TransportManager.getInstance().cabApiClient.getActiveTransfers(CANCEL_REFRESH, object : RequestListener {
            override fun onRequestError(error: TransportError?): Unit {
                var layout: SwipeRefreshLayout = requireView().findViewById<View>(ViewIds.transferSwipeLayout) as SwipeRefreshLayout
                layout.setRefreshing(false)
                layout = requireView().findViewById<View>(ViewIds.transferEmptySwipeLayout) as SwipeRefreshLayout
                layout.setRefreshing(false)
                // Every error is shown as a message, but only unauthorized, forbidden or gone
                // errors are saved as login errors and reported to the host.
                Utilities.showMessage(MainApp.getAppContext(), error.toString())
                if (error!!.isUnauthroizedOrForbiddenOrGone) {
                    this@TransferListFragment.da.saveLoginError(error)
                    if (this@TransferListFragment.listener != null) {
                        this@TransferListFragment.listener!!.onTransportError()
                    }
                }
            }

            override fun onRequestProgress(progress: String): Unit = Unit

            override fun onRequestSuccess(result: Any?): Unit {
                // Fresh data may bring new form definitions, so the engine version check is
                // re-armed before the list is rebuilt.
                this@TransferListFragment.checkTransferEngineVersionSupported = true
                this@TransferListFragment.updateTransfers()
                var layout: SwipeRefreshLayout = requireView().findViewById<View>(ViewIds.transferSwipeLayout) as SwipeRefreshLayout
                layout.setRefreshing(false)
                layout = requireView().findViewById<View>(ViewIds.transferEmptySwipeLayout) as SwipeRefreshLayout
                layout.setRefreshing(false)
            }
        }, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement
        // TransferActivityListener.
        this.listener = context as TransferActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, neither onCreateOptionsMenu nor onPrepareOptionsMenu is called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater): Unit {
        inflater.inflate(R.menu.menu_transfer_list, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Until this runs, searchView is null and clearSearchText returns at once.
        this.searchView = MenuItemCompat.getActionView(menu.findItem(R.id.transferSearchMenuItem)) as SearchView
        this.searchView!!.setOnQueryTextListener(this)
        // Color.parseColor throws IllegalArgumentException if the stored accent text colour cannot
        // be parsed.
        this.searchView!!.queryHint = requireContext().getString(R.string.search)
        (this.searchView!!.findViewById<View>(R.id.search_src_text) as EditText).setTextColor(Color.parseColor(this.da.accentTextColor))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_transfer_list, container, false)
    }

    override fun onDestroyView(): Unit {
        super.onDestroyView()
    }

    /**
     * Each sort item sets its key and flips the order, even when the key changes; for example,
     * name Ascending followed by a tap on date/time gives last_submitted Descending.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.transferHelpMenuItem -> {
                showInfoDialog(this.da, null, true)
                return true
            }
            R.id.transferRefreshMenuItem -> {
                refreshTransfers()
                return true
            }
            R.id.transferSortDateTimeMenuItem -> {
                this.transferListSortOptions.sortKey = "last_submitted"
                this.transferListSortOptions.sortOrder = if (this.transferListSortOptions.sortOrder === SortOrder.Ascending) SortOrder.Descending else SortOrder.Ascending
                this.da.transferListSortOptions = this.transferListSortOptions
                // Triggers onPrepareOptionsMenu so the arrow moves to the active item;
                // updateTransfers then reloads the list in the new order.
                requireActivity().invalidateOptionsMenu()
                updateTransfers()
                return true
            }
            R.id.transferSortFormNameMenuItem -> {
                this.transferListSortOptions.sortKey = "name"
                this.transferListSortOptions.sortOrder = if (this.transferListSortOptions.sortOrder === SortOrder.Ascending) SortOrder.Descending else SortOrder.Ascending
                this.da.transferListSortOptions = this.transferListSortOptions
                requireActivity().invalidateOptionsMenu()
                updateTransfers()
                return true
            }
            else -> return false
        }
    }

    /**
     * Clears both spinners and cancels the in-flight refresh by the same tag it was issued with.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.transferSwipeLayout).setRefreshing(false)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout).setRefreshing(false)
        TransportManager.getInstance().cancelRequest(CANCEL_REFRESH)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Unit {
        super.onPrepareOptionsMenu(menu)
        // Keys other than these two leave the menu titles as inflated.
        when (transferListSortOptions.sortKey) {
            "last_submitted" -> configSortMenuItem(menu, R.id.transferSortDateTimeMenuItem)
            "name" -> configSortMenuItem(menu, R.id.transferSortFormNameMenuItem)
        }
    }

    /**
     * Returning false leaves the SearchView's default handling in place after filtering.
     */
    override fun onQueryTextChange(query: String): Boolean {
        this.adapter?.filter?.filter(query)
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        this.adapter?.filter?.filter(query)
        return false
    }

    /**
     * Uses the default force of false, so the help dialog appears automatically only while the
     * data access reports it has not yet been shown.
     */
    override fun onResume() {
        super.onResume()
        if (this.isVisible) {
            showInfoDialog(this.da)
        }
    }

    /**
     * Only the first visible row is saved, and only while the view exists.
     */
    override fun onSaveInstanceState(outState: Bundle): Unit {
        super.onSaveInstanceState(outState)
        val listView = view?.findViewById<ListView>(ViewIds.transferListView)
        if (listView != null) {
            // Read back in onViewCreated.
            outState.putInt(LIST_VERTICAL_POS, listView.firstVisiblePosition)
        }
        outState.putBoolean(CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED, this.checkTransferEngineVersionSupported)
    }

    /**
     * Dismisses any showing help dialog before the fragment stops and drops the reference so a
     * later show starts fresh.
     */
    override fun onStop(): Unit {
        super.onStop()
        val dialog = this.dialogInfo
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
        this.dialogInfo = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?): Unit {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is restored on a first creation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LIST_VERTICAL_POS)) {
                val verticalPos = savedInstanceState.getInt(LIST_VERTICAL_POS)
                // Posted so the selection is applied after updateTransfers, at the end of this
                // method, has filled the adapter.
                requireView().findViewById<ListView>(ViewIds.transferListView).post({ requireView().findViewById<ListView>(ViewIds.transferListView).setSelection(verticalPos) })
            }
            // getBoolean returns false if the key is absent, which would skip the version check
            // until the next successful refresh.
            this.checkTransferEngineVersionSupported = savedInstanceState.getBoolean(CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED)
        }
        initSwipeLayout(requireView().findViewById<View>(ViewIds.transferSwipeLayout) as SwipeRefreshLayout)
        initSwipeLayout(requireView().findViewById<View>(ViewIds.transferEmptySwipeLayout) as SwipeRefreshLayout)
        // The adapter must exist before updateTransfers runs, because that method returns without
        // doing anything while it is null.
        this.adapter = CustomTransferListAdapter(requireContext())
        requireView().findViewById<ListView>(ViewIds.transferListView).adapter = this.adapter
        requireView().findViewById<ListView>(ViewIds.transferListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Unit {
                // Removed forms produce only onRemovedTransferSelected; every other status
                // produces onTransferSelected, and any status other than Read also produces
                // onUnreadTransferSelected.
                val item = if (this@TransferListFragment.adapter != null) this@TransferListFragment.adapter!!.getItem(position) else null
                if (item != null && this@TransferListFragment.listener != null) {
                    val transferForm = item as TransferForm
                    if (transferForm.syncStatus === SyncStatusType.Removed) {
                        this@TransferListFragment.listener!!.onRemovedTransferSelected(transferForm.formHeaderId)
                        return
                    }
                    this@TransferListFragment.listener!!.onTransferSelected(transferForm.formHeaderId, transferForm.syncStatus)
                    if (transferForm.syncStatus === SyncStatusType.Read) return
                    this@TransferListFragment.listener!!.onUnreadTransferSelected(transferForm.formHeaderId)
                }
            }
        })
        // The empty view is the second swipe layout, so refresh by pulling still works when the
        // list has no rows.
        requireView().findViewById<ListView>(ViewIds.transferListView).emptyView = requireView().findViewById<View>(ViewIds.transferEmptySwipeLayout) as SwipeRefreshLayout
        (requireView().findViewById<View>(ViewIds.transferListInfoButton) as ImageView).setOnClickListener(object : android.view.View.OnClickListener {
            public override fun onClick(view: View?) {
                showInfoDialog(this@TransferListFragment.da, null, true)
            }
        })
        updateTransfers()
    }

    /**
     * force bypasses the stored "already shown" flag; a given activity takes precedence over
     * this.activity, and whichever is used must be a BaseActionBarActivity with a push receiver.
     */
    fun showInfoDialog(da: IDataAccess, activity: Activity? = null, force: Boolean = false): Unit {
        if (force || !da.transferListHelpShown) {
            val activity = if (activity != null) activity as BaseActionBarActivity else this.activity as BaseActionBarActivity
            val pushReceivedBroadcastReceiver = activity.pushReceivedBroadcastReceiver
            // Push broadcast processing is turned off before the dialog is shown, and the help is
            // marked shown so automatic display happens only once.
            pushReceivedBroadcastReceiver!!.disablePushReceivedBroadcastProcessing()
            da.setTransferListHelpShown()
            this.dialogInfo = DialogInfo(activity, DialogInfo.TYPE_ORDER, null, null)
            this.dialogInfo!!.show()
        }
    }

    /**
     * With no adapter yet, nothing happens; otherwise the engine check runs at most once per
     * arming.
     */
    fun updateTransfers(): Unit {
        val listAdapter = this.adapter
        if (listAdapter != null) {
            if (this.checkTransferEngineVersionSupported) {
                this.checkTransferEngineVersionSupported = false
                // On an unsupported engine version the list is left unchanged, a message is shown
                // and the host is asked to abort; the flag stays false, so repeated calls skip the
                // check.
                if (!da.checkTransferFormDefinitionsEngineVersionSupported()) {
                    BaseFragment.Log.error("Transfer list aborted due to transfer engine engine version not supported")
                    Utilities.showMessage(requireContext(), resources.getString(R.string.module_engine_error))
                    if (this.listener != null) {
                        this.listener!!.fragmentAbort()
                    }
                    return
                }
            }
            // Clearing the query first keeps a stale filter from hiding rows of the reloaded list.
            clearSearchText()
            // Uses the same sort options object that the menu edits, so the order matches the
            // arrow shown.
            val list = this.da.getTransferFormsList(false, this.transferListSortOptions)
            BaseFragment.Log.debug("TransferListFragment.updateTransfers(): transferForms.size={}", list.size)
            listAdapter.updateList(list)
        }
    }

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransfersListFragment"
        /**
         * Bundle key for checkTransferEngineVersionSupported, written in onSaveInstanceState and
         * read in onViewCreated.
         */
        private const val CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED = "check_transfer_engine_version_supported"
        /**
         * Request tag shared by refreshTransfers and onPause.
         */
        const val CANCEL_REFRESH = "cancel_refresh"
        /**
         * Bundle key for the first visible list position.
         */
        private const val LIST_VERTICAL_POS = "list_vertical_pos"

        /**
         * Takes no arguments; all state comes from the data access or from saved instance state.
         */
        @JvmStatic
        fun newInstance(): TransferListFragment {
            return TransferListFragment()
        }
    }
}
