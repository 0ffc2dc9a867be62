/*
 * Lets the user pick a card reader found by discovery and hands that choice back to the screen
 * that opened this one. Discovery starts in onCreate through a view model scoped to this fragment.
 * Once the view exists, the readers live data fills the list adapter, and the bluetoothDisabled
 * live data can raise an alert. Choosing a reader stops discovery, posts the reader's JSON as a
 * fragment result and pops one entry. Cancelling from the bottom bar or the up button stops
 * discovery and returns to the collect-payment destination, and so does dismissing the alert.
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
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.adapter.CardReaderListAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderListFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderListViewModelFactory
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

/**
 * A fragment that displays a list of card readers that can be connected to.
 */
class CardReaderListFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener,
    AlertDialogFragment.Listener {

    /**
     * These are the key names under which the chosen reader is returned; the result set when a
     * reader is tapped uses the same literal values.
     */
    companion object {
        const val FRAGMENT_RESULTS = "card_reader_list_fragment_results"
        const val CARD_READER = "card_reader"
    }

    private lateinit var viewModel: CardReaderListFragmentViewModel

    /**
     * Passing the application context keeps the view model, which outlives the fragment, from
     * holding the activity; the provider returns the existing instance after the fragment is
     * recreated.
     */
    private fun createViewModel(): CardReaderListFragmentViewModel {
        val context = requireContext().applicationContext

        return ViewModelProvider(
            this, CardReaderListViewModelFactory(context)
        )[CardReaderListFragmentViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        // This runs on every onCreate, including after recreation, so discovery is requested again
        // on the retained view model.
        viewModel.discoverCardReaders()

        // This is needed for onOptionsItemSelected to receive the up button.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_card_reader_list, container, false)

    override fun onNavigationItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.card_reader_list_cancel_menu_item -> {
                viewModel.stopDiscovery()
                // With inclusive false, this keeps the collect-payment destination on the stack
                // and removes this screen and anything above that destination.
                findNavController().popBackStack(R.id.collect_payment_fragment, false)

                true
            }
            else -> false
        }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            viewModel.stopDiscovery()
            findNavController().popBackStack(R.id.collect_payment_fragment, false)

            true
        } else super.onOptionsItemSelected(item)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Color.parseColor throws IllegalArgumentException if the stored accent color is not a
        // string it accepts.
        view.findViewById<FrameLayout>(R.id.card_reader_list_divider1).setBackgroundColor(
            Color.parseColor(
                DataAccess.getInstance().getAccentColor()
            )
        )
        val list = view.findViewById<RecyclerView>(R.id.card_reader_list)

        list.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
        }

        // The view is inflated against the list for its layout parameters but not attached; the
        // adapter receives it.
        val emptyListView = getEmptyListView(requireContext(), list)
        // The click callback stops discovery before leaving so scanning does not go on after a
        // reader is chosen, then pops only this screen so the caller can read the result.
        val adapter = CardReaderListAdapter(
            { reader ->
                viewModel.stopDiscovery()
                setFragmentResult("card_reader_list_fragment_results", bundleOf("card_reader" to reader.toJson()))
                findNavController().popBackStack()
            }, 
            emptyListView
        )
        list.adapter = adapter
        
        // Observing with the view lifecycle drops the observer when the view is destroyed, so a
        // recreated view does not add a second one.
        viewModel.readers.observe(viewLifecycleOwner) {
            adapter.updateReaders(it)
        }

        viewModel.bluetoothDisabled.observe(viewLifecycleOwner) {
            // A false value does nothing; the alert's request code and both values are zeros that
            // dialogDismissed does not read.
            if (it) {
                showAlertDialog(
                    0,
                    getString(R.string.card_reader_blueooth_disabled),
                    0L,
                    0L
                )
            }
        }

        // The ?. call leaves the bottom bar unwired if the layout has no such view.
        view.findViewById<BottomNavigationView>(R.id.card_reader_list_bottom_nav_bar)
            ?.setOnItemSelectedListener(this)
    }

    private fun getEmptyListView(context: Context, parentView: ViewGroup): TextView {
        // The cast needs the root of that layout to be a TextView; otherwise it throws
        // ClassCastException.
        return LayoutInflater.from(context).inflate(R.layout.card_reader_list_empty_message, parentView, false) as TextView
    }

    /**
     * This ignores the request code and both values, so every dismissal reported here returns to
     * the collect-payment destination.
     */
    override fun dialogDismissed(requestCode: Int, firstValue: Long, secondValue: Long) {
        findNavController().popBackStack(R.id.collect_payment_fragment, false)
    }
}
