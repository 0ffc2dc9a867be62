/*
 * Shows a crew leader's crew members in a searchable, sortable list, keeps it current and opens
 * the screens that act on those members. A fragment-scoped view model owns the data: its status
 * events drive the swipe spinner and the enabled state of the update-status button, and its crew
 * list feeds the adapter. That button's enabled state then gates row clicks and the kebab menu
 * items. Refreshes are started by first launch, pull to refresh, results from the add and remove
 * screens, and a local broadcast received only while resumed. A one-second main-thread timer
 * repeatedly asks the adapter to update its rows.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.models.CrewMemberContainer
import com.sollaren.customappbuilder.models.ModuleType
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivity
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity
import com.sollaren.customappbuilder.ui.adapter.CrewTimekeepingLandingAdapter
import com.sollaren.customappbuilder.ui.dialog.DialogInfo
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingLandingFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingLandingFragmentViewModel.Status
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingLandingViewModelFactory
import com.sollaren.customappbuilder.ui.viewmodel.StatusEvent
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import org.slf4j.LoggerFactory

/**
 * Represents the landing screen for Crew Timekeeping.
 */
class CrewTimekeepingLandingFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener, SearchView.OnQueryTextListener, AlertDialogFragment.Listener {
    companion object {
        private val Log = LoggerFactory.getLogger(CrewTimekeepingLandingFragment::class.java)
        /**
         * Delay between adapter updates in startListUpdateTimer; the same value delays the first
         * tick, so rows first update one second after the first list arrives.
         */
        const val PERIODIC_LIST_UPDATE_RATE_MS = 1000L // one second
        /**
         * Passed as the alert dialog id when the user is not a crew leader, so dialogDismissed can
         * tell that dialog apart from the id 0 dialogs, which it ignores.
         */
        const val DIALOG_ID_USER_NOT_CREW_LEADER_ERROR = 1
    }

