/*
 * Shows a list of timekeeping statuses and, when one is tapped, moves on to the crew chooser
 * screen with that status passed along as JSON. onCreate builds the view model and starts loading
 * statuses for the module id and version taken from the navigation arguments. onViewCreated then
 * sets up the list, its adapter and divider, and observes the view model so each new status list
 * refreshes the adapter. The view model is assigned in onCreate, which runs before onViewCreated
 * reads it. Cancel on the bottom bar and the toolbar home arrow both pop the back stack.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.TimekeepingStatus
import com.sollaren.customappbuilder.ui.adapter.CrewTimekeepingStatusChooserAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingStatusChooserFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingStatusChooserViewModelFactory
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import org.slf4j.LoggerFactory

class CrewTimekeepingStatusChooserFragment : BaseFragment(),
                                             NavigationBarView.OnItemSelectedListener
{
    companion object
    {
        private val Log = LoggerFactory.getLogger(CrewTimekeepingStatusChooserFragment::class.java)
    }

    //*****************
    //Private Variables
    //*****************
    private lateinit var viewModel : CrewTimekeepingStatusChooserFragmentViewModel
    // Assigned again in onViewCreated every time the view is rebuilt, so it always belongs to the
    // current RecyclerView.
    private lateinit var adapter : CrewTimekeepingStatusChooserAdapter
    // Read lazily from the fragment's arguments; a missing key makes the first access throw
    // IllegalArgumentException.
    private val args : CrewTimekeepingStatusChooserFragmentArgs by navArgs()

    //***************
    //Private Methods
    //***************
    private fun createViewModel(): CrewTimekeepingStatusChooserFragmentViewModel
    {
        val appContext = requireContext().applicationContext
        val dataAccess = DataAccess.getInstance()

        val factory = CrewTimekeepingStatusChooserViewModelFactory(appContext, dataAccess)
        // The provider is scoped to this fragment, so the same view model instance is returned
        // across configuration changes; the factory is only used when no instance exists yet.
        return ViewModelProvider(this, factory)[CrewTimekeepingStatusChooserFragmentViewModel::class.java]
    }

    private fun showCrewChooserScreen(timekeepingStatus : TimekeepingStatus)
    {
        Log.debug("showCrewChooserScreen(): Enter")

        // The navigation action carries the status as a string argument, so it is serialized here
        // before navigating.
        val timekeepingStatusJson = timekeepingStatus.toJson()
        val action =
            CrewTimekeepingStatusChooserFragmentDirections.actionToCrewTimekeepingCrewChooserFragment(timekeepingStatusJson)
        findNavController().navigate(action)
    }

    //Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        Log.debug("onCreate(): Enter")

        //Init Data
        viewModel = createViewModel()
        // Runs in onCreate, so loading starts once per fragment instance rather than each time the
        // view is rebuilt from the back stack.
        viewModel.launchReadTimekeepingStatuses(args.companyModuleId, args.moduleVersion)

        // Required for onOptionsItemSelected to receive the toolbar home item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_crew_timekeeping_status_chooser,
                         container,
                         false)

    // Handles bottom bar selections. Returning true marks the item as handled; only the cancel
    // item is handled, and every other item returns false.
    override fun onNavigationItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            R.id.crew_timekeeping_status_chooser_cancel_menu_item ->
            {
                findNavController().popBackStack()

                true
            }
            else ->
            {
                false
            }
        }
    }

    // The home (up) arrow leaves the screen the same way cancel does; other items go to the
    // default handling.
    override fun onOptionsItemSelected(item : MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                findNavController().popBackStack()

                true
            }
            else ->
            {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view : View,
                               savedInstanceState : Bundle?)
    {
        super.onViewCreated(view,
                            savedInstanceState)

        //Set the recycler view, layout manager, and adapter for the timekeeping status list.
        val recyclerView = view.findViewById<RecyclerView>(R.id.crew_timekeeping_status_chooser_list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Tells the RecyclerView that changes to the adapter's contents do not change its own
        // size, so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true)

        // The adapter calls this lambda with the status of the tapped row.
        adapter = CrewTimekeepingStatusChooserAdapter { timekeepingStatus -> showCrewChooserScreen(timekeepingStatus) }
        recyclerView.adapter = adapter

        val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)
        // getDrawable can return null; in that case the decoration keeps its default divider.
        drawable?.let()
        {
            itemDecoration.setDrawable(it)
        }

        recyclerView.addItemDecoration(itemDecoration)

        // Bound to viewLifecycleOwner so updates stop when the view is destroyed and the adapter
        // of a dead view is never touched; the latest list is delivered again when a new view
        // starts observing.
        viewModel.statuses.observe(viewLifecycleOwner)
        {
            statuses ->

            adapter.updateTimekeepingStatuses(statuses)
        }

        // Listen for the bottom nav bar's cancel item, if the bar is present.
        val bottomNavBar = view.findViewById<BottomNavigationView>(R.id.crew_timekeeping_status_chooser_bottom_nav_bar)
        // findViewById returns null if the layout has no bottom bar, and the safe call then skips
        // the listener.
        bottomNavBar?.setOnItemSelectedListener(this)
    }
}
