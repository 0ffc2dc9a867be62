/*
 * Shows a card-entry payment screen that reads the amount, currency, entity and receipt email from
 * navigation arguments and starts a payment through the view model when Pay is tapped in the
 * bottom navigation bar. Results come back through onActivityResult to the view model. Its status
 * and message LiveData then drive the screen: each status closes the progress dialog and shows or
 * hides the Cancel and Pay items, and success hands the payment id to the host activity. The
 * ActionBar back button is swallowed while the view model reports processing.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.activity.PaymentActivityListener
import com.sollaren.customappbuilder.ui.viewmodel.ManualEntryPaymentFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.ManualEntryPaymentViewModelFactory
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.stripe.android.view.CardInputWidget

class ManualEntryPaymentFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener {
    /**
     * Read lazily from the fragment arguments on first use, so a missing required key throws at
     * that first access rather than at creation.
     */
    private val args: ManualEntryPaymentFragmentArgs by navArgs()

    private lateinit var viewModel: ManualEntryPaymentFragmentViewModel
    private lateinit var paymentActivityListener: PaymentActivityListener
    private lateinit var cardInputWidget: CardInputWidget
    private lateinit var bottomNavBar: BottomNavigationView

    private fun createViewModel(): ManualEntryPaymentFragmentViewModel {
        val context = requireContext().applicationContext
        val factory = ManualEntryPaymentViewModelFactory(context)
        // Scoped to this fragment, so the same view model and its payment state survive
        // configuration changes; the factory gets the application context rather than the
        // activity.
        return ViewModelProvider(this, factory).get(ManualEntryPaymentFragmentViewModel::class.java)
    }

    private fun handleStatus(status: ManualEntryPaymentFragmentViewModel.Status?) {
        // Runs for every status update, including null, so a pending progress dialog is dismissed
        // before the buttons change.
        closeProgressDialog()

        // A null status or any status not listed falls to the else branch and leaves the buttons
        // as they are.
        when (status) {
            ManualEntryPaymentFragmentViewModel.Status.PAYMENT_SUCCESSFUL -> submitSuccessfulPayment()
            // A failed payment shows both items again so the user can retry or cancel.
            ManualEntryPaymentFragmentViewModel.Status.PAYMENT_FAILED -> showCancelAndPayButtons()
            ManualEntryPaymentFragmentViewModel.Status.PAYMENT_PAST_CANCEL -> hideAllButtons()
            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    // Hide both Cancel and Pay buttons
    private fun hideAllButtons() {
        val bottomNavBarMenu = bottomNavBar.menu
        bottomNavBarMenu.findItem(R.id.manual_entry_payment_cancel_menu_item).isVisible = false
        bottomNavBarMenu.findItem(R.id.manual_entry_payment_pay_menu_item).isVisible = false
    }

    // Show both Cancel and Pay buttons
    private fun showCancelAndPayButtons() {
        val bottomNavBarMenu = bottomNavBar.menu
        bottomNavBarMenu.findItem(R.id.manual_entry_payment_cancel_menu_item).isVisible = true
        bottomNavBarMenu.findItem(R.id.manual_entry_payment_pay_menu_item).isVisible = true
    }

    private fun startPayment(cardInputWidget: CardInputWidget) {
        // The host listener is notified before the view model starts the payment with the
        // navigation arguments, this fragment and the card widget.
        paymentActivityListener.onSupressActivityRecreate()
        viewModel.startPayment(args.amountInt,
            args.currencyCode,
            args.entityType,
            args.entityId,
            args.receiptEmail,
            this,
            cardInputWidget)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode and data are passed on; resultCode is not used here.
        viewModel.processPaymentResults(requestCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PaymentActivityListener, otherwise this cast throws
        // ClassCastException during attach.
        paymentActivityListener = context as PaymentActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        // Needed so onOptionsItemSelected receives the ActionBar home item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manual_entry_payment, container, false)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.manual_entry_payment_cancel_menu_item -> {
                // Cancel leaves the screen without starting a payment.
                findNavController().popBackStack()
                true
            }
            R.id.manual_entry_payment_pay_menu_item -> {
                // The widget is bound in onViewCreated before this listener is set, so it is
                // initialized by the time a tap arrives.
                startPayment(cardInputWidget)
                true
            }
            else -> false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While back buttons are disabled, the event is consumed without navigating
        return if (disableBackButtons) {
            true
        } else if (item.itemId == android.R.id.home) {
            // Home goes back one destination, as Cancel does.
            findNavController().popBackStack()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Colors the divider from the shared accent color string; parseColor throws if that string
        // is not a valid color.
        view.findViewById<FrameLayout>(R.id.manual_entry_payment_divider1).setBackgroundColor(Color.parseColor(
            DataAccess.getInstance().accentColor))

        cardInputWidget = view.findViewById<CardInputWidget>(R.id.manual_entry_payment_card_input_widget)

        // Set amount text view
        view.findViewById<TextView>(R.id.manual_entry_payment_amount).text = args.amountFormatted

        // Set UI based on status
        viewModel.status.observe(viewLifecycleOwner) { status: ManualEntryPaymentFragmentViewModel.Status? ->
            handleStatus(status)
        }

        // Show status
        val statusTextView = view.findViewById<TextView>(R.id.manual_entry_payment_status_field)
        viewModel.message.observe(viewLifecycleOwner) { s: String? ->
            statusTextView.text = s
        }

        // Set bottom nav bar listener
        bottomNavBar = view.findViewById<BottomNavigationView>(R.id.manual_entry_payment_bottom_nav_bar)
        // bottomNavBar is assigned after the status observer is registered; LiveData delivers to
        // viewLifecycleOwner observers only once the view reaches STARTED, after this method
        // returns, so handleStatus finds it set.
        bottomNavBar.setOnItemSelectedListener(this)
    }

    /**
     * Reached only from handleStatus on PAYMENT_SUCCESSFUL.
     */
    private fun submitSuccessfulPayment() {
        // paymentId is read only once the status is PAYMENT_SUCCESSFUL.
        paymentActivityListener.onPaymentSuccessful(viewModel.paymentId)
    }

    /*
     * Return disable ActionBar back button
     */
    val disableBackButtons: Boolean
        get() = viewModel.isProcessing()
}
