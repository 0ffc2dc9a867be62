/*
 * Lists crew members, lets the user narrow the list by typing and check entries, then asks the
 * view model to remove the checked ones. onCreate builds the view model and starts reading crew
 * members. onViewCreated connects the adapter, search field and bottom bar, and observes two
 * streams: crewMembers, which feeds the adapter, and status, which drives the progress and alert
 * dialogs. When removal finishes, the fragment posts an empty result under FRAGMENT_RESULTS and
 * pops back, so the previous screen can react.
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
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.adapter.CrewTimekeepingRemoveCrewMemberAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingRemoveCrewMemberFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingRemoveCrewMemberFragmentViewModel.Status
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingRemoveCrewMemberViewModelFactory
import com.sollaren.customappbuilder.ui.viewmodel.StatusEvent
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CrewTimekeepingRemoveCrewMemberFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener,
  TextWatcher, AlertDialogFragment.Listener {
  companion object {
    private val Log: Logger = LoggerFactory.getLogger(CrewTimekeepingRemoveCrewMemberFragment::class.java)

    /**
     * Request key of the empty result posted once removal finishes; a listener registered under
     * this key receives only that signal.
     */
    const val FRAGMENT_RESULTS = "crew_remove_fragment_results"
  }

  /**
   * Assigned only in onViewCreated. onTextChanged and the remove menu item read it, so they depend
   * on the view having been created first.
   */
  private lateinit var adapter: CrewTimekeepingRemoveCrewMemberAdapter
  private lateinit var viewModel: CrewTimekeepingRemoveCrewMemberFragmentViewModel

  /**
   * Scoped to this fragment through ViewModelProvider, so the instance outlives configuration
   * changes; the factory supplies the application context, data access and API client.
   */
  private fun createViewModel(): CrewTimekeepingRemoveCrewMemberFragmentViewModel {
    val app = requireContext().applicationContext

    val dataAccess = DataAccess.getInstance()
    val cabApiClient = TransportManager.getInstance().cabApiClient

    val factory = CrewTimekeepingRemoveCrewMemberViewModelFactory(app, dataAccess, cabApiClient)

    return ViewModelProvider(this, factory)
      .get(CrewTimekeepingRemoveCrewMemberFragmentViewModel::class.java)
  }

  private fun handleStatus(statusEvent: StatusEvent<Status>?) {
    // A null event, or any status not listed here, only logs an error.
    when (statusEvent?.content) {
      Status.REMOVE_CREW_MEMBER -> {
        showProgressDialog(R.string.removing_crew_members)
      }
      Status.REMOVE_CREW_MEMBER_FINISHED -> {
        closeProgressDialog()
        // The result bundle is empty, so receivers learn that removal finished but not which
        // members were removed.
        val result = bundleOf()
        setFragmentResult(FRAGMENT_RESULTS, result)
        findNavController().popBackStack()
      }
      Status.REMOVE_CREW_MEMBER_ERROR -> {
        closeProgressDialog()
        // Zero dialog id and extras are passed; dialogDismissed ignores them, so closing the alert
        // just leaves the user on the list.
        showAlertDialog(0, viewModel.errorMessage, 0L, 0L)
      }
      Status.NO_CREW_SELECTED_ERROR -> {
        // No progress dialog is open in this case, so none is closed before the alert.
        showAlertDialog(0, R.string.select_crew_members, 0L, 0L)
      }
      else -> Log.error("handleStatus(): Idle status")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.debug("onCreate(): Enter")

    viewModel = createViewModel()
    // Started here rather than in onViewCreated, so the read runs per onCreate and not again each
    // time the view is recreated.
    viewModel.launchReadCrewMembers()

    setHasOptionsMenu(true)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_crew_timekeeping_remove_crew_member, container, false)

  override fun onNavigationItemSelected(item: MenuItem): Boolean =
      when (item.itemId) {
        R.id.crew_timekeeping_remove_crew_member_cancel_menu_item -> {
          findNavController().popBackStack()
          true
        }
        R.id.crew_timekeeping_remove_crew_member_remove_menu_item -> {
          // The checked set is taken at the moment of the tap; the outcome arrives later through
          // the status observer.
          viewModel.removeCrewMembers(adapter.checkedCrewMembers)
          true
        }
        else -> false
      }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
      when (item.itemId) {
        android.R.id.home -> {
          findNavController().popBackStack()
          true
        }
        else -> super.onOptionsItemSelected(item)
      }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val list = view.findViewById<RecyclerView>(R.id.crew_timekeeping_remove_crew_member_list)

    list.layoutManager = LinearLayoutManager(requireContext())
    list.setHasFixedSize(true)

    val context = requireContext()
    // Inflated against the list without being attached, then handed to the adapter, which controls
    // when it is shown.
    val emptyListView = getEmptyListView(requireContext(), list)
    adapter = CrewTimekeepingRemoveCrewMemberAdapter(context, emptyListView)

    list.adapter = adapter

    val divider = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
    val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)

    if (drawable != null) {
      divider.setDrawable(drawable)
    }

    list.addItemDecoration(divider)

    // Tied to viewLifecycleOwner, so the observers stop when the view is destroyed and are not
    // stacked when it is recreated.
    viewModel.status.observe(viewLifecycleOwner) { handleStatus(it) }
    viewModel.crewMembers.observe(viewLifecycleOwner) {
      adapter.updateCrewMembers(it)
    }

    val searchField = view.findViewById<EditText>(R.id.crew_timekeeping_remove_crew_member_search_field)
    searchField.addTextChangedListener(this)

    val bottomNavBar = view.findViewById<BottomNavigationView>(R.id.crew_timekeeping_remove_crew_member_bottom_nav_bar)
    // The safe call skips wiring when the bar is not found, which leaves the cancel and remove
    // items without a handler.
    bottomNavBar?.setOnItemSelectedListener(this)
  }

  override fun afterTextChanged(s: Editable?) = Unit

  override fun dialogDismissed(dialogId: Int, extra1: Long, extra2: Long) = Unit

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // Each keystroke refilters the adapter with the whole current text, not just the change.
    adapter.filter.filter(s.toString())
  }

  /**
   * The list is the parent only for layout parameters; attachToRoot false keeps the view out of
   * the list's hierarchy.
   */
  private fun getEmptyListView(
    context: Context,
    parentView: ViewGroup
  ): TextView =
      LayoutInflater.from(context).inflate(
          R.layout.list_no_results_found_message, parentView, false
      ) as TextView
}
