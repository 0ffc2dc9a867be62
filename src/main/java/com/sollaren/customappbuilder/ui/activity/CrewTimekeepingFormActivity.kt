/*
 * Shows the form tied to one clock-in or clock-out event taken from the intent, and returns the
 * result to the caller. The view model reads the form for that event, and its LiveData feeds
 * showFormPagerFragment, which places a FormPagerFragment under a fixed tag. Because that tag is
 * reused, a pager restored after recreation is found again, and onCreate then skips relaunching
 * the read. Sending finishes with RESULT_OK and the form JSON. Back and up presses on a visible
 * form open a confirm dialog, and confirming it finishes with RESULT_CANCELED.
 */
package com.sollaren.customappbuilder.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.TimekeepingEvent
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingFormActivityViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingFormViewModelFactory
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import org.slf4j.LoggerFactory

class CrewTimekeepingFormActivity : BaseActionBarActivity(),
    CrewTimekeepingActivityListener,
    FormActivityListener,
    ConfirmDialogFragment.Listener {
        
    companion object {
        private val Log = LoggerFactory.getLogger(CrewTimekeepingFormActivity::class.java)
        
        /**
         * Dialog id passed to showConfirmDialogFragment, so dialogPositive can tell the cancel
         * confirmation apart from other dialogs.
         */
        const val DIALOG_ID_CANCEL_FORM = 100
        
        const val FORM_DATA_JSON = "form_data_json"
        const val TIMEKEEPING_EVENT = "timekeeping_event"
    }

    /**
     * Set from the intent in onCreate. The title, the back handling and the form display all
     * depend on that having run.
     */
    private lateinit var timekeepingEvent: TimekeepingEvent
    private lateinit var viewModel: CrewTimekeepingFormActivityViewModel

    private fun createViewModel() : CrewTimekeepingFormActivityViewModel {
        val factory = CrewTimekeepingFormViewModelFactory(applicationContext, DataAccess.getInstance())
        return ViewModelProvider(this, factory).get(CrewTimekeepingFormActivityViewModel::class.java)
    }

    /**
     * Looks up the pager by the same fixed tag that showFormPagerFragment adds it with, so a
     * fragment restored after recreation is found again.
     */
    private fun getFormPagerFragment() : FormPagerFragment? {
        return supportFragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment") as FormPagerFragment?
    }

    private fun getTimekeepingEventLabel(t: TimekeepingEvent) : String {
        return if(t.isStart) getString(R.string.clock_in) else getString(R.string.clock_out)
    }

    /**
     * The title is the event label, then " : ", then the event time in short format. For example,
     * a start event shows the clock-in label followed by its formatted timestamp.
     */
    private fun setTitle(t: TimekeepingEvent) {
        val label = getTimekeepingEventLabel(t)
        val timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(this)
        val title = label + " : " + timeFormatter.print(t.timestamp.millis)
        Utilities.setTitle(this, title)
    }

    private fun showFormPagerFragment(moduleName: String, t: TimekeepingEvent, form: Form) {
        
        Log.debug("showFormPagerFragment(): Enter")
        
        val tag = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment"
        // If the pager already exists, as after recreation or a repeated form emission, it is not
        // replaced, so entries already made stay in place.
        getFormPagerFragment()?.run {
            Log.debug("showFormPagerFragment(): Fragment already exists")
        } ?: run {
            val formPagerFragment = FormPagerFragment.newInstance(moduleName, t)
            formPagerFragment.form = form
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.activity_crew_timekeeping_form_container, formPagerFragment, tag)
            transaction.commit()
        }
    }

    override fun dialogPositive(dialogId: Int, extra: Any?) {

        when (dialogId) {

            // A confirmed cancel lets the pager cancel its form and hides the keyboard for the
            // focused view. The caller then gets RESULT_CANCELED with no data. Any other dialog id
            // is ignored.
            DIALOG_ID_CANCEL_FORM -> {
                Log.debug("dialogPositive(): Form cancelled")
                getFormPagerFragment()?.cancelForm()
                Utilities.hideKeyboard(this, currentFocus)
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onBackPressed() {

        // The pager gets the first chance to consume back, and this code acts only if it declines.
        // A visible form asks for confirmation instead of closing; otherwise default back handling
        // applies.
        if (!FormPagerFragment.handleBackPress(supportFragmentManager)) {
            val fragment = getFormPagerFragment()
            if (fragment != null && fragment.isVisible) {
                onCancelPressed(timekeepingEvent)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCancelPressed(t: TimekeepingEvent) {
        Log.debug("onCancelPressed(): Enter")
        // The message fills the cancel text's placeholders with the clock-in or clock-out label
        // and the short-format event time.
        val message = String.format(getString(R.string.form_time_cancel_dialog), getTimekeepingEventLabel(t),
            CustomDateTimeFormatter.getShortTimeFormatter(this).print(t.timestamp.millis))
        showConfirmDialogFragment(DIALOG_ID_CANCEL_FORM, message, 0)
    }

    override fun dialogNegative(dialogId: Int, extra: Any?) {
        Log.debug("dialogNegative(): Form not cancelled")
    }

    override fun fragmentAbort() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("OnCreate(): Enter")

        setContentView(R.layout.activity_crew_timekeeping_form)

        Utilities.setTheme(this)

        viewModel = createViewModel()

        // The cast is non-null, so launching without a TimekeepingEvent extra throws here.
        timekeepingEvent = intent.getSerializableExtra(TIMEKEEPING_EVENT) as TimekeepingEvent
        setTitle(timekeepingEvent)

        // Each form the view model emits goes to showFormPagerFragment, which adds the pager only
        // once.
        viewModel.form.observe(this, Observer { form ->
            val moduleName = getString(R.string.crew_timekeeping)
            showFormPagerFragment(moduleName, timekeepingEvent, form)
        })

        // Only launch the read form task if the fragment doesn't already exist.
        if (getFormPagerFragment() == null) {
            viewModel.launchReadForm(timekeepingEvent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up button goes through onBackPressed, so it gets the same cancel confirmation as
            // the back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    /**
     * Drafts are not stored for timekeeping forms, so this callback does nothing.
     */
    override fun onSaveFormDraft(formData: FormData?, extra: Any?) {
    }
    
    override fun onSendForm(form: Form?, formData: FormData?, extra: Any?) {

        Log.debug("onSendForm(): Enter")

        val intent = Intent()
        // If formData is null, the result extra holds a null string. The full (not delta) JSON
        // keeps hidden and read-only values.
        intent.putExtra(FORM_DATA_JSON, formData?.toJson(false))
        // The caller reads FORM_DATA_JSON from this RESULT_OK result.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onSignatureActivityVisibilityChange(visible: Boolean) {

    }
}
