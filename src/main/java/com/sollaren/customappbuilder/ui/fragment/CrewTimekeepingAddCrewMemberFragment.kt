/*
 * Shows a searchable list of crew members and adds the one the user taps, then returns to the
 * previous screen. onCreate builds the view model and starts a search with no query. onViewCreated
 * then wires up the list, the search field and the observers. Typing runs a new search, and
 * scrolling near the end of the list asks for the next page. Status events from the view model
 * drive the refresh spinner, the progress dialog and the error alerts. When an add finishes, the
 * fragment posts an empty result under FRAGMENT_RESULTS and pops itself off the back stack. The
 * view model must exist before onViewCreated, because the adapter's tap callback and the observers
 * both use it.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.adapter.CrewTimekeepingAddCrewMemberAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingAddCrewMemberFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingAddCrewMemberViewModelFactory
import com.sollaren.customappbuilder.ui.viewmodel.StatusEvent
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import org.slf4j.LoggerFactory

class CrewTimekeepingAddCrewMemberFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener,
    TextWatcher, AlertDialogFragment.Listener {

    companion object {
        private val Log = LoggerFactory.getLogger(CrewTimekeepingAddCrewMemberFragment::class.java)
        /**
         * Number of rows from the end of the list at which the next page is requested; with 50
         * rows loaded, loading starts once the last visible row reaches index 40.
         */
        private const val LIST_SCROLL_LOAD_THRESHOLD = 10
        /**
         * Key for the empty result bundle posted after a crew member is added; the bundle carries
         * no data, so its arrival is the only signal.
         */
        const val FRAGMENT_RESULTS = "crew_add_fragment_results"
    }

    /**
     * The lateinit fields below are set in onCreate or onViewCreated, and any use before that
     * throws.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var viewModel: CrewTimekeepingAddCrewMemberFragmentViewModel
    private lateinit var adapter: CrewTimekeepingAddCrewMemberAdapter
    private lateinit var swipeContainer: SwipeRefreshLayout

    private fun createViewModel(): CrewTimekeepingAddCrewMemberFragmentViewModel {
        // The provider is scoped to this fragment, so every call during the fragment's life
        // returns the same view model, built once by the factory from the application context, the
        // data-access singleton and the API client.
        return ViewModelProvider(
            this,
            CrewTimekeepingAddCrewMemberViewModelFactory(
                requireContext().applicationContext,
                DataAccess.getInstance(),
                TransportManager.getInstance().cabApiClient
            )
        ).get(
            CrewTimekeepingAddCrewMemberFragmentViewModel::class.java
        )
    }

    private fun handleStatus(event: StatusEvent<CrewTimekeepingAddCrewMemberFragmentViewModel.Status>?) {
        // A null event, an event with null content, or any status not listed here falls through to
        // the else branch and is only logged.
        when (event?.content) {
            CrewTimekeepingAddCrewMemberFragmentViewModel.Status.SEARCH_START -> {
                swipeContainer.isRefreshing = true
                // Drops the rows already shown so that the rows which arrive for this search
                // through searchResults are not shown after the old ones.
                adapter.clearSearchResults()
            }
            CrewTimekeepingAddCrewMemberFragmentViewModel.Status.SEARCH_FINISHED -> swipeContainer.isRefreshing =
                false
            CrewTimekeepingAddCrewMemberFragmentViewModel.Status.SEARCH_ERROR -> {
                swipeContainer.isRefreshing = false
                // Dialog id 0 and zero extras are passed here; dialogDismissed ignores them, so
                // closing the alert has no further effect.
                showAlertDialog(0, viewModel.errorMessage, 0L, 0L)
            }
            CrewTimekeepingAddCrewMemberFragmentViewModel.Status.ADD_CREW_MEMBER -> {
                showProgressDialog(R.string.adding_crew_member)
            }
            CrewTimekeepingAddCrewMemberFragmentViewModel.Status.ADD_CREW_MEMBER_FINISHED -> {
                closeProgressDialog()
                // The result is set before popping so the previous screen's listener receives it
                // when that screen comes back.
                setFragmentResult(
                    FRAGMENT_RESULTS,
                    bundleOf()
                )
                findNavController().popBackStack()
            }
            CrewTimekeepingAddCrewMemberFragmentViewModel.Status.ADD_CREW_MEMBER_ERROR -> {
                closeProgressDialog()
                showAlertDialog(0, viewModel.errorMessage, 0L, 0L)
            }
            else -> Log.error("handleStatus(): Idle status")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.debug("onCreate(): Enter")

        viewModel = createViewModel()
        // Runs in onCreate rather than onViewCreated, so the first search happens once per
        // fragment instance and not again when only the view is recreated.
        viewModel.searchCrewMembers()

        // Required so the toolbar's up button reaches onOptionsItemSelected.
        setHasOptionsMenu(true)
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Cancel pops without setting a result, so the previous screen gets nothing under
            // FRAGMENT_RESULTS.
            R.id.crew_timekeeping_add_crew_member_cancel_menu_item -> {
                findNavController().popBackStack()
                true
            }
            else -> false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                findNavController().popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linearLayoutManager = LinearLayoutManager(requireContext())
        val recyclerView =
            view.findViewById<RecyclerView>(R.id.crew_timekeeping_add_crew_member_list).apply {
                this.layoutManager = linearLayoutManager
                setHasFixedSize(true)
            }
        adapter =
            CrewTimekeepingAddCrewMemberAdapter(requireContext(), getEmptyListView(requireContext(), recyclerView)) {
                // A tapped row is handed to addCrewMember, which then reports ADD_CREW_MEMBER and
                // later one of its outcome statuses through handleStatus.
                viewModel.addCrewMember(it)
            }
        recyclerView.adapter = adapter

        // Set list divider
        val dividerDecoration = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        val dividerDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)
        // When the drawable cannot be loaded, the decoration keeps its default divider.
        if (dividerDrawable != null) {
            dividerDecoration.setDrawable(dividerDrawable)
        }
        recyclerView.addItemDecoration(dividerDecoration)
        recyclerView.addOnScrollListener(getOnScrollListener())

        // Configure pull to refresh animation
        swipeContainer =
            view.findViewById<SwipeRefreshLayout>(R.id.crew_timekeeping_add_crew_member_list_swipe_container)
                .apply {
                    // Pull-to-refresh is turned off for the user; the spinner is only shown and
                    // hidden by handleStatus.
                    isEnabled = false
                    setColorSchemeResources(
                    R.color.android_blue,
                    R.color.android_green,
                    R.color.red
                )
            }

        // The observers are tied to the view lifecycle so they detach when the view is destroyed;
        // swipeContainer and adapter are assigned above because handleStatus and the results
        // callback use them.
        viewModel.status.observe(viewLifecycleOwner) { handleStatus(it) }
        viewModel.searchResults.observe(viewLifecycleOwner) { adapter.addSearchResults(it) }

        view.findViewById<EditText>(R.id.crew_timekeeping_add_crew_member_search_field).addTextChangedListener(this)

        // The safe call leaves the listener unset when the layout has no bottom navigation bar.
        view.findViewById<BottomNavigationView>(R.id.crew_timekeeping_add_crew_member_bottom_nav_bar)
            ?.setOnItemSelectedListener(this)

    }

    private fun getEmptyListView(context: Context, parentView: ViewGroup): TextView {
        // Inflated against the list only for layout parameters and not attached; the adapter
        // decides when it is shown.
        val textView = LayoutInflater.from(context)
            .inflate(R.layout.list_no_results_found_message, parentView, false) as TextView
        return textView
    }

    inner class OnScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can trigger paging; upward or horizontal movement does
            // nothing.
            if (dy > 0) {
                // Scrolling vertically
                val visibleItemCount = linearLayoutManager.childCount
                val totalItemCount = linearLayoutManager.itemCount
                val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                // Example: 5 visible rows starting at position 36 with 50 total gives 41 >= 40, so
                // the next page is requested; this check repeats on every downward scroll event
                // while past the threshold.
                if (visibleItemCount + firstVisibleItemPosition >= (totalItemCount - LIST_SCROLL_LOAD_THRESHOLD)) {
                    Log.debug("onScrolled(): Scrolling threshold reached - loading next page")
                    viewModel.loadNextPage()
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }
    }

    private fun getOnScrollListener(): OnScrollListener {
        return OnScrollListener()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_crew_timekeeping_add_crew_member, container, false)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each edit searches with the field's whole current text, not just the changed characters.
        viewModel.searchCrewMembers(s.toString())
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun dialogDismissed(dialogId: Int, extra1: Long, extra2: Long) {
    }
}
