/*
 * Shows a payment amount and lets the user cancel, skip, submit without paying, or start
 * collecting. onViewCreated uses the integer amount to pick the explanatory text and which
 * bottom-bar items are visible, and it routes bar clicks to onNavigationItemSelected. Collect asks
 * the view model to initialise the payment system, and its status LiveData drives handleStatus.
 * That method shows progress, shows an error alert, or on SUCCESS navigates on with the same
 * arguments. Cancel, confirmed skip and submit are reported to the host activity through the
 * listener captured in onAttach.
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

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.activity.PaymentActivityListener
import com.sollaren.customappbuilder.ui.viewmodel.PaymentSummaryFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.PaymentSummaryViewModelFactory
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

class PaymentSummaryFragment :
    BaseFragment(),
    NavigationBarView.OnItemSelectedListener,
    ConfirmDialogFragment.Listener,
    AlertDialogFragment.Listener {

    /**
     * Assigned in onViewCreated, so showCollectButton and showSubmitButton work only after the
     * view exists.
     */
    private lateinit var bottomNavBar: BottomNavigationView
    private val args: PaymentSummaryFragmentArgs by navArgs()
    /**
     * Set in onAttach by casting the context, so a host activity that does not implement the
     * interface fails there with ClassCastException.
     */
    private lateinit var paymentActivityListener: PaymentActivityListener
    private lateinit var viewModel: PaymentSummaryFragmentViewModel

    /**
     * The provider is scoped to this fragment, so the same view model instance is returned across
     * configuration changes; the factory gets the application context, not the activity.
     */
    private fun createViewModel(): PaymentSummaryFragmentViewModel {
        val application = requireContext().applicationContext
        val factory = PaymentSummaryViewModelFactory(application)
        return ViewModelProvider(this, factory)[PaymentSummaryFragmentViewModel::class.java]
    }

    /**
     * Every status other than IDLE, null included, first closes any progress dialog, so
     * SHOW_PROGRESS_DIALOG closes and then reopens one.
     */
    private fun handleStatus(status: PaymentSummaryFragmentViewModel.Status?) {
        if (status != PaymentSummaryFragmentViewModel.Status.IDLE) {
            closeProgressDialog()
        }

        when(status) {
            // This is the only error case whose text comes from the view model rather than a
            // string resource.
            PaymentSummaryFragmentViewModel.Status.HANDSET_API_ERROR ->
                showAlertDialog(
                    0, viewModel.errorMessage, 0L, 0L
                )
            PaymentSummaryFragmentViewModel.Status.NETWORK_CONNECTION_NOT_AVAILABLE ->
                showAlertDialog(
                    0, getString(R.string.no_network), 0L, 0L
                )
            PaymentSummaryFragmentViewModel.Status.PAYMENTS_NOT_ENABLED ->
                showAlertDialog(
                    0, getString(R.string.payment_not_enabled_error), 0L, 0L
                )
            PaymentSummaryFragmentViewModel.Status.STRIPE_ACCOUNT_NOT_VALID ->
                showAlertDialog(
                    0, getString(R.string.payment_strip_account_not_valid_error), 0L, 0L
                )
            PaymentSummaryFragmentViewModel.Status.ERROR_FETCHING_ACCOUNT_INFO ->
                showAlertDialog(
                    0, getString(R.string.payment_cant_fetch_account_info_error), 0L, 0L
                )
            PaymentSummaryFragmentViewModel.Status.LOCATION_NOT_ENABLED ->
                showAlertDialog(
                    0, getString(R.string.payment_no_location_error), 0L, 0L
                )
            // A denied permission shows the same message as disabled location.
            PaymentSummaryFragmentViewModel.Status.LOCATION_PERMISSION_NOT_GRANTED ->
                showAlertDialog(
                    0, getString(R.string.payment_no_location_error), 0L, 0L
                )
            PaymentSummaryFragmentViewModel.Status.SHOW_PROGRESS_DIALOG ->
                showProgressDialog(
                    R.string.init_payment_system
                )
            // Collect has no direct navigation; the move to the collect screen happens only
            // through this status.
            PaymentSummaryFragmentViewModel.Status.SUCCESS ->
                showCollectPaymentScreen()
            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    private fun showCollectButton() {
        bottomNavBar.menu.run {
            findItem(R.id.payment_summary_skip_menu_item).isVisible = true
            findItem(R.id.payment_summary_collect_menu_item).isVisible = true
            findItem(R.id.payment_summary_submit_menu_item).isVisible = false
        }
    }

    /**
     * Forwards the received arguments unchanged, except the Double amount, which is not passed.
     */
    private fun showCollectPaymentScreen() {
        val action = PaymentSummaryFragmentDirections.actionToCollectPayment(
            args.amountInt,
            args.amountFormatted,
            args.currencyCode,
            args.entityType,
            args.entityId
        )
        findNavController().navigate(action)
    }

    /**
     * The message embeds the formatted amount.
     */
    private fun showSkipConfirmDialog() {
        ConfirmDialogFragment.newInstance(
            0,
            getString(R.string.payment_skip_confirm, args.amountFormatted),
            R.string.submit_form,
            R.string.cancel,
            null
        ).apply {
            // Making this fragment the target is what routes the dialog's buttons to
            // dialogPositive and dialogNegative here.
            setTargetFragment(this@PaymentSummaryFragment, 0)
        }.show(parentFragmentManager, null)
    }

    /**
     * Used when the amount cannot be collected: only submit remains, alongside cancel.
     */
    private fun showSubmitButton() {
        bottomNavBar.menu.run {
            findItem(R.id.payment_summary_skip_menu_item).isVisible = false
            findItem(R.id.payment_summary_collect_menu_item).isVisible = false
            findItem(R.id.payment_summary_submit_menu_item).isVisible = true
        }
    }

    /**
     * The alerts need no action on dismissal.
     */
    override fun dialogDismissed(dialogId: Int, value1: Long, value2: Long) {
    }

    /**
     * Cancelling the skip confirmation just closes the dialog, leaving the summary as it was.
     */
    override fun dialogNegative(requestCode: Int, data: Any?) {
    }

    /**
     * The skip confirmation is the only dialog given this fragment as target, so a positive answer
     * means skip was confirmed.
     */
    override fun dialogPositive(requestCode: Int, data: Any?) {
        paymentActivityListener.onPaymentSkip()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        paymentActivityListener = context as PaymentActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so that it exists before onViewCreated observes its status.
        viewModel = createViewModel()
        // Needed for onOptionsItemSelected to receive the toolbar home item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_summary, container, false)
    }

    /**
     * Returning true for the four known items marks them handled; any other id returns false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.payment_summary_cancel_menu_item -> paymentActivityListener.onPaymentCancel()
            // Starts initialisation only; the outcome arrives later through the status observer.
            R.id.payment_summary_collect_menu_item -> viewModel.initPaymentSystem()
            R.id.payment_summary_skip_menu_item -> showSkipConfirmDialog()
            R.id.payment_summary_submit_menu_item  -> paymentActivityListener.onPaymentUndefined()
            else -> return false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The toolbar up arrow is treated the same as the cancel item.
            android.R.id.home -> {
                paymentActivityListener.onPaymentCancel()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set accent color
        view.findViewById<FrameLayout>(R.id.payment_summary_divider1).setBackgroundColor(
            Color.parseColor(DataAccess.getInstance().accentColor)
        )
        // Show amount
        view.findViewById<TextView>(R.id.payment_summary_amount).text =
            args.amountFormatted
        // Show text
        val textView = view.findViewById<TextView>(R.id.payment_summary_text)
        // Status
        viewModel.status.observe(this.viewLifecycleOwner) {
            // Observing with viewLifecycleOwner removes the observer when the view is destroyed,
            // so handleStatus never touches a dead bottom bar.
            handleStatus(it)
        }
        // Menu
        bottomNavBar = view.findViewById(R.id.payment_summary_bottom_nav_bar)
        // Show collect payment button when appropriate
        if (args.amountInt == 0) {
            // An amount of exactly 0 offers only submit.
            textView.text = getString(R.string.payment_summary_text_amount_eq_0)
            showSubmitButton()
        }
        else if (args.amountInt < 50) {
            // Any value from 1 to 49, and any negative value, lands here; for example 49 goes to
            // submit, while 50 is the first amount that can be collected.
            textView.text = getString(R.string.payment_summary_text_amount_lt_50)
            showSubmitButton()
        }
        else if (args.amountInt > 99999999) {
            // Values of 100000000 and above also fall back to submit.
            textView.text = getString(R.string.payment_summary_text_amount_gt_99999999)
            showSubmitButton()
        }
        else {
            // Covers 50 through 99999999 inclusive; for example 1250 shows the collect and skip
            // items.
            textView.text = getString(R.string.payment_summary_text_amount_gt_0)
            showCollectButton()
        }
        // Handle menu clicks
        bottomNavBar.setOnItemSelectedListener(this)
        // Init view model
        viewModel.resetStatus()
    }
}
