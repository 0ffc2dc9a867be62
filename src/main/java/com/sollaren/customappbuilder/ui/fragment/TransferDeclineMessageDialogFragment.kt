/*
 * Shows a dialog without a window title bar, telling the user that a transfer was declined. Its
 * heading combines the transfer name and who declined it, the body shows the notes, and OK
 * dismisses it. newInstance stores all three values as fragment arguments, so they survive the
 * fragment being recreated.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.att.workforcemanager.R

class TransferDeclineMessageDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment"

        private const val TRANSFER_NAME = "transfer_name"
        private const val DECLINED_BY = "declined_by"
        private const val NOTES = "notes"

        @JvmStatic
        fun newInstance(transferName: String, declinedBy: String, notes: String): TransferDeclineMessageDialogFragment =
            TransferDeclineMessageDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TRANSFER_NAME, transferName)
                    putString(DECLINED_BY, declinedBy)
                    putString(NOTES, notes)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_transfer_decline_message, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val title = this.view!!.findViewById<TextViewRobotoBold>(ViewIds.transferDeclineMessageTitle)
        // declined_submission is formatted with the transfer name first and the decliner second,
        // so the string's placeholders must follow that order.
        title.text = resources.getString(
            R.string.declined_submission,
            arguments!!.getString(TRANSFER_NAME),
            arguments!!.getString(DECLINED_BY)
        )

        val notes = this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.transferDeclineMessageNotes)
        // NOTES was stored with putString; reading it back with getCharSequence works because a
        // String is a CharSequence.
        notes.text = arguments!!.getCharSequence(NOTES)

        val ok = this.view!!.findViewById<Button>(ViewIds.transferDeclineMessageOk)
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                dismiss()
            }
        })

    }

}
