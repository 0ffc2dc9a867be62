/*
 * Runs the form-routing transfer screen in one container, transferFragmentContainer. A
 * TransferListFragment is found by a fixed string tag. A FormPagerFragment, tagged with its class
 * name, replaces the list and is put on the back stack, so popping the back stack brings the list
 * back. The fragments and dialogs call back into the activity through the listener interfaces it
 * implements; those callbacks change transfer state through the shared DataAccess instance and
 * then refresh the list. While the activity is resumed, a local broadcast receiver refreshes the
 * list, and every stop sends a badge update broadcast.
 */
package com.sollaren.customappbuilder.ui.activity

import app.crash.report.core.CrashReporter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.view.MenuItem
import android.widget.Toast
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.location.LocationMgr
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferFormInfo
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment
import com.sollaren.customappbuilder.ui.fragment.TransferPushDialogFragment
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import java.util.Date

/**
 * Acts as listener for its own alert and confirm dialogs, which report back with the ids defined
 * in the companion.
 */
class TransferActivity : BaseActionBarActivity(), TransferActivityListener, AlertDialogFragment.Listener, ConfirmDialogFragment.Listener {

    /**
     * Loaded in onCreate for ModuleType.FormRouting and null before that or when none is returned;
     * that value goes to the title, FormPagerFragment.newInstance and submitFormData as it is.
     */
    private var module: Module? = null
    /**
     * Taken once from DataAccess.getInstance() at construction and used for the login check, reads
     * and every transfer-state change here.
     */
    private val dataAccess: IDataAccess = DataAccess.getInstance()
    // Updates the transfer list when an UPDATE_TRANSFER_FORMS broadcast arrives
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Returns without refreshing unless Utilities.validateIntentAction accepts the intent
            // for this action.
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS", null)) {
                return
            }

            Log.debug("TransferActivity.onReceive(): {}", Utilities.bundle2string(intent.extras))
            updateTransferListFragment()
        }
    }

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------

    override fun dialogDismissed(dialogId: Int, formHeaderId: Long, tag2: Long) {
        // REMOVED_TRANSFER_SELECTED has the same value, 1, so dismissing the removed-transfer
        // alert also lands here. It marks the form whose id was passed as formHeaderId as deleted.
        if (dialogId == DIALOG_ID_FORM_EXIT) {
            Log.debug("TransferActivity.dialogDismissed(): Remove transfer")

            // Only the list is refreshed afterwards; the back stack is left unchanged here.
            dataAccess.markTransferFormDeleted(formHeaderId)
            updateTransferListFragment()
        }
    }

    override fun dialogNegative(dialogId: Int, tag: Any) {
    }

    override fun dialogPositive(dialogId: Int, tag: Any) {
        if (dialogId == DIALOG_ID_FORM_EXIT) {
            Log.debug("TransferActivity.dialogPositive(): Form exit")
            // Cancels the open form, if one is found, then pops the back stack, which undoes the
            // form's replace transaction and shows the list again.
            val formPagerFragment = getTransferFormFragment()
            formPagerFragment?.cancelForm()
            fragmentManager.popBackStack()
            Analytics.transferExit()
        }
    }

    override fun fragmentAbort() {
        finish()
    }

    override fun onBackPressed() {
        Log.debug("TransferActivity.onBackPressed()")

        // The form pager gets the back press first and, if it consumes it, nothing else runs;
        // otherwise an open form asks for exit confirmation, and only with no form open does
        // default back handling run.
        if (FormPagerFragment.handleBackPress(fragmentManager)) {
            return
        }

        if (getTransferFormFragment() != null) {
            showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_exit_dialog, 0)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("TransferActivity.onCreate()")

        setContentView(R.layout.activity_transfers)

        // Sends the user to MainActivity instead of building the screen; CLEAR_TOP removes
        // activities above an existing MainActivity, and the early return skips all fragment
        // setup.
        if (!dataAccess.isLoggedIn || dataAccess.isLoggingOut) {
            Log.error("TransferActivity.onCreate(): Can't display transfer screen - not logged in or logging out in progress")

            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            return
        }

        Utilities.setTheme(this)

        module = dataAccess.getModule(ModuleType.FormRouting)
        Utilities.setTitle(this, module?.name)

        // After a configuration change the FragmentManager restores the list fragment under this
        // tag, so a new list is added, and the info dialog offered, only on first creation.
        var listFragment: Fragment? = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")
        val showInfoDialog: Boolean

        if (listFragment == null) {
            Log.debug("TransferActivity.onCreate(): List fragment not found")
            listFragment = addListFragment()
            showInfoDialog = true
        } else {
            showInfoDialog = false
        }

        // If a form header id was passed in, show that transfer form
        if (intent.hasExtra(FORM_HEADER_ID)) {
            // The -1 default is never returned here, because hasExtra was checked first.
            val formHeaderId = intent.getLongExtra(FORM_HEADER_ID, -1)

            Log.debug("TransferActivity.onCreate(): formHeaderId={}", formHeaderId)

            // Remove the key from the Intent so that we don't do this again
            intent.removeExtra(FORM_HEADER_ID)

            // A transfer opened from the intent is marked read and always shown with
            // SyncStatusType.New, whatever status it has stored.
            dataAccess.markTransferFormRead(formHeaderId)

            // The list's replace may still be pending after commit(); this replace is queued after
            // it and goes on the back stack, so backing out of the form lands on the list.
            showTransferFormFragment(formHeaderId, SyncStatusType.New)
        } else if (showInfoDialog) {
            Log.debug("TransferActivity.onCreate(): Showing help screen")

            (listFragment as TransferListFragment)
                    .showInfoDialog(dataAccess, this, false)
        }
    }

    /**
     * Only refreshes the list; setIntent is not called, so intent still holds the original and a
     * FORM_HEADER_ID in the new one is not read.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        updateTransferListFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.transferSubmissionHistoryMenuItem -> {
            val intent = Intent(this, SubmissionHistoryActivity::class.java)
            // SubmissionHistoryActivity is told which module to show by the enum's name string.
            intent.putExtra("module_type", ModuleType.FormRouting.name)
            startActivity(intent)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.debug("TransferActivity.onPause()")

        // Pairs with the registration in onResume, so broadcast-driven refreshes happen only while
        // the activity is in the foreground; broadcasts sent while it is paused are not delivered
        // to this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onRemovedTransferSelected(formHeaderId: Long) {
        Log.debug("TransferActivity.onRemovedTransferSelected(): formHeaderId={}", formHeaderId)
        // The formHeaderId passed as the tag comes back to dialogDismissed, which marks that
        // transfer deleted.
        showAlertDialogFragment(REMOVED_TRANSFER_SELECTED, R.string.transfer_removed, formHeaderId)
    }

    override fun onResume() {
        super.onResume()
        Log.debug("TransferActivity.onResume()")

        val intentFilter = IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS")
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)
    }

    //----------------------------------------------------------------------------------------------
    // Transfer form callbacks
    //----------------------------------------------------------------------------------------------

    override fun onSaveFormDraft(formData: FormData, fragment: Any?) {
        Log.debug("TransferActivity.onSaveFormDraft(): formHeaderId={}", formData.formHeaderId)

        dataAccess.saveFormData("", formData, true)

        // Popping removes the form and restores the list before the list is refreshed to show the
        // saved draft.
        fragmentManager.popBackStack()
        updateTransferListFragment()
    }

    override fun onSendForm(form: Form, formData: FormData, fragment: Any?) {

        try {
            Log.debug("TransferActivity.onSendForm(): formHeaderId={}", formData.formHeaderId)

            // Submission time and last known location are set on formData before submitting. If
            // submitFormData throws, the form stays open and no toast appears; the error is shown,
            // logged and reported as non-fatal, and the stamped values stay on formData.
            formData.submitted = Date()
            formData.submittedAt = LocationMgr.getLastKnownModelLocation(this)
            dataAccess.submitFormData(this, module, form, formData)
            fragmentManager.popBackStack()
            updateTransferListFragment()

            Toast.makeText(this, R.string.form_submitted, Toast.LENGTH_SHORT).show()
        } catch (ex: Exception) {
            Utilities.showMessage(MainApp.getAppContext(), ex.message)
            Log.error("onSendForm: ", ex)
            CrashReporter.handler.handleNonFatal(ex)

        }

    }

    override fun onSignatureActivityVisibilityChange(visible: Boolean) {
        setSignatureActivityVisible(visible)
    }

    override fun onStop() {
        // Runs on every stop, so the badge broadcast is sent whenever the screen leaves the
        // foreground, including after finish().
        super.onStop()

        // Update badge
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE")
    }

    override fun onTransferSelected(formHeaderId: Long, syncStatus: SyncStatusType) {
        Log.debug("TransferActivity.onTransferSelected(): formHeaderId={}", formHeaderId)
        showTransferFormFragment(formHeaderId, syncStatus)
    }

    override fun onTransportError() {
        // Unlike the redirect in onCreate, no CLEAR_TOP flag is added here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onUnreadTransferSelected(formHeaderId: Long) {
        Log.debug("TransferActivity.onUnreadTransferSelected(): formHeaderId={}", formHeaderId)

        // Marks the transfer read and refreshes the list without opening the form.
        dataAccess.markTransferFormRead(formHeaderId)
        updateTransferListFragment()
    }

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------

    private fun addListFragment(): TransferListFragment {
        Log.debug("TransferActivity.addListFragment()")

        val fragment = TransferListFragment.newInstance()

        val fragmentTransaction = fragmentManager.beginTransaction()
        // replace clears whatever is in the container. Without addToBackStack this becomes the
        // base state that form transactions pop back to. commit() is asynchronous, so the caller
        // gets the instance before it is attached.
        fragmentTransaction.replace(R.id.transferFragmentContainer, fragment, "com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")
        fragmentTransaction.commit()

        return fragment
    }

    private fun getFormPagerFragment(): FormPagerFragment {
        // The non-null cast throws when no fragment has this tag, whereas getTransferFormFragment
        // below returns null.
        return fragmentManager.findFragmentByTag(FormPagerFragment::class.java.name) as FormPagerFragment
    }

    private fun getTransferFormFragment(): FormPagerFragment? {
        return fragmentManager.findFragmentByTag(FormPagerFragment::class.java.name) as FormPagerFragment?
    }

    private fun showTransferFormFragment(formHeaderId: Long, syncStatusType: SyncStatusType): FormPagerFragment {
        Log.debug("TransferActivity.showTransferFormFragment(): formHeaderId={}, syncStatus={},", formHeaderId, syncStatusType)

        val fragment = FormPagerFragment.newInstance(module?.name, formHeaderId, syncStatusType)

        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.transferFragmentContainer, fragment, FormPagerFragment::class.java.name)
        // addToBackStack(null) lets the popBackStack calls in dialogPositive, onSaveFormDraft and
        // onSendForm, as well as the system back press, undo this replace.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

        return fragment
    }

    private fun updateTransferListFragment() {
        Log.debug("TransferActivity.updateTransferListFragment()")

        // Does nothing when no list fragment is found under its tag.
        val listFragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")

        listFragment?.run {
            (this as TransferListFragment).updateTransfers()
        }
    }

    companion object {

        /**
         * Intent extra key that onCreate reads once and then removes.
         */
        const val FORM_HEADER_ID = "form_header_id"
        const val DIALOG_ID_FORM_EXIT = 1
        const val REMOVED_TRANSFER_SELECTED = 1

        @JvmStatic
        fun handlePushReceived(fragmentManager: FragmentManager, pushInfo: Any) {
            // Throws ClassCastException if pushInfo is not a TransferFormInfo.
            val info = pushInfo as TransferFormInfo
            BaseActionBarActivity.Log.debug("TransferActivity.handlePushReceived(): {}", info.toString())

            val pushTransferDialogFragment = TransferPushDialogFragment.newInstance(info)

            // If an instance of push transfer dialog fragment exists, dismiss it
            val existingFragment = fragmentManager.findFragmentByTag(PushReceivedBroadcastReceiver.TAG)

            // Display dialog fragment
            val fragmentTransaction = fragmentManager.beginTransaction()
            // The dialog found under the tag is removed in the same transaction that adds the new
            // one, so the new dialog takes its place under that tag.
            existingFragment?.let {
                // If dialog exists, remove it
                fragmentTransaction.remove(it)
            }
            fragmentTransaction.add(pushTransferDialogFragment, PushReceivedBroadcastReceiver.TAG)
            // commitNow runs the transaction at once, so a following call finds this dialog by
            // tag; nothing is added to the back stack, which commitNow does not allow.
            fragmentTransaction.commitNow()
        }
    }
}
