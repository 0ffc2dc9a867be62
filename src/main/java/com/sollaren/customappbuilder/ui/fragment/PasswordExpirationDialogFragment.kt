/*
 * Shows a non-cancelable dialog telling the user how many days remain before the password expires,
 * with a dismiss button and a change-password button. The day count goes into the fragment
 * arguments in newInstance and is read back in onViewCreated. Choosing to change the password is
 * reported to the hosting activity through MainActivityInterface, which is captured in onAttach
 * and cleared in onDetach.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.att.workforcemanager.R
import java.util.Locale

class PasswordExpirationDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment"
        const val PASSWORD_EXPIRATION_DAYS = "password_expiration_days"
        /**
         * Kept in the companion, so one reference is shared by every instance of this dialog.
         */
        private var listener: MainActivityInterface? = null

        @JvmStatic
        fun newInstance(passwordExpiryDays: Int): PasswordExpirationDialogFragment {
            PasswordExpirationDialogFragment().also { fragment ->
                Bundle().apply { putInt(PASSWORD_EXPIRATION_DAYS, passwordExpiryDays) }.let {
                    fragment.arguments = it
                }
                return fragment
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement MainActivityInterface, or this cast throws.
        listener = context as MainActivityInterface
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancel turned off, the back key and outside taps do not close the dialog; only the
        // two buttons do.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog!!.window!!
        // A window feature must be requested before content is set, which is why this runs here
        // rather than in onViewCreated.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_password_expiration, null, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.passwordExpirationLine2).text =
            String.format(
                Locale.US,
                requireContext().getString(R.string.password_expire_line_2),
                arguments!!.getInt(PASSWORD_EXPIRATION_DAYS)
            )

        this.view!!.findViewById<TextViewRobotoBold>(ViewIds.passwordExpirationDismissButton).setOnClickListener {
            dismiss()
        }

        this.view!!.findViewById<TextViewRobotoBold>(ViewIds.passwordExpirationChangePasswordButton).setOnClickListener {
            dismiss()
            listener?.onChangePasswordRequest()
        }
    }
}
