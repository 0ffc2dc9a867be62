/*
 * Shows the crew members as a checkable, searchable list that swipe-to-refresh reloads, and walks
 * the user from choosing members through a form to submitting. The ViewModel is the single source
 * of state, and the fragment reacts to its one-shot StatusEvent values in handleStatus by toggling
 * the refresh spinner and the bottom buttons, showing dialogs, launching the form activity or
 * leaving the screen. Dismissing some dialogs continues the flow in dialogDismissed, and the form
 * activity's result is handed back to the ViewModel for submission. While the fragment is resumed,
 * a local broadcast forces a crew refresh. When submission completes, a fragment result is posted
 * and navigation pops back to the landing fragment.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.TimekeepingEvent
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingFormActivity
import com.sollaren.customappbuilder.ui.adapter.CrewTimekeepingCrewChooserAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingCrewChooserFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingCrewChooserViewModelFactory
import com.sollaren.customappbuilder.ui.viewmodel.StatusEvent
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CrewTimekeepingCrewChooserFragment : BaseFragment(),
    NavigationBarView.OnItemSelectedListener,
    SearchView.OnQueryTextListener, AlertDialogFragment.Listener {

    /**
     * Navigation arguments; only nextTimekeepingStatusJson is read, and it is passed to the
     * ViewModel on every onCreate.
     */
    private val args by navArgs<CrewTimekeepingCrewChooserFragmentArgs>()

    private lateinit var viewModel: CrewTimekeepingCrewChooserFragmentViewModel
    private lateinit var adapter: CrewTimekeepingCrewChooserAdapter

    private lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * Bottom navigation items, assigned at the end of onViewCreated; handleStatus disables them
     * while a refresh runs so nothing is submitted or cancelled mid-load.
     */
    private lateinit var submitButton: MenuItem
    private lateinit var cancelButton: MenuItem

    private lateinit var searchView: SearchView

    /**
     * ViewModelProvider scopes the instance to this fragment, so a recreated fragment gets the
     * existing ViewModel; the factory is only used when no instance exists yet.
     */
    private fun createViewModel(): CrewTimekeepingCrewChooserFragmentViewModel {
        val application = requireContext().applicationContext
        return ViewModelProvider(this, CrewTimekeepingCrewChooserViewModelFactory(application ,
            DataAccess.getInstance(), TransportManager.getInstance().cabApiClient)
        )[CrewTimekeepingCrewChooserFragmentViewModel::class.java]
    }

    private fun handleStatus(status: StatusEvent<CrewTimekeepingCrewChooserFragmentViewModel.Status?>?) {
        Log.debug("handleStatus: Enter(): {}", status?.peekContent())
        // Each StatusEvent is acted on once. peekContent above only logs it, while
        // getContentIfNotHandled consumes it, so an event that has already been handled yields null
        // and falls to the else branch.
        when(status?.getContentIfNotHandled()) {
            CrewTimekeepingCrewChooserFragmentViewModel.Status.IDLE -> {
                swipeContainer.isRefreshing = false
                submitButton.isEnabled = true
                cancelButton.isEnabled = true
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.ERROR_REFRESHING_CREW_MEMBERS -> {
                swipeContainer.isRefreshing = false
                submitButton.isEnabled = true
                cancelButton.isEnabled = true
                // When the user is not a crew leader, id 0 is passed; dialogDismissed has no
                // branch for 0, so closing that dialog does nothing further, while the crew-leader
                // id sends the user back.
                showAlertDialog(
                    if (viewModel.notCrewLeader) DIALOG_ID_USER_NOT_CREW_LEADER_ERROR else 0,
                    viewModel.errorMessage, 0L, 0L)
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.REFRESHING_CREW_MEMBERS -> {
                swipeContainer.isRefreshing = true
                submitButton.isEnabled = false
                cancelButton.isEnabled = false
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.ERROR_NO_CREW_SELECTED -> {
                // DIALOG_ID_SELECT_USERS has no branch in dialogDismissed, so after this prompt
                // the user stays on the list to pick members.
                showAlertDialog(DIALOG_ID_SELECT_USERS, R.string.select_crew_members, 0L, 0L)
            }
            // Only the spinner is stopped here; the submit and cancel buttons keep whatever state
            // they had.
            CrewTimekeepingCrewChooserFragmentViewModel.Status.SUBMISSIONS_PENDING -> {
                Snackbar.make(requireView(), R.string.status_submissions_pending, Snackbar.LENGTH_LONG).show()
                swipeContainer.isRefreshing = false
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.SHOW_FORM -> {
                showForm(viewModel.firstTimekeepingEvent)
            }
            // Both multi-form dialogs open the form only once dismissed, through dialogDismissed,
            // not here.
            CrewTimekeepingCrewChooserFragmentViewModel.Status.SHOW_MULTI_FORM_INTRO_DIALOG -> {
                showAlertDialog(DIALOG_ID_MULTI_FORM_INTRO, R.string.crew_tk_multi_form_intro_msg, 0L, 0L)
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.SHOW_MULTI_FORM_DIALOG -> {
                showAlertDialog(DIALOG_ID_MULTI_FORM, R.string.crew_tk_multi_form_msg, 0L, 0L)
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.SUBMISSION_COMPLETE -> {
                // The result must be set before popping so a listener for FRAGMENT_RESULTS
                // receives DELAY_REFRESH = true; popBackStack with inclusive false keeps the
                // landing fragment and removes everything above it.
                setFragmentResult(FRAGMENT_RESULTS, bundleOf(DELAY_REFRESH to true))
                findNavController().popBackStack(R.id.crew_timekeeping_landing_fragment, false)
            }
            CrewTimekeepingCrewChooserFragmentViewModel.Status.TIMEKEEPING_FORM_ENGINE_VERSION_ERROR -> {
                Utilities.showMessage(context, getString(R.string.module_engine_error))
            }
            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    /**
     * Ignores any intent whose action does not match; a match calls refreshCrewMembers(true),
     * unlike the swipe and initial refreshes, which use the default argument.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!Utilities.validateIntentAction(intent,
                    "com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING", null)) {
                return
            }
            Log.debug("onReceive(): Update crew timekeeping broadcast received")
            viewModel.refreshCrewMembers(true)
        }
    }

    /**
     * Paired with the unregister in onPause, so broadcasts are acted on only while the fragment is
     * resumed and LocalBroadcastManager does not keep holding this receiver afterwards.
     */
    private fun registerUpdateCrewTimekeepingBroadcastReceiver() {
        Log.debug("registerUpdateCrewTimekeepingBroadcastReceiver(): Enter")
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        val intentFilter = IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * The event goes to CrewTimekeepingFormActivity under the "timekeeping_event" extra; its
     * outcome returns through startFormActivity, not through this method.
     */
    private fun showForm(timekeepingEvent: TimekeepingEvent) {
        Log.debug("showForm(): timekeepingEvent={}", timekeepingEvent)
        val intent = Intent(requireActivity(), CrewTimekeepingFormActivity::class.java)
        intent.putExtra("timekeeping_event", timekeepingEvent)
        startFormActivity.launch(intent)
    }

    private fun unRegisterUpdateCrewTimekeepingBroadcastReceiver() {
        Log.debug("unRegisterUpdateCrewTimekeepingBroadcastReceiver(): Enter")
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

    /**
     * Dialogs are told apart only by dialogId. tag1 and tag2 are ignored, so any way of
     * dismissing triggers the follow-up.
     */
    override fun dialogDismissed(dialogId: Int, tag1: Long, tag2: Long) {
        when(dialogId) {
            DIALOG_ID_USER_NOT_CREW_LEADER_ERROR -> {
                requireActivity().onBackPressed()
            }
            DIALOG_ID_MULTI_FORM_INTRO, DIALOG_ID_MULTI_FORM -> {
                showForm(viewModel.firstTimekeepingEvent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        viewModel = createViewModel()
        if (viewModel.status.value?.peekContent() == CrewTimekeepingCrewChooserFragmentViewModel.Status.REFRESHING_CREW_MEMBERS) {
            // discard any initial refreshing status set by the ViewModel
            viewModel.status.value?.markHandled()
        }

        // Runs on every onCreate, including when ViewModelProvider hands back a retained
        // ViewModel.
        viewModel.setNextTimekeepingStatus(args.nextTimekeepingStatusJson)
        // Crew members are fetched only on the first load for this ViewModel. A ViewModel kept by
        // ViewModelProvider across recreation skips the fetch, and readCrewMembers defers the fetch
        // until the stored crew is shown and the ViewModel reports idle.
        if (viewModel.initialLoad) {
            viewModel.readCrewMembers {
                viewModel.refreshCrewMembers()
            }
        }

        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true)
    }

    /**
     * Called again each time invalidateOptionsMenu runs after crew data changes, which rebuilds
     * the SearchView and reattaches this fragment as its query listener.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_crew_timekeeping_crew_chooser_kebab, menu)
        super.onCreateOptionsMenu(menu, inflater)
        val searchMenuItem = menu.findItem(R.id.crew_timekeeping_crew_chooser_search_menu_item)
        val searchView = searchMenuItem.actionView as SearchView
        this.searchView = searchView
        searchView.setOnQueryTextListener(this)
        searchView.queryHint = requireContext().getString(R.string.search)
        // Reaches the inner EditText of the AppCompat SearchView by its library id so text and
        // hint can take the ViewModel's accent colour.
        val searchText =
            searchView.findViewById<View>(androidx.appcompat.R.id.search_src_text) as EditText
        searchText.setTextColor(viewModel.accentTextColor)
        searchText.setHintTextColor(viewModel.accentTextColor)
    }

    /**
     * Returning true tells the bottom navigation view the selection was handled; unknown ids
     * return false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.crew_timekeeping_crew_chooser_submit_menu_item -> {
                submitCrewStatus()
                true
            }
            R.id.crew_timekeeping_crew_chooser_cancel_menu_item -> {
                findNavController().popBackStack()
                true
            }
            else -> false
        }
    }

    /**
     * The toolbar Up button pops the back stack like Cancel; every other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            findNavController().popBackStack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        unRegisterUpdateCrewTimekeepingBroadcastReceiver()
    }

    override fun onResume() {
        super.onResume()
        registerUpdateCrewTimekeepingBroadcastReceiver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list: RecyclerView = view.findViewById(R.id.crew_timekeeping_crew_chooser_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.setHasFixedSize(true)

        // The header checkbox is nullable, so a layout without it still works; checking it sets
        // every row to its new state, and the lambda given to the adapter clears it whenever the
        // adapter calls back.
        val selectAll: CheckBox? = view.findViewById(R.id.crew_timekeeping_crew_chooser_title_checkbox)
        // The empty-results view is inflated with the list as parent only for layout params and is
        // not attached to it.
        adapter = CrewTimekeepingCrewChooserAdapter(requireContext(), getEmptyListView(requireContext(),list), viewModel.crewMembers, {
            selectAll?.isChecked = false
        })
        selectAll?.setOnClickListener { view1 ->
            adapter.setAllChecks((view1 as CheckBox).isChecked)
        }
        list.adapter = adapter
        val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)?.let {
            dividerItemDecoration.setDrawable(it)
        }
        list.addItemDecoration(dividerItemDecoration)

        swipeContainer = view.findViewById(R.id.crew_timekeeping_crew_chooser_list_swipe_container)
        // A manual swipe reloads with the default argument, the same call used on first load.
        swipeContainer.setOnRefreshListener {
            viewModel.refreshCrewMembers()
        }
        swipeContainer.setColorSchemeResources(R.color.android_blue,
            R.color.android_green,
            R.color.red)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed; on
        // recreation the latest StatusEvent is redelivered, but a consumed event yields null and
        // does not act twice.
        viewModel.status.observe(viewLifecycleOwner) {
            handleStatus(it)
        }

        viewModel.nextStatusNameLiveData.observe(viewLifecycleOwner) {
            val textView = view.findViewById<TextView>(R.id.crew_timekeeping_crew_chooser_title)
            textView?.text = it
        }

        // The adapter is refreshed with each new crew list, and the options menu is rebuilt
        // because of this data change.
        viewModel.crewMembersLiveData.observe(viewLifecycleOwner) {
            adapter.updateCrewMemberContainers(it)
            // update kebab menu on data set changed/updated
            requireActivity().invalidateOptionsMenu()
        }

        val bottomNavBarView = view.findViewById<BottomNavigationView>(R.id.crew_timekeeping_crew_chooser_bottom_nav_bar)
        bottomNavBarView?.setOnItemSelectedListener(this)
        // Assigned after the status observer is registered; LiveData delivers only once the view
        // lifecycle reaches STARTED, after onViewCreated returns, so handleStatus finds these set.
        submitButton = bottomNavBarView.menu.findItem(R.id.crew_timekeeping_crew_chooser_submit_menu_item)
        cancelButton = bottomNavBarView.menu.findItem(R.id.crew_timekeeping_crew_chooser_cancel_menu_item)

    }

    /**
     * Registered in a property initializer, which meets the rule that activity result callbacks be
     * registered before the fragment is created. On RESULT_OK, the "form_data_json" extra (null
     * when the intent or the extra is missing) goes to the ViewModel for submission; any other
     * result code submits nothing.
     */
    private val startFormActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            Log.debug("showForm(): result ok")
            val formDataJson = result.data?.getStringExtra("form_data_json")
            viewModel.submitCrewStatsusWithFormData(formDataJson)
        } else {
            Log.debug("showForm(): result not ok")
        }
    }

    /**
     * Submit and change both filter the adapter, so the list narrows while typing; Filter.filter
     * runs the filtering off the main thread and publishes the results back on it.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        adapter.filter.filter(query)
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        adapter.filter.filter(newText)
        return true
    }

    private fun getEmptyListView(context: Context, parentView: ViewGroup): TextView {

        return LayoutInflater
            .from(context)
            .inflate(R.layout.list_no_results_found_message, parentView, false)
                as TextView
    }

    /**
     * Sends the ViewModel's crew list; the outcome (no crew selected, form, multi-form dialogs,
     * complete) comes back only as a status event.
     */
    private fun submitCrewStatus() {
        viewModel.submitCrewStatus(viewModel.crewMembers)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_crew_timekeeping_crew_chooser, container, false)
    }

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(CrewTimekeepingCrewChooserFragment::class.java)
        /**
         * Dialog ids matched in dialogDismissed; 0 is used for dialogs that need no follow-up.
         */
        private const val DIALOG_ID_SELECT_USERS = 100
        private const val DIALOG_ID_MULTI_FORM_INTRO = 101
        private const val DIALOG_ID_MULTI_FORM = 102
        const val DIALOG_ID_USER_NOT_CREW_LEADER_ERROR = 1

        /**
         * Fragment result key and the boolean flag set in it when submission completes.
         */
        const val FRAGMENT_RESULTS = "crew_chooser_fragment_results"
        const val DELAY_REFRESH = "delay_refresh"

    }
}
