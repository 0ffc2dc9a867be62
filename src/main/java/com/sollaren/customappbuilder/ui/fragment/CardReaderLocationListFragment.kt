/*
 * Lets the user choose a card reader location and returns its id to the screen that opened this
 * one. Locations are requested in onCreate through a fragment-scoped view model, and again on each
 * swipe-to-refresh. Every emission of the locations live data replaces the adapter's contents and
 * stops the refresh spinner. Tapping a location posts its id as a fragment result and pops one
 * entry. The bottom-bar cancel item and the up button return to the collect-payment destination
 * without setting a result.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.adapter.CardReaderLocationAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocationListFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocationListViewModelFactory
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

class CardReaderLocationListFragment : BaseFragment(),
    NavigationBarView.OnItemSelectedListener {

    /**
     * These are the result key names; the click handler uses the same literal values, so a
     * listener registered with these constants receives the id.
     */
    companion object {
        const val FRAGMENT_RESULTS = "card_reader_location_list_fragment_results"
        const val CARD_READER_LOCATION_ID = "card_reader_location_id"
    }

    private lateinit var viewModel: CardReaderLocationListFragmentViewModel

    /**
     * The application context keeps the retained view model from referencing the activity.
     */
    private fun createViewModel(): CardReaderLocationListFragmentViewModel {
        val context = requireContext().applicationContext

        return ViewModelProvider(this,
            CardReaderLocationListViewModelFactory(context)
        )[CardReaderLocationListFragmentViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        // This is called again after recreation, so locations are fetched anew on the retained
        // view model.
        viewModel.getReaderLocations()
        // This is required for the up button to reach onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_card_reader_location_list, container, false)

    override fun onNavigationItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.card_reader_location_list_cancel_menu_item -> {
                // With inclusive false, collect-payment stays on the stack and everything above it
                // is removed, with no fragment result set.
                findNavController().popBackStack(R.id.collect_payment_fragment, false)
                true
            }
            else -> false
        }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            findNavController().popBackStack(R.id.collect_payment_fragment, false)
            true
        } else super.onOptionsItemSelected(item)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // parseColor throws if the accent color string is not in a format it accepts.
        view.findViewById<FrameLayout>(R.id.card_reader_location_list_divider1).setBackgroundColor(
            Color.parseColor(
                DataAccess.getInstance().getAccentColor()
            )
        )
        val list = view.findViewById<RecyclerView>(R.id.card_reader_location_list)

        list.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
        }

        // The view is not attached to the list; the list only supplies its layout parameters.
        val emptyListView = getEmptyListView(requireContext(), list)
        // Unlike the cancel path, this sets the result first and then pops only this screen, so
        // the previous destination receives the id.
        val adapter = CardReaderLocationAdapter({ location ->
            setFragmentResult("card_reader_location_list_fragment_results", bundleOf("card_reader_location_id" to location.id))
            findNavController().popBackStack()
        }, emptyListView)
        list.adapter = adapter

        (view.findViewById<View>(R.id.card_reader_location_list_swipe_container) as SwipeRefreshLayout)
            .apply {
                // Each pull asks for the locations again; the spinner is cleared only in the
                // observer below, when locations emits.
                this.setOnRefreshListener { viewModel.getReaderLocations() }
                setColorSchemeResources(
                    R.color.android_blue,
                    R.color.android_green,
                    R.color.red)

                // The observer is registered inside apply so isRefreshing refers to the swipe
                // layout. Each emission, whether from the onCreate request or from a refresh, ends
                // the refresh indicator.
                viewModel.locations.observe(viewLifecycleOwner) {
                    adapter.updateLocations(it)
                    isRefreshing = false
                }
            }

        // The ?. call leaves the bar unwired if the layout lacks it.
        view.findViewById<BottomNavigationView>(R.id.card_reader_location_list_bottom_nav_bar)
            ?.setOnItemSelectedListener(this)
    }

    private fun getEmptyListView(context: Context, parentView: ViewGroup): TextView {
        // The cast needs the root of that layout to be a TextView.
        return LayoutInflater.from(context).inflate(R.layout.card_reader_location_list_empty_message, parentView, false) as TextView
    }
}
