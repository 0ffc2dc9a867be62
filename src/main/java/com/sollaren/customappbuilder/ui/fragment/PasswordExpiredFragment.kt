/*
 * Shows the password-expired screen as a dialog fragment. The password lifetime and email text
 * given to newInstance are stored in arguments and merged into one resource string in
 * onViewCreated. Its single button reports back to the hosting activity through
 * MainActivityInterface rather than dismissing the fragment itself.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.att.workforcemanager.R

class PasswordExpiredFragment : BaseDialogFragment() {

    /**
     * Per-instance; it is set in onAttach and is not cleared in this class.
     */
    private var listener: MainActivityInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement MainActivityInterface.
        listener = context as MainActivityInterface
    }

    companion object {
        private const val PASSWORD_LIFETIME = "password_lifetime"
        private const val MASKED_EMAIL = "masked_email"
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment"

        @JvmStatic
        fun newInstance(passwordLifetime: String, emailAddress: String): PasswordExpiredFragment {
            val f = PasswordExpiredFragment()
            val b = Bundle()
            // Both values go into arguments, so they survive the fragment being recreated.
            b.putString(PASSWORD_LIFETIME, passwordLifetime)
            b.putString(MASKED_EMAIL, emailAddress)
            f.arguments = b
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_fragment_password_expired, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val emailAddress: String? = arguments!!.getString(MASKED_EMAIL)
        val passwordLifetime: String? = arguments!!.getString(PASSWORD_LIFETIME)
        val passwordExpirationText = this.view!!.findViewById<TextViewRobotoRegular>(ViewIds.expiredPasswordText)
        // The two values fill the string's format arguments in order, lifetime first and then
        // email; a missing argument is passed as null.
        passwordExpirationText.text = getString(R.string.expired_password_body_text, passwordLifetime, emailAddress)

        this.view!!.findViewById<TextView>(ViewIds.button_back_to_signin).setOnClickListener {
            // Closing the screen is left to the activity; this fragment does not dismiss itself on
            // the tap.
            listener?.onClosePasswordExpired()
        }
    }
}
