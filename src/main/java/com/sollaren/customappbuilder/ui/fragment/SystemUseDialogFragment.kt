/*
 * Shows a full-screen system-use notice as a dialog with no title bar, closed by its close button;
 * it takes no arguments.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import app.resource.ids.ViewIds
import com.att.workforcemanager.R

class SystemUseDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.SystemUseDialogFragment"

        @JvmStatic
        fun newInstance(): SystemUseDialogFragment =
            SystemUseDialogFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_system_notification, container, false)
        // Title removal must be requested before the dialog's content is set, and that happens
        // after onCreateView returns.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The size is set after super.onStart, once the dialog window is shown, so it replaces the
        // default dialog size with full screen.
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<TextView>(ViewIds.button_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
    }

}
