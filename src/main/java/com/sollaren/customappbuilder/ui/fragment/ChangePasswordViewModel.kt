/*
 * Backs a change-password screen: on creation it fetches the password policy text for the device
 * locale, and saveNewPassword checks the three entered fields before it sends the change request.
 * Results reach the UI only through two LiveData streams, a Status value and the policy text. The
 * error from a failed change is kept in passwordChangeError, for the observer to read once it sees
 * PASSWORD_CHANGED_ERROR. Both requests are tagged with TAG, and an unauthorized, forbidden or
 * gone error from either one is also saved through dataAccess.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import android.content.Context
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.PasswordPolicy
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.utilities.getCultureCode
import com.att.workforcemanager.R
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * Holds a Context in a field; the factory always supplies the application context.
 */
@SuppressLint("StaticFieldLeak")
class ChangePasswordViewModel(private val context: Context,
                              private val dataAccess: IDataAccess,
                              private val cabApiClient: ICabApiClient

) : ViewModel() {
    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ChangePasswordViewModel"
        private val Log = LoggerFactory.getLogger(ChangePasswordViewModel::class.java)
    }

    enum class Status {
        SUCCESS,
        MISSING_OLD_PASSWORD,
        MISSING_NEW_PASSWORD,
        MISSING_NEW_PASSWORD_AGAIN,
        NEW_PASSWORD_NOT_EQUAL,
        PASSWORD_CHANGED,
        PASSWORD_CHANGED_ERROR,
        SHOW_PROGRESS_DIALOG
    }

    //region Fields
    private val mutableStatus by lazy { MutableLiveData<Status>() }
    private val mutablePasswordPolicyText by lazy { MutableLiveData<String>() }
    //endregion

    fun getStatus(): LiveData<Status> = mutableStatus
    fun getPasswordPolicyText(): LiveData<String> = mutablePasswordPolicyText

    /**
     * Set only when a change fails, and read after PASSWORD_CHANGED_ERROR is observed; it can
     * still be null if the transport gave no error object.
     */
    var passwordChangeError: TransportError? = null
        private set

    /**
     * The policy request goes out as soon as the ViewModel is built, before any observer attaches;
     * the LiveData keeps the text for later observers.
     */
    init {
        requestPasswordPolicy()
    }

    private fun requestPasswordPolicy() {
        Log.debug("requestPasswordPolicy(): Enter")
        cabApiClient.getPasswordPolicy(Locale.getDefault().getCultureCode(), TAG, object : RequestListener {
            override fun onRequestSuccess(result: Any?) {
                Log.debug("requestPasswordPolicy(): Policy received successfully")
                // A null result leaves the policy text unset; a non-null result must be a
                // PasswordPolicy for this cast to succeed.
                result?.let { mutablePasswordPolicyText.value = (it as PasswordPolicy).policy }
            }
            override fun onRequestProgress(message: String) {}
            override fun onRequestError(error: TransportError?) {
                Log.error("requestPasswordPolicy(): error={}", error?.toErrorString() ?: "Unknown")
                mutablePasswordPolicyText.value = context.getString(R.string.password_policy_not_availlable)
                // Comparing to true covers a null error, which skips saving a login error.
                if (error?.isUnauthroizedOrForbiddenOrGone() == true) {
                    dataAccess.saveLoginError(error)
                }
            }
        })
    }

    private fun changePassword(oldPassword: String, newPassword: String, sessionId: String?) {
        Log.debug("changePassword(): Enter")
        // Set before the request starts; the later PASSWORD_CHANGED or PASSWORD_CHANGED_ERROR
        // value is the observer's cue to hide the progress dialog.
        mutableStatus.value = Status.SHOW_PROGRESS_DIALOG
        cabApiClient.changePassword(oldPassword, newPassword, sessionId, TAG, object : RequestListener {

            override fun onRequestSuccess(result: Any?) {
                Log.debug("changePassword(): Password changed successfully")
                mutableStatus.value = Status.PASSWORD_CHANGED
            }

            override fun onRequestProgress(message: String) {}

            override fun onRequestError(error: TransportError?) {
                Log.error("changePassword(): error={}", error?.toErrorString() ?: "Unknown")
                // Stored before the status changes, so an observer reacting to
                // PASSWORD_CHANGED_ERROR already finds the error here.
                passwordChangeError = error
                mutableStatus.value = Status.PASSWORD_CHANGED_ERROR
                if (error?.isUnauthroizedOrForbiddenOrGone() == true) {
                    dataAccess.saveLoginError(error)
                }
            }
        })
    }

    fun saveNewPassword(oldPassword: String, newPassword: String, newPasswordAgain: String, sessionId: String?) {
        Log.debug("saveNewPassword(): hasSessionId={}", sessionId != null)
        if (validatePasswordEntries(oldPassword, newPassword, newPasswordAgain))
            changePassword(oldPassword, newPassword, sessionId)
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one status is emitted.
     * For example, a blank old password with mismatched new ones gives only MISSING_OLD_PASSWORD.
     * Whitespace-only input counts as missing, but equality is exact, so a trailing space makes
     * the new entries differ.
     */
    private fun validatePasswordEntries(oldPassword: String, newPassword: String, newPasswordAgain: String): Boolean =
        when {
            oldPassword.isBlank() -> {
                Log.error("validatePasswordEntries(): oldPassword is blank")
                mutableStatus.value = Status.MISSING_OLD_PASSWORD
                false
            }
            newPassword.isBlank() -> {
                Log.error("validatePasswordEntries(): newPassword is blank")
                mutableStatus.value = Status.MISSING_NEW_PASSWORD
                false
            }
            newPasswordAgain.isBlank() -> {
                Log.error("validatePasswordEntries(): newPasswordAgain is blank")
                mutableStatus.value = Status.MISSING_NEW_PASSWORD_AGAIN
                false
            }
            newPassword != newPasswordAgain -> {
                Log.error("validatePasswordEntries(): newPassword != newPasswordAgain")
                mutableStatus.value = Status.NEW_PASSWORD_NOT_EQUAL
                false
            }
            else -> true
        }

    /**
     * Passes the TAG that both requests were sent with, so the client can cancel them when the
     * ViewModel goes away.
     */
    override fun onCleared() {
        super.onCleared()
        Log.debug("onCleared(): Cancelling cabApiClient requests")
        cabApiClient.cancelAll(TAG)
    }
}
