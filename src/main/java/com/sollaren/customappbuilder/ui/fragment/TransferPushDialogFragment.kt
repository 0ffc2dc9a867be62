/*
 * Shows a dialog that cannot be cancelled and has no title bar, announcing how many forms were
 * newly transferred and how many were removed; a count line is hidden when its count is zero.
 * newInstance packs the TransferFormInfo and an OK-only flag into the fragment arguments, and
 * onViewCreated reads them back to build the view. In OK-only mode a single button remains, and it
 * just dismisses. Otherwise the view button asks visible screens to save their work, finishes the
 * visible activity unless it is MainActivity, opens TransferActivity and dismisses.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.models.TransferFormInfo
import com.sollaren.customappbuilder.ui.activity.MainActivity
import com.sollaren.customappbuilder.ui.activity.TransferActivity
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor
import com.att.workforcemanager.R
import java.util.Locale

class TransferPushDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferPushDialogFragment"

        private const val TRANSFER_FORM_INFO = "transfer_form_info"
        private const val SHOW_OK_BUTTON = "show_ok_button"

        /**
         * The OK-only flag is read from AppVisibilityMonitor when newInstance runs, not when the
         * dialog is shown, so it reflects the screens visible at creation time.
         */
        @JvmStatic fun newInstance(transferFormInfo: TransferFormInfo): TransferPushDialogFragment {
            val instance = TransferPushDialogFragment()
            val arguments = Bundle()
            arguments.putSerializable(TRANSFER_FORM_INFO, transferFormInfo)
            // Only an OK button is offered when a visible screen cannot save its work
            arguments.putBoolean(SHOW_OK_BUTTON, AppVisibilityMonitor.getInstance().anyVisibleScreenCannotSaveWork())
            instance.arguments = arguments
            return instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancelling turned off, the back key and touches outside the dialog do nothing, so
        // only the buttons can close it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         // The title feature must be requested before the dialog's content is set, so it happens
         // here, before the inflated view is returned; a missing window throws.
         val window = dialog!!.window ?: throw NullPointerException()
         window.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_transfer_push, null, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        val resources = context.resources
        val arguments = arguments!!

        val transferFormInfo = arguments.getSerializable(TRANSFER_FORM_INFO) as TransferFormInfo
        val showOkButton = arguments.getBoolean(SHOW_OK_BUTTON)

        val transferLabelNew = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_label_new)
        val transferLabelRemoved = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_label_removed)

        if (transferFormInfo.newCount > 0) {
            // Locale.US keeps the digits in ASCII whatever the device locale is; a newCount of 3
            // is placed into the string's format placeholder.
            val text = String.format(Locale.US, resources.getString(R.string.transfer_push_new), transferFormInfo.newCount)
            transferLabelNew.text = text
        } else {
            transferLabelNew.visibility = View.GONE
        }

        if (transferFormInfo.removedCount > 0) {
            val text = String.format(Locale.US, resources.getString(R.string.transfer_push_removed), transferFormInfo.removedCount)
            transferLabelRemoved.text = text
        } else {
            transferLabelRemoved.visibility = View.GONE
        }

        val buttonView = requireView().findViewById<TextViewRobotoRegular>(ViewIds.transfer_push_button_view)
        val buttonIgnore = requireView().findViewById<TextViewRobotoRegular>(ViewIds.transfer_push_button_ignore)
        val buttonDivider = requireView().findViewById<FrameLayout>(ViewIds.transfer_push_button_divider)
        val transferNote1 = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_view_note1)
        val transferNote2 = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_view_note2)
        val bottomDivider = requireView().findViewById<View>(ViewIds.transfer_push_bottom_divider)

        // OK-only mode hides the view button, both dividers and the two notes, and relabels the
        // ignore button as OK, which leaves dismissing as the only action.
        if (showOkButton) {
            buttonView.visibility = View.GONE
            buttonDivider.visibility = View.GONE
            transferNote1.visibility = View.GONE
            transferNote2.visibility = View.GONE
            bottomDivider.visibility = View.GONE
            buttonIgnore.setText(R.string.ok)
        } else {
            buttonView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val appVisibilityMonitor = AppVisibilityMonitor.getInstance()
                    // The save broadcast is sent before the visible activity is finished, and only
                    // when some visible screen reports that it can save.
                    if (appVisibilityMonitor.anyVisibleScreenCanSaveWork()) {
                        Broadcast.send("com.sollaren.customappbuilder.broadcast.SAVE_WORK")
                    }
                    if (!appVisibilityMonitor.isActivityVisible(MainActivity::class.java)) {
                        appVisibilityMonitor.visibleActivity.finish()
                    }
                    val context = this@TransferPushDialogFragment.context
                    val intent = Intent(context, TransferActivity::class.java)
                    // The header id is passed only when exactly one form is new; with zero or
                    // several new forms, TransferActivity gets no id.
                    if (transferFormInfo.newCount == 1) {
                        intent.putExtra("form_header_id", transferFormInfo.formHeaderId)
                    }
                    // requireContext throws if the fragment is no longer attached when the button
                    // is tapped.
                    requireContext().startActivity(intent)
                    dismiss()
                }
            })
        }

        // In both modes this button only closes the dialog, with no other effect.
        buttonIgnore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })
    }
}
