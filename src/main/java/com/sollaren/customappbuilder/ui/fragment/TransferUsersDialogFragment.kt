/*
 * Lets the user pick a transfer target from a list of users fetched from the server and narrowed
 * by a search field. newInstance flattens the user and group ids into comma-separated strings, and
 * requestTransferUsers parses them back for the API call. requestListener handles the result: an
 * error shows a message and dismisses; a non-empty response is sorted by name, fed to the adapter
 * and re-filtered; an empty response opens an alert whose dismissal reports that no users are
 * available. onAttach finds the callback receiver as the target fragment. selectedItemIndex tracks
 * the chosen row and is cleared whenever the search text changes; confirm hands that row's user to
 * the receiver.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.TransferUser
import com.sollaren.customappbuilder.models.TransferUsersResponse
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.adapter.CustomTransferUserAdapter
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

class TransferUsersDialogFragment : BaseDialogFragment(), AlertDialogFragment.Listener {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment"

        private const val USER_IDS = "user_ids"
        private const val GROUP_IDS = "group_ids"
        private const val SEARCH_TEXT = "search_text"

        /**
         * Ids are joined with commas, so [3, 7] becomes "3,7" and an empty list becomes an empty
         * string, which requestTransferUsers turns into null.
         */
        @JvmStatic fun newInstance(userIds: List<Int>, groupIds: List<Long>): TransferUsersDialogFragment {
            val instance = TransferUsersDialogFragment()
            val arguments = Bundle()
            arguments.putString(USER_IDS, userIds.joinToString(","))
            arguments.putString(GROUP_IDS, groupIds.joinToString(","))
            instance.arguments = arguments
            return instance
        }
    }

    private var adapter: CustomTransferUserAdapter? = null
    private var listener: Listener? = null
    /**
     * Holds a ListView position, or -1 when no row is selected.
     */
    private var selectedItemIndex = -1

    /**
     * Reverses the joining done in newInstance: "3,7" becomes [3, 7], and a null or empty string
     * becomes null. The strings come only from newInstance, so every piece parses as a number.
     */
    private fun requestTransferUsers() {
        val arguments = arguments
        var userIds = arguments!!.getString(USER_IDS)
        val integerUserIds = if (userIds == null || userIds.isEmpty()) null else userIds.split(",").toList().map { it.toInt() }
        var groupIds = arguments.getString(GROUP_IDS)
        val longGroupIds = if (groupIds == null || groupIds.isEmpty()) null else groupIds.split(",").toList().map { it.toLong() }
        val transportManager = TransportManager.getInstance()
        val cabApiClient = transportManager.getCabApiClient()
        // requestListener is declared below this method, but it is initialised when the fragment
        // is constructed, well before onViewCreated calls this method.
        cabApiClient.getTransferUsers(integerUserIds, longGroupIds, TAG, requestListener)
    }

    private val requestListener = object : RequestListener {
        override  fun onRequestError(transportError: TransportError?) {
            // The message is shown before any checks; errors that are unauthorized, forbidden or
            // gone are also saved as a login error, and every error path ends in dismiss.
            Utilities.showMessage(MainApp.getAppContext(), transportError.toString())
            if (transportError == null) {
                throw NullPointerException()
            } else if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                DataAccess.getInstance().saveLoginError(transportError)
            }
            dismiss()
        }

        override fun onRequestProgress(message: String) {
        }

        override fun onRequestSuccess(responseInfo: Any) {
            val response = responseInfo as TransferUsersResponse
            val size = response.size
            if (size > 0) {
                // Sorting is skipped for a single entry; with several entries, rows are ordered by
                // name.
                if(response.size > 1) {
                    response.sortBy { it.name }
                }
                val list = requireView().findViewById<ListView>(ViewIds.transferUsersListView)
                // The please-wait view is detached and hidden so that a search matching no rows
                // does not bring the waiting text back.
                list.emptyView = null
                requireView().findViewById<TextViewRobotoMedium>(ViewIds.transferUsersPleaseWait).visibility = View.GONE
                val adapter = adapter
                if (adapter != null) {
                    adapter.updateList(response)
                    // Text typed or restored before the response arrived is applied again, so the
                    // refreshed list matches the search field.
                    if (requireView().findViewById<EditText>(ViewIds.transferUsersSearchField).text.length > 0) {
                        val filter = adapter.filter
                        filter.filter(requireView().findViewById<EditText>(ViewIds.transferUsersSearchField).text)
                    }
                }
            } else {
                // An empty response opens an alert targeted at this fragment, so closing it calls
                // dialogDismissed here.
                val alertDialog = AlertDialogFragment.newInstance(0, R.string.no_transfer_users, R.string.submit, 0L, 0L)
                alertDialog.setTargetFragment(this@TransferUsersDialogFragment, 0)
                alertDialog.show(parentFragmentManager, "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment")
            }
        }
    }

    /**
     * requestCode and the two arguments are ignored. Without a receiver, nothing happens and this
     * dialog stays open after the alert closes.
     */
    override fun dialogDismissed(requestCode: Int, argument1: Long, argument2: Long) {
        if (listener != null) {
            listener!!.onNoTransferUsersAvailable()
            dismiss()
        }
    }

    /**
     * The receiver is the target fragment; if there is none, or it does not implement Listener,
     * confirm does nothing and the no-users path never closes this dialog.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val listener = targetFragment
        if (listener is Listener) {
            this.listener = listener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val window = dialog!!.window ?: throw NullPointerException()
        window.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_transfer_users, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The search text is saved so that onViewCreated can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val searchField = requireView().findViewById<EditText>(ViewIds.transferUsersSearchField)
        val searchText = searchField.text.toString()
        outState.putString(SEARCH_TEXT, searchText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The text is restored before the watcher is attached, and while the adapter is still
        // null, so restoring does not trigger a filter; the success handler applies it once data
        // arrives.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(SEARCH_TEXT)) {
            requireView().findViewById<EditText>(ViewIds.transferUsersSearchField).setText(savedInstanceState.getString(SEARCH_TEXT))
        }
        requireView().findViewById<EditText>(ViewIds.transferUsersSearchField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Filtering changes which rows sit at each position, so the selection is cleared to
            // keep an old index from pointing at a different user.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                adapter?.filter?.filter(s.toString())
                selectedItemIndex = -1
                adapter?.setSelectedIndex(selectedItemIndex)
            }
        })
        requireView().findViewById<Button>(ViewIds.transferUsersClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
        requireView().findViewById<Button>(ViewIds.transferUsersConfirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (listener != null) {
                    // With no valid selection, a null item shows the select error and the dialog
                    // stays open.
                    val transferUser = adapter?.getItem(selectedItemIndex)
                    if (transferUser != null) {
                        listener!!.onTransferUserSelected(transferUser as TransferUser)
                        dismiss()
                    } else {
                        Utilities.showMessage(MainApp.getAppContext(), getString(R.string.transfer_users_select_error))
                    }
                }
            }
        })
        val context = requireContext()
        val adapter = CustomTransferUserAdapter(context)
        this.adapter = adapter
        requireView().findViewById<ListView>(ViewIds.transferUsersListView).adapter = adapter;
        // The please-wait text acts as the empty view, so it shows until the first non-empty
        // response arrives.
        requireView().findViewById<ListView>(ViewIds.transferUsersListView).emptyView = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transferUsersPleaseWait)
        requireView().findViewById<ListView>(ViewIds.transferUsersListView).onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedItemIndex = position
                this@TransferUsersDialogFragment.adapter?.setSelectedIndex(position)
            }
        }
        // The request is sent last, after the adapter is attached, because the success handler
        // fills that adapter.
        requestTransferUsers()
    }

    /**
     * Implemented by the target fragment, which receives either the chosen user or notice that no
     * users exist.
     */
    interface Listener {
        fun onNoTransferUsersAvailable()
        fun onTransferUserSelected(transferUser: TransferUser)
    }
}
