/*
 * Asks the user to confirm declining or cancelling a transfer and to enter notes, then reports the
 * chosen action and the notes to the target fragment. newInstance stores the action code and a
 * display name. onViewCreated keeps the layout as inflated unless the action is ACTION_CANCEL, in
 * which case it switches the title, labels and hint to cancel wording and shows a tinted warning.
 * Notes typed so far are saved in onSaveInstanceState and restored in onViewCreated, so they
 * survive recreation.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.att.workforcemanager.R

class TransferDeclineOrCancelDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment"

        /**
         * Action codes passed to newInstance and handed back unchanged in
         * onTransferDeclineOrCancel; any value other than ACTION_CANCEL keeps the inflated layout.
         */
        const val ACTION_DECLINE = 0
        const val ACTION_CANCEL = 1

        private const val ACTION = "action"
        private const val ACTION_NAME = "action_name"
        private const val NOTES = "notes"

        @JvmStatic
        fun newInstance(action:Int, actionName: String): TransferDeclineOrCancelDialogFragment =
            TransferDeclineOrCancelDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ACTION, action)
                    putString(ACTION_NAME, actionName)
                }
            }
    }

    /**
     * Implemented by the target fragment; it receives the action code from the arguments and the
     * notes text, which can be empty.
     */
    interface Listener {
        fun onTransferDeclineOrCancel(action: Int, notes: String)
    }

    private var listener: Listener? = null

    /**
     * The listener comes only from the target fragment; if the target does not implement Listener,
     * confirm does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (targetFragment != null && targetFragment is Listener) {
            listener = targetFragment as Listener
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_transfer_decline_or_cancel, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the same NOTES key that onViewCreated checks, so text entered before a
        // rotation is put back.
        val notes = view!!.findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
        outState.putString(NOTES, notes.text.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring happens before the cancel branch, which only changes the hint, so the restored
        // text is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(NOTES)) {
            val notes = this.view!!.findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
            notes.setText(savedInstanceState.getString(NOTES))
        }

        val actionName = this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.transferDeclineOrCancelActionName)
        actionName.text = arguments!!.getCharSequence(ACTION_NAME)

        // Read from the arguments rather than saved state, so the action stays the same across
        // recreation; the confirm handler below captures this value.
        val action = arguments!!.getInt(ACTION)

        if (action == ACTION_CANCEL) {
            val warningImage = this.view!!.findViewById<ImageView>(ViewIds.transferDeclineOrCancelWarningImage)
            // SRC_ATOP tints the drawable's visible pixels with the warning color while keeping
            // its shape.
            warningImage.drawable.setColorFilter(requireContext().resources.getColor(R.color.warning_icon_color), PorterDuff.Mode.SRC_ATOP)
            val title = this.view!!.findViewById<TextViewRobotoBold>(ViewIds.transferDeclineOrCancelTitle)
            title.text = getString(R.string.cancel)

            val warningContainer = this.view!!.findViewById<RelativeLayout>(ViewIds.transferDeclineOrCancelWarningContainer)
            warningContainer.visibility = View.VISIBLE

            val declineAction = this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.transferDeclineOrCancelAction)
            declineAction.text = getString(R.string.cancelled_by)

            val notesLabel = this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.transferDeclineOrCancelNotesLabel)
            notesLabel.text = getString(R.string.cancel_notes)

            val notes = this.view!!.findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
            notes.hint = getString(R.string.cancel_notes_hint)

        }

        val close = this.view!!.findViewById<Button>(ViewIds.transferDeclineOrCancelClose)
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                dismiss()
            }
        })

        val confirm = this.view!!.findViewById<Button>(ViewIds.transferDeclineOrCancelConfirm)
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                // The result is sent and the dialog dismissed only when a listener exists; without
                // one, the confirm button leaves the dialog open.
                listener?.let {
                    val notes = this@TransferDeclineOrCancelDialogFragment.view!!
                        .findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
                    it.onTransferDeclineOrCancel(action, notes.text.toString())
                    dismiss()
                }
            }
        })

    }

}