    /**
     * Supplies companyModuleId, used to load init data, and moduleVersion, which is forwarded with
     * companyModuleId to the status chooser.
     */
    private val args: CrewTimekeepingLandingFragmentArgs by navArgs()
    /**
     * Assigned at the end of onViewCreated; handleStatus, row clicks and onPrepareOptionsMenu all
     * read it, so none of them may run before the view is created.
     */
    private lateinit var updateStatusButton: MenuItem
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var viewModel: CrewTimekeepingLandingFragmentViewModel
    private var adapter: CrewTimekeepingLandingAdapter? = null
    /**
     * Stays null until the first crew list arrives; once set it is never cleared here, so
     * startListUpdateTimer starts only one update loop for this fragment instance.
     */
    private var handler: Handler? = null
    private var searchView: SearchView? = null
    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is created; an OK result from the timekeeping screen re-reads the crew
     * list, and any other result changes nothing.
     */
    private val startTimekeepingActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            Log.debug("showTimekeepingScreenActivityResult(): result ok")
            viewModel.readCrewMembers()
        } else {
            Log.debug("showTimekeepingScreenActivityResult(): result not ok")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")
        viewModel = createViewModel()
        // If the retained view model still holds an unhandled refreshing event, marking it handled
        // stops the observer attached in onViewCreated from replaying it, because handleStatus
        // reads through getContentIfNotHandled.
        if (viewModel.status.value?.peekContent() == CrewTimekeepingLandingFragmentViewModel.Status.REFRESHING_CREW_MEMBERS) {
            viewModel.status.value?.markHandled()
        }
        viewModel.readInitData(args.companyModuleId)
        // On first run the stored list is read, and refreshCrewMembers is passed as the callback
        // of that read.
        if (viewModel.firstRun) {
            viewModel.readCrewMembers { viewModel.refreshCrewMembers() }
        }

        setHasOptionsMenu(true)

        // Result from CrewTimekeepingCrewChooserFragment.
        setFragmentResultListener("crew_chooser_fragment_results") { _, bundle ->
            Log.debug("resultListener(): CrewTimekeepingCrewChooserFragment")
            // The chooser's result only triggers a re-read of the crew list when it sets
            // delay_refresh; with the flag missing or false, nothing is reloaded.
            if (bundle.getBoolean("delay_refresh", false)) {
                viewModel.readCrewMembers()
            }
        }

        // Result from CrewTimekeepingAddCrewMemberFragment.
        setFragmentResultListener("crew_add_fragment_results") { _, _ ->
            Log.debug("resultListener(): CrewTimekeepingAddCrewMemberFragment")
            // Adding or removing members goes through the view model's refresh, not only a re-read
            // of stored data.
            refreshCrewMembers()
        }

        // Result from CrewTimekeepingRemoveCrewMemberFragment.
        setFragmentResultListener("crew_remove_fragment_results") { _, _ ->
            Log.debug("resultListener(): CrewTimekeepingRemoveCrewMemberFragment")
            refreshCrewMembers()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_crew_timekeeping_landing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.crew_timekeeping_landing_list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)

        // Message view handed to the adapter for an empty list.
        val emptyView = getEmptyListView(requireContext(), recyclerView)
        // A row tap opens timekeeping only while the update-status button is enabled; handleStatus
        // disables it during a refresh, so taps made while the list is being refreshed are
        // ignored.
        adapter = CrewTimekeepingLandingAdapter(requireContext(), { crewMemberContainer ->
            if (updateStatusButton.isEnabled) {
                showTimekeepingScreen(crewMemberContainer)
            }
        }, emptyView)
        recyclerView.adapter = adapter
        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)?.let { divider.setDrawable(it) }
        recyclerView.addItemDecoration(divider)

        swipeContainer = view.findViewById(R.id.crew_timekeeping_landing_list_swipe_container)
        // Pull to refresh calls the view model directly with the default, so a pending-submissions
        // status still shows its snackbar.
        swipeContainer.setOnRefreshListener {
            viewModel.refreshCrewMembers()
        }
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
            R.color.android_blue,
            R.color.android_green,
            R.color.red
        )

        viewModel.status.observe(viewLifecycleOwner) { event: StatusEvent<Status>? ->
            handleStatus(event)
        }

        // Each list emission replaces the adapter data, starts the update timer if it is not
        // running, rebuilds the menu because the crew leader's add and remove permissions may have
        // changed, and shows the help dialog if it is still due.
        viewModel.crewMembers.observe(viewLifecycleOwner) { result ->
            adapter?.updateCrewMemberContainerList(result)
            startListUpdateTimer()
            requireActivity().invalidateOptionsMenu()
            showInfoDialog(forceShow = false)
        }

        val helpImageView = view.findViewById<ImageView>(R.id.crew_timkeeping_landing_help)
        helpImageView.setOnClickListener {
            // Forcing the dialog shows help on demand even after it has been shown once, as long
            // as a crew leader is known.
            showInfoDialog(forceShow = true)
        }

        val bottomNavigationView = view.findViewById<BottomNavigationView>(R.id.crew_timekeeping_landing_bottom_nav_bar)
        bottomNavigationView.setOnItemSelectedListener(this)
        updateStatusButton = bottomNavigationView.menu.findItem(R.id.crew_timekeeping_landing_update_status_menu_item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_crew_timekeeping_landing_kebab, menu)
        super.onCreateOptionsMenu(menu, inflater)

        val searchItem = menu.findItem(R.id.crew_timekeeping_landing_search_menu_item)
        // The cast fails with a ClassCastException if the menu resource gives this item a
        // different action view type.
        val view = searchItem.actionView as SearchView
        searchView = view
        view.setOnQueryTextListener(this)
        view.queryHint = requireContext().getString(R.string.search)

        // Set the search text and hint color to the accent color.
        val searchText = view.findViewById<View>(androidx.appcompat.R.id.search_src_text) as EditText
        searchText.setTextColor(viewModel.accentColor)
        searchText.setHintTextColor(viewModel.accentColor)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Only the active sort option gets a direction mark, applied through configSortMenuItem;
        // with no matching option, the titles are left unchanged.
        when (viewModel.sortOption) {
            CrewTimekeepingLandingFragmentViewModel.SortOption.NAME -> {
                configSortMenuItem(
                    menu,
                    R.id.crew_timekeeping_landing_sort_by_name_menu_item
                )
            }

            CrewTimekeepingLandingFragmentViewModel.SortOption.STATUS -> {
                configSortMenuItem(
                    menu,
                    R.id.crew_timekeeping_landing_sort_by_status_menu_item
                )
            }

            CrewTimekeepingLandingFragmentViewModel.SortOption.DATE -> {
                configSortMenuItem(
                    menu,
                    R.id.crew_timekeeping_landing_sort_by_date_menu_item
                )
            }

            else -> {
            }
        }

        // Disable Submissions menu item if the user cannot set the status.
        val submissions = menu.findItem(R.id.crew_timekeeping_landing_submissions_menu_item)
        // Visibility of the add and remove items comes from the crew leader's permissions, and
        // enabled state from the button. For example, a leader allowed to add sees the item during
        // a refresh, but it is disabled.
        submissions.setEnabled(updateStatusButton.isEnabled)

        // Disable the Add Crew Members menu item if the user cannot set the status.
        val addMembers = viewModel.crewLeader?.permissions?.addMembers == true
        val add = menu.findItem(R.id.crew_timekeeping_landing_add_crew_member_menu_item)
        add.isVisible = addMembers
        add.isEnabled = updateStatusButton.isEnabled

        // Disable the Remove Crew Members menu item if the user cannot set the status.
        val removeMembers = viewModel.crewLeader?.permissions?.removeMembers == true
        val remove = menu.findItem(R.id.crew_timekeeping_landing_remove_crew_member_menu_item)
        remove.isVisible = removeMembers
        remove.isEnabled = updateStatusButton.isEnabled

        Log.debug("onPrepareOptionsMenu(): add members={}, remove members={}", addMembers, removeMembers)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The update-status entry is the only bottom bar item handled; returning false for others
        // tells the bar not to select them.
        return if (item.itemId == R.id.crew_timekeeping_landing_update_status_menu_item) {
            showStatusChooserScreen()
            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.crew_timekeeping_landing_submissions_menu_item -> {
                showSubmissionHistoryScreen()
                return true
            }

            R.id.crew_timekeeping_landing_add_crew_member_menu_item -> {
                showAddCrewMemberScreen()
                return true
            }

            R.id.crew_timekeeping_landing_remove_crew_member_menu_item -> {
                showRemoveCrewMemberScreen()
                return true
            }

            R.id.crew_timekeeping_landing_sort_by_name_menu_item -> {
                // The sort option is stored, and the menu is invalidated so onPrepareOptionsMenu
                // moves the direction mark. The stored list is re-read only when no swipe refresh
                // is showing.
                viewModel.updateListSortOptions(CrewTimekeepingLandingFragmentViewModel.SortOption.NAME, true)
                requireActivity().invalidateOptionsMenu()
                if (!swipeContainer.isRefreshing) {
                    viewModel.readCrewMembers()
                }
                return true
            }

            R.id.crew_timekeeping_landing_sort_by_status_menu_item -> {
                viewModel.updateListSortOptions(CrewTimekeepingLandingFragmentViewModel.SortOption.STATUS, true)
                requireActivity().invalidateOptionsMenu()
                if (!swipeContainer.isRefreshing) {
                    viewModel.readCrewMembers()
                }
                return true
            }

            R.id.crew_timekeeping_landing_sort_by_date_menu_item -> {
                viewModel.updateListSortOptions(CrewTimekeepingLandingFragmentViewModel.SortOption.DATE, true)
                requireActivity().invalidateOptionsMenu()
                if (!swipeContainer.isRefreshing) {
                    viewModel.readCrewMembers()
                }
                return true
            }

            android.R.id.home -> {
                // The toolbar up button behaves like the system back button.
                requireActivity().onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The update broadcast is registered on resume and removed on pause, so broadcasts sent
        // while the screen is paused or stopped are not received and trigger no refresh.
        registerUpdateCrewTimekeepingBroadcastReceiver()
    }

    override fun onPause() {
        super.onPause()
        unRegisterUpdateCrewTimekeepingBroadcastReceiver()
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Typing and submitting both pass the text to the adapter's filter, so the list narrows as
        // the user types; a null adapter or filter skips it.
        adapter?.filter?.filter(newText)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        adapter?.filter?.filter(query)
        return true
    }

    override fun dialogDismissed(dialogId: Int, extra1: Long, extra2: Long) {
        when (dialogId) {
            // Dismissing the not-crew-leader error leaves the screen; dialogs with id 0 fall
            // through and nothing happens.
            DIALOG_ID_USER_NOT_CREW_LEADER_ERROR -> {
                requireActivity().onBackPressed()
            }
        }
    }

    private fun configSortMenuItem(menu: Menu, menuItemId: Int) {
        // Ascending selects the first indicator character; any other order selects the second.
        val sortIndicator = if (viewModel.sortOrder == SortOrder.Ascending) "\u2193" else "\u2191"
        // The chosen item's title gets the indicator and the other two get an empty argument. For
        // example, sorting by date in ascending order marks only the date title and clears name
        // and status.
        when (menuItemId) {
            R.id.crew_timekeeping_landing_sort_by_name_menu_item -> {
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_name_menu_item).title = requireContext().getString(R.string.name_sort_order, sortIndicator)
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_status_menu_item).title = requireContext().getString(R.string.status_sort_order, "")
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_date_menu_item).title = requireContext().getString(R.string.date_sort_order, "")
            }

            R.id.crew_timekeeping_landing_sort_by_status_menu_item -> {
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_name_menu_item).title = requireContext().getString(R.string.name_sort_order, "")
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_status_menu_item).title = requireContext().getString(R.string.status_sort_order, sortIndicator)
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_date_menu_item).title = requireContext().getString(R.string.date_sort_order, "")
            }

            R.id.crew_timekeeping_landing_sort_by_date_menu_item -> {
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_name_menu_item).title = requireContext().getString(R.string.name_sort_order, "")
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_status_menu_item).title = requireContext().getString(R.string.status_sort_order, "")
                menu.findItem(R.id.crew_timekeeping_landing_sort_by_date_menu_item).title = requireContext().getString(R.string.date_sort_order, sortIndicator)
            }
        }
    }

    private fun createViewModel(): CrewTimekeepingLandingFragmentViewModel {
        // The application context goes to the factory so the view model, which is scoped to this
        // fragment and survives configuration changes, does not hold onto the activity's context.
        val context = requireContext().applicationContext
        val dataAccess = DataAccess.getInstance()
        val transportCabApiClient = TransportManager.getInstance().cabApiClient
        val factory = CrewTimekeepingLandingViewModelFactory(context, dataAccess, transportCabApiClient)
        val provider = ViewModelProvider(this, factory)
        return provider[CrewTimekeepingLandingFragmentViewModel::class.java]
    }

    private fun getEmptyListView(context: Context, parent: ViewGroup): TextView {
        val layoutInflater = LayoutInflater.from(context)
        // Don't attach to parent, RecyclerView doesn't support the use of addView().
        return layoutInflater.inflate(R.layout.list_no_results_found_message, parent, false) as TextView
    }

    private fun handleStatus(event: StatusEvent<Status>?) {
        Log.debug("handleStatus: Enter(): {}", event?.peekContent())
        // A null event or one already handled yields null and lands in the else branch, so
        // replayed or consumed events are logged as invalid instead of being applied twice.
        when (event?.getContentIfNotHandled()) {
            Status.REFRESHING_CREW_MEMBERS -> {
                swipeContainer.isRefreshing = true
                // Disabling the button during a refresh blocks row taps, status updates and, after
                // the menu is rebuilt, the submissions, add and remove items.
                updateStatusButton.setEnabled(false)
                requireActivity().invalidateOptionsMenu()
            }

            Status.IDLE -> {
                swipeContainer.isRefreshing = false
                updateStatusButton.setEnabled(true)
                requireActivity().invalidateOptionsMenu()
            }

            Status.ERROR_REFRESHING_CREW_MEMBERS -> {
                swipeContainer.isRefreshing = false
                updateStatusButton.setEnabled(true)
                // Only a not-crew-leader failure uses a dialog id that sends the user back on
                // dismissal; other errors show the message and keep the screen.
                val dialogId = if (viewModel.notCrewLeader) DIALOG_ID_USER_NOT_CREW_LEADER_ERROR else 0
                showAlertDialog(dialogId, viewModel.errorMessage, 0, 0)
                requireActivity().invalidateOptionsMenu()
            }

            Status.SUBMISSIONS_PENDING -> {
                // Let the user know that the list can't be refreshed while submissions are pending.
                Snackbar.make(requireView(), R.string.status_submissions_pending, Snackbar.LENGTH_LONG).show()
                // Only the spinner is stopped here; the button state is left as it was.
                swipeContainer.isRefreshing = false
            }

            Status.TIMEKEEPING_MODULE_ENGINE_VERSION_ERROR -> {
                // An unsupported module engine version shows a message and leaves the screen
                // instead of showing the list.
                Utilities.showMessage(context, resources.getString(R.string.module_engine_error))
                requireActivity().onBackPressed()
            }

            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    /**
     * Refreshes the crew members.
     *
     * @param suppressSubmissionPendingErrorMessage If true, then suppress the error message that is shown when there are pending submissions.
     */
    fun refreshCrewMembers(suppressSubmissionPendingErrorMessage: Boolean = false) {
        Log.debug("refreshCrewMembers(): suppressSubmissionPendingErrorMessage={}", suppressSubmissionPendingErrorMessage)
        // The broadcast receiver passes true, while the add and remove results use the default
        // false.
        viewModel.refreshCrewMembers(suppressSubmissionPendingErrorMessage)
    }

    private fun registerUpdateCrewTimekeepingBroadcastReceiver() {
        Log.debug("registerUpdateCrewTimekeepingBroadcastReceiver(): Enter")
        val filter = IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, filter)
    }

    /**
     * Initialized at construction, so the same receiver object is registered in onResume and
     * unregistered in onPause. Intents whose action does not validate against the update action
     * are ignored.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING", null)) {
                return
            }
            Log.debug("onReceive(): Update crew timekeeping broadcast received")
            // Refreshes started by this broadcast suppress the pending-submissions message.
            refreshCrewMembers(suppressSubmissionPendingErrorMessage = true)
        }
    }

    private fun showAddCrewMemberScreen() {
        // The Add crew member screen requires network data communications.
        val networkDataAvailable = NetworkMonitor.getInstance().isNetworkDataAvailable
        Log.debug("showAddCrewMemberScreen(): network={}", networkDataAvailable)
        // Without network data the user gets an alert with id 0, which dialogDismissed ignores,
        // and stays on this screen.
        if (networkDataAvailable) {
            val action = CrewTimekeepingLandingFragmentDirections.actionToCrewTimekeepingAddCrewMemberFragment()
            findNavController().navigate(action)
        } else {
            showAlertDialog(0, getString(R.string.no_network_error), 0, 0)
        }
    }

    private fun showInfoDialog(forceShow: Boolean) {
        val crewLeaderSet = viewModel.crewLeader != null
        val crewLeaderPermissionAdd = viewModel.crewLeader?.permissions?.addMembers == true
        val crewLeaderPermissionRemove = viewModel.crewLeader?.permissions?.removeMembers == true
        val crewLeaderPermissionAddRemove = crewLeaderPermissionAdd && crewLeaderPermissionRemove

        // Without a crew leader, no dialog is shown, not even when forced.
        if (crewLeaderSet) {
            if (!forceShow) {
                if (viewModel.helpShown) {
                    // Unless forced, the dialog is skipped once general help has been shown,
                    // except when the leader can both add and remove and that help has not been
                    // shown yet. For example, with help shown, both permissions and add/remove
                    // help not yet shown, the dialog appears and both flags are then marked.
                    if (!crewLeaderPermissionAddRemove || viewModel.addRemoveHelpShown) {
                        return
                    }
                }
            }
            Log.debug("showInfoDialog(): Showing, forceShow={}, addRemovePerms={}", forceShow, crewLeaderPermissionAddRemove)
            // The dialog variant depends only on whether the leader has both add and remove
            // permissions.
            val infoDialog = DialogInfo(requireActivity(), if (crewLeaderPermissionAddRemove) 7 else 6, null, null)
            infoDialog.show()
            viewModel.markHelpShown()
            if (crewLeaderPermissionAddRemove) {
                viewModel.markAddRemoveHelpShown()
            }
        } else {
            Log.debug("showInfoDialog(): Not a crew leader yet")
        }
    }

    /**
     * Unlike the add screen, this navigation does not check the network first.
     */
    private fun showRemoveCrewMemberScreen() {
        Log.debug("showRemoveCrewMemberScreen(): Enter")
        val action = CrewTimekeepingLandingFragmentDirections.actionToCrewTimekeepingRemoveCrewMemberFragment()
        findNavController().navigate(action)
    }

    private fun showStatusChooserScreen() {
        Log.debug("showStatusChooserScreen(): companyModuleId={}, version={}", args.companyModuleId, args.moduleVersion)
        val action = CrewTimekeepingLandingFragmentDirections.actionToCrewTimekeepingStatusChooserFragment(args.companyModuleId, args.moduleVersion)
        findNavController().navigate(action)
    }

    private fun showSubmissionHistoryScreen() {
        Log.debug("showSubmissionHistoryScreen(): Enter")
        val intent = Intent(requireActivity(), SubmissionHistoryActivity::class.java)
        // The module type is passed as the enum constant's name string.
        intent.putExtra("module_type", ModuleType.CrewTimekeeping.name)
        startActivity(intent)
    }

    private fun showTimekeepingScreen(container: CrewMemberContainer) {
        Log.debug("showTimekeepingScreen(): Enter")
        val intent = Intent(requireActivity(), TimekeepingActivity::class.java)
        intent.putExtra("module", viewModel.timekeepingModule)
        // The crew member is passed as JSON along with the module; launching through
        // startTimekeepingActivity makes an OK result re-read the list.
        intent.putExtra("crew_member_json", container.crewMember.toJson())
        startTimekeepingActivity.launch(intent)
    }

    private fun startListUpdateTimer() {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
            val runnable: Runnable = object : Runnable {
                override fun run() {
                    // Each tick updates the adapter and schedules the next one only while the
                    // lifecycle is at least CREATED. Once the fragment is destroyed, the chain
                    // stops, and because handler stays non-null, it is not restarted by this
                    // instance.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        adapter?.update()
                        handler?.postDelayed(this, PERIODIC_LIST_UPDATE_RATE_MS)
                    }
                }
            }
            // The first tick is delayed by one period; later list emissions see a non-null handler
            // and start no second loop.
            handler?.postDelayed(runnable, PERIODIC_LIST_UPDATE_RATE_MS)
        }
    }

    private fun unRegisterUpdateCrewTimekeepingBroadcastReceiver() {
        Log.debug("unRegisterUpdateCrewTimekeepingBroadcastReceiver(): Enter")
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }
}
