/*
 * Runs a card-reader payment screen: it gets a reader chosen, connects to it through a view model,
 * offers a firmware update, then starts the payment and reports success to the host activity.
 * Reader and location picks come back as fragment results and go to connectReader. Status events
 * from the view model go through handleStatus, which shows dialogs, navigates or starts the
 * payment. Dialog callbacks, keyed by two dialog ids, move the flow on after an update is
 * confirmed, declined or finished. The serial number, payment id and processing flag live in the
 * view model, not in the fragment.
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
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.att.workforcemanager.R
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.ui.activity.PaymentActivityListener
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderItem
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderStatusFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderStatusFragmentViewModelFactory
import com.sollaren.customappbuilder.ui.viewmodel.StatusEvent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar

/**
 * Acts as the bottom bar's item listener for cancel and close, and as the listener for the confirm
 * and alert dialogs this screen opens.
 */
class CardReaderStatusFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener,
    ConfirmDialogFragment.Listener, AlertDialogFragment.Listener {

    companion object {
        /**
         * These ids tell the dialog callbacks which dialog fired. Alerts shown with id 0 match
         * neither, so closing them triggers nothing further.
         */
        private const val DIALOG_ID_CONFIRM_CARD_READER_UPDATE = 1
        private const val DIALOG_ID_CARD_READER_UPDATE_COMPLETE = 2
    }

    /**
     * Supplies the formatted amount for the label and the raw amount, currency, entity and receipt
     * email that startPayment sends.
     */
    private val args: CardReaderStatusFragmentArgs by navArgs()
    private lateinit var viewModel: CardReaderStatusFragmentViewModel

    private lateinit var bottomNavBar: BottomNavigationView

    private lateinit var paymentActivityListener: PaymentActivityListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement
        // PaymentActivityListener, so the fragment cannot attach to any other host.
        paymentActivityListener = context as PaymentActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model must exist before the result listeners and the serial-number check below,
        // since both read it.
        viewModel = createViewModel()

        setHasOptionsMenu(true)

        // The reader list returns a CardReaderItem as JSON. A reader with no name is treated as
        // having no location, so the user is sent to pick one. Otherwise the connection starts
        // right away.
        setFragmentResultListener("card_reader_list_fragment_results") { _, result ->
            val cardReader = BaseModel.fromJson(
                result.getString("card_reader"),
                CardReaderItem::class.java
            )

            // If the card reader has a name then it has a location.
            if (cardReader.name.isNullOrEmpty()) {
                // The serial number is kept here so the location result listener can pair it with
                // the location the user picks.
                viewModel.cardReaderSerialNumber = cardReader.serialNumber
                showCardReaderLocationListScreen()
            } else {
                viewModel.connectReader(cardReader.serialNumber, true)
            }
        }

        setFragmentResultListener("card_reader_location_list_fragment_results") { _, result ->
            val locationId = result.getString("card_reader_location_id")
            val cardReaderSerialNumber = viewModel.cardReaderSerialNumber

            // If either the location id or the stored serial number is null or empty, nothing
            // happens and the screen stays as it is.
            if (!locationId.isNullOrEmpty() && !cardReaderSerialNumber.isNullOrEmpty()) {
                viewModel.connectReader(
                    cardReaderSerialNumber,
                    true,
                    locationId
                )
            }
        }

        // Start the card reader list screen if no reader selected.
        if (viewModel.cardReaderSerialNumber.isNullOrEmpty()) {
            // A non-empty value is set before navigating, so a later onCreate that gets the same
            // view model does not open the reader list again.
            viewModel.cardReaderSerialNumber = "Unknown"
            showCardReaderListScreen()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_card_reader_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the divider color.
        val divider = view.findViewById<FrameLayout>(R.id.reader_status_divider1)
        // Color.parseColor throws IllegalArgumentException if the stored accent color is not a
        // valid color string.
        divider.setBackgroundColor(Color.parseColor(DataAccess.getInstance().accentColor))

        // Set the amount.
        val amountLabel = view.findViewById<TextView>(R.id.reader_status_amount)
        amountLabel.text = args.amountFormatted

        // Observe the status of the fragment.
        viewModel.status.observe(viewLifecycleOwner) {
            handleStatus(it)
        }

        // Observe card reader instructions for terminal users.
        val terminalInstructionsLabel = view.findViewById<TextView>(R.id.reader_status_terminal_instructions)
        viewModel.messageData.observe(viewLifecycleOwner) {
            terminalInstructionsLabel.text = it
        }

        // Observe card reader error messages.
        val reasonLabel = view.findViewById<TextView>(R.id.reader_status_reason_label)
        val reasonMessage = view.findViewById<TextView>(R.id.reader_status_reason)
        viewModel.errorMessageData.observe(viewLifecycleOwner) {
            reasonMessage.text = it

            // A null or empty message hides both the label and its text. Any other text shows
            // both.
            if (it.isNullOrEmpty()) {
                reasonLabel.visibility = View.GONE
                reasonMessage.visibility = View.GONE
            } else {
                reasonLabel.visibility = View.VISIBLE
                reasonMessage.visibility = View.VISIBLE
            }
        }

        // Observe card reader update progress.
        viewModel.progressData.observe(viewLifecycleOwner) {
            updateCardReaderUpdateProgress(it)
        }

        // Observe card reader battery level.
        viewModel.batteryLevelData.observe(viewLifecycleOwner) {
            // Every battery-level emission shows a new long snackbar.
            showCardReaderLowBatteryWarning(it)
        }

        // Initialize the cancel/close button.
        bottomNavBar = view.findViewById<BottomNavigationView>(R.id.card_reader_status_bottom_nav_bar)
        // The close button is set here from peekContent because handleStatus reads events with
        // getContentIfNotHandled, which may return nothing for a PAYMENT_FAILED event that an
        // earlier view already handled.
        if (viewModel.status.value?.peekContent() == CardReaderStatusFragmentViewModel.Status.PAYMENT_FAILED) {
            showCloseButton()
        }

        // Listen for cancel/close button clicks.
        bottomNavBar.setOnItemSelectedListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While the view model reports processing, the up button is consumed without navigating,
        // so the user cannot leave mid-payment.
        return if (disableBackButtons) {
            true
        } else if (item.itemId == android.R.id.home) {
            findNavController().popBackStack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Cancel and close both pop the back stack. They are separate items only so the bar can
        // swap which one is visible.
        return when (item.itemId) {
            R.id.card_reader_status_cancel_menu_item -> {
                findNavController().popBackStack()
                true
            }

            R.id.card_reader_status_close_menu_item -> {
                findNavController().popBackStack()
                true
            }

            else -> {
                false
            }
        }
    }

    private fun createViewModel(): CardReaderStatusFragmentViewModel {
        val application = requireContext().applicationContext
        val factory = CardReaderStatusFragmentViewModelFactory(application)
        // The factory gets the application context, and the provider is scoped to this fragment,
        // so the view model lasts as long as the fragment does.
        return ViewModelProvider(this, factory)[CardReaderStatusFragmentViewModel::class.java]
    }

    override fun dialogDismissed(dialogId: Int, value1: Long, value2: Long) {
        // Only dismissing the update-complete alert goes on to the payment. Error alerts use id 0,
        // so after one the user stays on this screen.
        if (dialogId == DIALOG_ID_CARD_READER_UPDATE_COMPLETE) {
            startPayment()
        }
    }

    override fun dialogNegative(dialogId: Int, data: Any?) {
        // Declining the update still takes the payment on the reader's current firmware.
        if (dialogId == DIALOG_ID_CONFIRM_CARD_READER_UPDATE) {
            startPayment()
        }
    }

    override fun dialogPositive(dialogId: Int, data: Any?) {
        if (dialogId == DIALOG_ID_CONFIRM_CARD_READER_UPDATE) {
            startCardReaderUpdate()
        }
    }

    private fun findCardReaderUpdateDialog(): CardReaderUpdateDialogFragment? {
        // The tag must match the one used in showCardReaderUpdateDialog. The nullable cast returns
        // null when no such dialog is showing.
        return parentFragmentManager.findFragmentByTag(
            "com.sollaren.customappbuilder.ui.fragment.CardReaderUpdateDialogFragment"
        ) as CardReaderUpdateDialogFragment?
    }

    private fun closeCardReaderUpdateDialog() {
        findCardReaderUpdateDialog()?.dismiss()
    }

    private fun startPayment() {
        viewModel.startPayment(
            args.amountInt,
            args.currencyCode,
            args.entityType,
            args.entityId,
            args.receiptEmail
        )
    }

    private fun startCardReaderUpdate() {
        viewModel.startCardReaderUpdate()
    }

    private fun submitSuccessfulPayment() {
        paymentActivityListener.onPaymentSuccessful(viewModel.paymentId)
    }

    private fun showCardReaderListScreen() {
        val action = CardReaderStatusFragmentDirections.actionToCardReaderList()
        findNavController().navigate(action)
    }

    private fun showCardReaderLocationListScreen() {
        val action = CardReaderStatusFragmentDirections.actionToCardReaderLocationList()
        findNavController().navigate(action)
    }

    private fun showCardReaderUpdateDialog() {
        val dialog = CardReaderUpdateDialogFragment.newInstance(viewModel.updateTimeEstimate)
        // The update dialog cannot be dismissed by the user, so only the update-complete or
        // update-error status closes it.
        dialog.isCancelable = false
        dialog.dialog?.setCanceledOnTouchOutside(false)
        dialog.dialog?.setCancelable(false)
        dialog.show(parentFragmentManager, "com.sollaren.customappbuilder.ui.fragment.CardReaderUpdateDialogFragment")
    }

    private fun showCardReaderUpdateConfirmation() {
        showConfirmDialog(
            DIALOG_ID_CONFIRM_CARD_READER_UPDATE,
            getString(R.string.card_reader_update_confirm, viewModel.updateTimeEstimate),
            R.string.yes,
            R.string.no,
            null
        )
    }

    private fun showCardReaderLowBatteryWarning(batteryLevel: Int) {
        // A level of -1 gets the warning text without a number. Any other value is put into the
        // text, for example 15 in the low-battery string.
        val message = if (batteryLevel == -1) {
            getString(R.string.card_reader_battery_level_low2)
        } else {
            getString(R.string.card_reader_battery_level_low, batteryLevel)
        }

        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Called on PAYMENT_FAILED: the user can only leave through close, since the payment will not
     * go on.
     */
    private fun showCloseButton() {
        val menu = bottomNavBar.menu

        // Hide the cancel button.
        val cancelButton = menu.findItem(R.id.card_reader_status_cancel_menu_item)
        cancelButton.isVisible = false

        // Show the close button.
        val closeButton = menu.findItem(R.id.card_reader_status_close_menu_item)
        closeButton.isVisible = true
    }

    /**
     * Called on PAYMENT_PROCESSING so neither button lets the user leave while a payment is
     * running.
     */
    private fun hideAllButtons() {
        val menu = bottomNavBar.menu

        // Hide the cancel button.
        val cancelButton = menu.findItem(R.id.card_reader_status_cancel_menu_item)
        cancelButton.isVisible = false

        // Hide the close button.
        val closeButton = menu.findItem(R.id.card_reader_status_close_menu_item)
        closeButton.isVisible = false
    }

    private fun updateCardReaderUpdateProgress(progress: Double) {
        // Progress such as 0.5 reaches the dialog only while it is showing. Values that arrive
        // before it opens or after it closes are dropped.
        findCardReaderUpdateDialog()?.updateProgressIndicator(progress)
    }

    private fun handleStatus(
        status: StatusEvent<CardReaderStatusFragmentViewModel.Status>?
    ) {
        // A null status and an event already handled both give null here and are only logged.
        when (status?.getContentIfNotHandled()) {
            CardReaderStatusFragmentViewModel.Status.CONNECTING_TO_CARD_READER -> {
                showProgressDialog(R.string.connecting_to_card_reader)
            }

            CardReaderStatusFragmentViewModel.Status.CARD_READER_BLUEOOTH_DISABLED_ERROR -> {
                closeProgressDialog()
                showAlertDialog(0, getString(R.string.card_reader_blueooth_disabled), 0L, 0L)
            }

            CardReaderStatusFragmentViewModel.Status.TIMEOUT_CONNECTING_TO_CARD_READER -> {
                closeProgressDialog()
                showAlertDialog(0, getString(R.string.timeout_connecting_to_card_reader), 0L, 0L)
            }

            // A reader without a location sends the user to the location list. The connection then
            // resumes from that list's result listener, using the stored serial number.
            CardReaderStatusFragmentViewModel.Status.CARD_READER_MISSING_LOCATION -> {
                closeProgressDialog()
                showCardReaderLocationListScreen()
            }

            CardReaderStatusFragmentViewModel.Status.ERROR_CONNECTING_TO_CARD_READER -> {
                closeProgressDialog()
                showAlertDialog(0, getString(R.string.error_card_reader_connect), 0L, 0L)
            }

            // The confirm dialog's yes or no, handled in dialogPositive and dialogNegative,
            // decides between updating first and paying at once.
            CardReaderStatusFragmentViewModel.Status.CARD_READER_UPDATE_AVAILABLE -> {
                closeProgressDialog()
                showCardReaderUpdateConfirmation()
            }

            CardReaderStatusFragmentViewModel.Status.UPDATING_CARD_READER -> {
                closeProgressDialog()
                showCardReaderUpdateDialog()
            }

            CardReaderStatusFragmentViewModel.Status.CARD_READER_UPDATE_COMPLETE -> {
                // The progress dialog is closed before the alert. Dismissing the alert then starts
                // the payment through dialogDismissed.
                closeCardReaderUpdateDialog()
                showAlertDialog(DIALOG_ID_CARD_READER_UPDATE_COMPLETE, "Card reader update complete", 0L, 0L)
            }

            CardReaderStatusFragmentViewModel.Status.CARD_READER_UPDATE_ERROR -> {
                closeCardReaderUpdateDialog()
                showAlertDialog(0, "Error updating card reader", 0L, 0L)
            }

            CardReaderStatusFragmentViewModel.Status.CONNECTED_TO_CARD_READER -> {
                closeProgressDialog()
                // Once connected, the payment starts at once with the navigation arguments. No
                // user confirmation comes in between.
                startPayment()
            }

            CardReaderStatusFragmentViewModel.Status.PAYMENT_PROCESSING -> {
                hideAllButtons()
            }

            CardReaderStatusFragmentViewModel.Status.PAYMENT_SUCCESSFUL -> {
                // The payment id kept by the view model goes to the host activity, which takes
                // over from here.
                submitSuccessfulPayment()
            }

            CardReaderStatusFragmentViewModel.Status.PAYMENT_FAILED -> {
                showCloseButton()
            }

            CardReaderStatusFragmentViewModel.Status.IDLE -> {
                Log.error("handleStatus(): Idle status")
            }

            null -> {
                Log.error("handleStatus(): Invalid status")
            }

            else -> {
                Log.error("handleStatus(): Invalid status")
            }
        }
    }

    /**
     * The value is read from the view model on each access, so it follows the processing state as
     * it changes.
     */
    val disableBackButtons: Boolean
        get() = viewModel.isProcessing
}
