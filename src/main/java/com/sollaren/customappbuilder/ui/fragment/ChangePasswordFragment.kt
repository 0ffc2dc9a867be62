/*
 * Runs the password change screen. On Save it reads the current, new and repeated passwords,
 * together with an optional session id taken from the arguments, and hands them to
 * ChangePasswordViewModel. The view model reports back through a status LiveData, and handleStatus
 * turns each status into a message, a progress dialog, or completion. The host activity is cast to
 * MainActivityInterface in onAttach and receives the new password on success, or a cancel call.
 * The view model is built in onCreate through a factory; the observers and click handlers are
 * attached in onViewCreated, so they depend on that earlier step.
 */
package com.sollaren.customappbuilder.ui.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import app.resource.ids.ViewIds

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

/**
 * Screen for changing the user's password.
 */
class ChangePasswordFragment : BaseFragment() {
    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment"
        /**
         * Arguments key; it is absent when newInstance gets null, and onViewCreated then passes a
         * null session id.
         */
        private const val SESSION_ID = "session_id"

        @JvmStatic
        fun newInstance(sessionId: String?): ChangePasswordFragment {
            val bundle = Bundle()
            if (sessionId != null) {
                bundle.putString(SESSION_ID, sessionId)
            }

            val fragment = ChangePasswordFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Communication with our parent Activity.
     */
    private var listener: MainActivityInterface? = null

    /**
     * Main view model.
     */
    private lateinit var changePasswordViewModel: ChangePasswordViewModel

    /**
     * Reacts to a status of the password change process: shows a message to the user,
     * the progress dialog or the confirmation of the change.
     *
     * @param status The process status.
     */
    private fun handleStatus(status: ChangePasswordViewModel.Status?) {
        // Only the two outcome statuses close the dialog that SHOW_PROGRESS_DIALOG opens. The four
        // input statuses just show a message and leave any dialog as it is.
        when (status) {
            ChangePasswordViewModel.Status.MISSING_OLD_PASSWORD -> {
                Utilities.showMessage(requireContext(), getString(R.string.enter_current_password))
            }
            ChangePasswordViewModel.Status.MISSING_NEW_PASSWORD -> {
                Utilities.showMessage(requireContext(), getString(R.string.enter_new_password))
            }
            ChangePasswordViewModel.Status.MISSING_NEW_PASSWORD_AGAIN -> {
                Utilities.showMessage(requireContext(), getString(R.string.enter_new_password_again))
            }
            ChangePasswordViewModel.Status.NEW_PASSWORD_NOT_EQUAL -> {
                Utilities.showMessage(requireContext(), getString(R.string.new_password_not_same))
            }
            ChangePasswordViewModel.Status.PASSWORD_CHANGED -> {
                closeProgressDialog()
                showPasswordChangedConfirmation()
            }
            ChangePasswordViewModel.Status.PASSWORD_CHANGED_ERROR -> {
                closeProgressDialog()
                // If the view model holds no error, the dialog closes without any message.
                changePasswordViewModel.passwordChangeError?.let {
                    Utilities.showMessage(requireContext(), it.toString())
                }
            }
            ChangePasswordViewModel.Status.SHOW_PROGRESS_DIALOG -> {
                showProgressDialog()
            }
            else -> {
                Log.error("handleStatus(): Invalid status")
            }
        }
    }

    /**
     * Show a message to the user indicating that their password was changed.
     */
    private fun showPasswordChangedConfirmation() {
        Utilities.showMessage(requireContext(), getString(R.string.password_was_changed))
        listener?.let {
            // The password comes from the field's text at the moment the status arrives, not from
            // the view model.
            val newPassword = view!!.findViewById<EditText>(ViewIds.changePasswordNewPassword)
            it.onChangePasswordComplete(newPassword.text.toString())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement MainActivityInterface, this cast throws
        // ClassCastException.
        listener = context as MainActivityInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory receives the application context rather than the activity, so the view model
        // holds no reference to this fragment's host.
        val applicationContext = requireContext().applicationContext
        val dataAccess = DataAccess.getInstance()
        val transportManager = TransportManager.getInstance()
        val cabApiClient = transportManager.cabApiClient
        // A provider scoped to this fragment returns the same view model across configuration
        // changes, so the factory only builds it the first time.
        changePasswordViewModel =
            ViewModelProvider(
                this,
                ChangePasswordViewModelFactory(applicationContext, dataAccess, cabApiClient)
            ).get(ChangePasswordViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The session id is null unless newInstance was given one; the arguments bundle itself is
        // always set by newInstance.
        val sessionId = if (arguments!!.containsKey(SESSION_ID)) {
            arguments!!.getString(SESSION_ID)
        } else {
            null
        }

        // Observe changes to the password policy text.
        changePasswordViewModel.getPasswordPolicyText().observe(viewLifecycleOwner, Observer {
            // Tied to viewLifecycleOwner, so this observer stops when the view is destroyed and
            // each new view registers one fresh observer. Registration also delivers the current
            // value, which refills the policy text.
            val textView = getView()!!.findViewById<TextView>(ViewIds.changePasswordPolicyText)
            textView.text = it
        })

        // Observe password change process status updates.
        changePasswordViewModel.getStatus().observe(viewLifecycleOwner, Observer {
            handleStatus(it)
        })

        // Save click handler.
        getView()!!.findViewById<TextView>(ViewIds.changePasswordSave).setOnClickListener {
            // No checks are made here; each field is sent exactly as typed, empty strings
            // included.
            val oldPasswordEdit = getView()!!.findViewById<EditText>(ViewIds.changePasswordCurrentPassword)
            val oldPassword = oldPasswordEdit.text.toString()

            val newPasswordEdit = getView()!!.findViewById<EditText>(ViewIds.changePasswordNewPassword)
            val newPassword = newPasswordEdit.text.toString()

            val confirmNewPasswordEdit =
                getView()!!.findViewById<EditText>(ViewIds.changePasswordNewPasswordAgain)
            val confirmNewPassword = confirmNewPasswordEdit.text.toString()

            // sessionId was captured when the view was created, so every Save on this view sends
            // the same value.
            changePasswordViewModel.saveNewPassword(
                oldPassword,
                newPassword,
                confirmNewPassword,
                sessionId
            )
        }

        // Cancel click handler.
        getView()!!.findViewById<TextView>(ViewIds.changePasswordCancel).setOnClickListener {
            // Cancelling never touches the view model; only the host reacts.
            listener?.onChangePasswordCancelled()
        }
    }
}
