/*
 * Shows a progress dialog with an optional message from a string resource, which the user can
 * close only when it was built as cancelable. newInstance stores both options in arguments.
 * onCreateView applies the cancelable flag, onViewCreated fills in the message, and a cancel by
 * the user is passed on to an optional CancelListener.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.att.workforcemanager.R

class ProgressDialogFragment : BaseDialogFragment() {
    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment"
        private const val MESSAGE_ID = "message_id"
        private const val CANCELABLE = "cancelable"

        @JvmStatic
        @JvmOverloads
        fun newInstance(messageId: Int = -1, cancelable: Boolean = false): ProgressDialogFragment {
            val f = ProgressDialogFragment()
            val b = Bundle()
            if (messageId != -1) b.putInt(MESSAGE_ID, messageId)
            b.putBoolean(CANCELABLE, cancelable)
            f.arguments = b
            return f
        }
    }

    /** Told when the user cancels a cancelable dialog. */
    interface CancelListener {
        fun onCancel()
    }

    /**
     * A plain field, not stored in arguments, so a recreated fragment has no listener until it is
     * set again.
     */
    private var cancelListener: CancelListener? = null

    fun setCancelListener(listener: CancelListener) {
        cancelListener = listener
    }

    /**
     * Called when the user cancels, not on dismiss(), so closing the dialog from code does not
     * notify the listener.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.onCancel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val window = dialog!!.window
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Unless it was made cancelable, the dialog cannot be cancelled, so whoever shows it must
        // also dismiss it.
        isCancelable = arguments!!.getBoolean(CANCELABLE)

        return inflater.inflate(R.layout.dialog_fragment_progress, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments!!.containsKey(Companion.MESSAGE_ID)) {
            this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.progresDialogMessage).text =
                    resources.getString(arguments!!.getInt(Companion.MESSAGE_ID))
        }
    }
}
