/*
 * Hosts one form being filled in for a module, either new or resumed from a draft named by the
 * formId extra. On first creation it shows a progress dialog and asks the shared FormLoader to
 * load the form. formLoaded adds a FormPagerFragment only while the activity is resumed, and
 * onResume adds it later if loading finished while the activity was in the background. The
 * fragment reports back through FormActivityListener to save a draft, send or abort, while back
 * and menu exits go through a confirm dialog. Saving, sending, a confirmed exit and a load error
 * all clear the FormLoader and finish, and saving and sending also set a result code.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormActivity extends BaseActionBarActivity implements FormActivityListener, ConfirmDialogFragment.Listener, FormLoaderListener {
    /**
     * Dialog id passed to showConfirmDialogFragment for both the back key and the cancel menu
     * item; dialogPositive acts only on this id.
     */
    public static final int DIALOG_ID_FORM_EXIT = 1;
    private static final Logger Log = LoggerFactory.getLogger(FormActivity.class);
    private IDataAccess dataAccess;
    private Module module;
    /**
     * Stays 0 when the intent has no "formId" extra, meaning a new form; a positive value is a
     * saved draft whose stored module version is applied in showFormPagerFragmentAsync.
     */
    private long formId;
    private boolean hideSaveDraft;
    /**
     * Set once a send starts and never cleared in this instance, so any later onSendForm call does
     * nothing.
     */
    private boolean sending;
    
    /**
     * Looks the dialog up by the same tag showProgressDialog uses, and does nothing when no dialog
     * is showing.
     */
    private void closeProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment progressDialog = (DialogFragment) fm.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Stores the punch time, with -1 meaning the timer is forced hidden. A punch within
     * DRIVER_PUNCH_TIME_B4_HIDE ms of the stored one stores -1 instead. For example, a stored 1000
     * and a submission at 1000 plus any diff up to that limit gives -1. A stored -1, or a larger
     * diff, saves the submission time.
     */
    private void saveDriverPunchTime(FormData formData){
        long submissionDate = formData.getSubmitted().getTime();
        long lastPunchDate = dataAccess.getDriverPunchTimeMs();
        long diff = submissionDate - lastPunchDate;
        Log.debug("saveDriverPunchTime(): Last punch time={} Punch time={} Diff={}", lastPunchDate, submissionDate, diff);

        // A submission time earlier than the stored time gives a negative diff, which also passes
        // this test.
        if (lastPunchDate != -1 && diff  <= DriverPunchLandingFragment.DRIVER_PUNCH_TIME_B4_HIDE){
            Log.debug("saveDriverPunchTime(): Diff less <= {} - forcing punch timer to hidden", DriverPunchLandingFragment.DRIVER_PUNCH_TIME_B4_HIDE);
            dataAccess.setDriverPunchTimeMs(-1);
        } else {
            if(lastPunchDate == -1){
                Log.debug("saveDriverPunchTime(): Punch timer was previously forced hidden - un-hiding");
            }
            Log.debug("saveDriverPunchTime(): Saving punch time={}", submissionDate);
            dataAccess.setDriverPunchTimeMs(submissionDate);
        }
    }
    
    /**
     * This must run only while the activity can still commit fragments, because commit() throws
     * after state is saved; formLoaded checks RESUMED for this reason. The tag used here is the
     * one getFormPagerFragment looks up.
     */
    private void showFormPagerFragment(Module module, Form form, boolean hideSaveDraft) {
        FormPagerFragment fpf = FormPagerFragment.newInstance(module, formId, hideSaveDraft);
        fpf.setForm(form);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.form_container, fpf, "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
        ft.commit();

        // Closes the dialog opened by showFormPagerFragmentAsync or onResume.
        closeProgressDialog();
    }

    private void showFormPagerFragmentAsync(Module module, boolean hideSaveDraft) {
        Log.debug("showFormPagerFragmentAsync(): Loading form");
        // Shown before loading starts; showFormPagerFragment closes it once the form is attached.
        showProgressDialog();

        // A new form (formId 0) keeps the module's current version.
        if(formId > 0){
            // Get module version from saved form data so we load the form corresponding to the saved version
            module.setVersion(dataAccess.getSavedFormDataModuleVersion(formId));
        }

        // The result arrives later through formLoaded or formLoadError on this activity.
        FormLoader.INSTANCE.loadForm(this, this, module);
    }

    private void showProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment progressDialog = (DialogFragment) fm.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        if(progressDialog == null) {
            // Created only when no dialog with this tag exists, so repeated calls do not stack
            // dialogs while one is showing.
            ProgressDialogFragment.newInstance(-1).show(fm, "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object userData) {
        // Nothing to do
    }

    @Override
    public void dialogPositive(int dialogId, Object userData) {
        // Only the exit dialog is handled here; other ids are ignored.
        if (dialogId == DIALOG_ID_FORM_EXIT) {
            FormPagerFragment fpf = getFormPagerFragment();
            if(fpf != null) {
                fpf.cancelForm();
            }
            // finish() only schedules the close, so the loader is still cleared and the exit still
            // logged after it.
            finish();
            FormLoader.INSTANCE.clear();
            Analytics.INSTANCE.formExit();
        }
    }

    @Override
    public void formLoadError() {
        Log.error("formLoadError(): Error loading form");
        Utilities.showMessage(FormActivity.this, getString(R.string.error_showing_form));
        // Cleared before finishing, as on the save, send and confirmed-exit paths.
        FormLoader.INSTANCE.clear();
        finish();
    }

    @Override
    public void formLoaded(Module module, Form form) {
        // When the activity is not resumed, the form stays in FormLoader and onResume attaches it
        // through isFormLoaded and getForm.
        if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Log.debug("formLoaded(): Showing form fragment");
            showFormPagerFragment(module, form, hideSaveDraft);
        }
        else {
            // Only create the fragment while the activity is still onscreen
            Log.debug("formLoaded(): Activity not showing - won't show form fragment");
        }
    }

    @Override
    public void fragmentAbort() {
        // Finishes without clearing FormLoader or setting a result, unlike the save and send
        // paths.
        finish();
    }

    /**
     * Returns null until the fragment has been committed, for example while the form is still
     * loading.
     */
    public FormPagerFragment getFormPagerFragment() {
        return (FormPagerFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the key first; a false return means it did not use it, so the exit
        // confirmation is shown.
        if(!FormPagerFragment.handleBackPress(fragmentManager)) {
            showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_exit_dialog, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("onCreate(): Enter");

        setContentView(R.layout.activity_form);

        Utilities.setTheme(this);

        dataAccess = DataAccess.getInstance();
        Intent intent = getIntent();
        // The caller must supply a "module" extra, because module.getName() below uses it.
        module = (Module) intent.getSerializableExtra("module");
        formId = intent.getLongExtra("formId", 0);
        hideSaveDraft = intent.getBooleanExtra("hide_save_draft", false);
        sending = false;

        Utilities.setTitle(this, module.getName());

        // After a recreation the fragment manager restores the fragment, so no new load is
        // started.
        FormPagerFragment fpf = getFormPagerFragment();
        if(fpf == null) {
            Log.debug("onCreate(): Form fragment not found, creating new one");
            showFormPagerFragmentAsync(module, hideSaveDraft);
        }
        else {
            Log.debug("onCreate(): Found existing form fragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            // The Up button takes the same path as the back key.
            onBackPressed();
            return true;
        case R.id.form_menu_cancel:
            // Uses the same dialog id as the back key, so confirming runs the same exit in
            // dialogPositive.
            showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_cancel_dialog, 0);
            return true;
        case R.id.form_menu_save:
            // Saving and sending are both delegated to the attached form fragment.
            getFormPagerFragment().saveForm();
            return true;
        case R.id.form_menu_send:
            getFormPagerFragment().sendForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("onResume(): Enter");

        // Make sure form is (still) loaded and create the fragment if necessary
        FormLoader fl = FormLoader.INSTANCE;
        // Covers a load that completed while the activity was not resumed; the dialog shown here
        // is closed again inside showFormPagerFragment.
        if(fl.isFormLoaded(module) && getFormPagerFragment() == null) {
            Log.debug("onResume(): Form fragment not found, creating new one");
            showProgressDialog();
            showFormPagerFragment(module, fl.getForm(), hideSaveDraft);
        }
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object userData) {
        // The draft is stored under the module name before the toast and the RESULT_SHOW_DRAFTS
        // result.
        dataAccess.saveFormData(module.getName(), formData, false);
        Toast.makeText(FormActivity.this,
                getResources().getString(R.string.toast_saved),
                Toast.LENGTH_SHORT).show();
        // FormOptionsActivity, when it started this form for a result, then opens its drafts list.
        setResult(FormOptionsActivity.RESULT_SHOW_DRAFTS);

        FormLoader.INSTANCE.clear();
        finish();
    }

    @Override
    public void onSendForm(Form form, FormData formData, Object userData) {
        if(!sending) {                      // Check needed in case they mash the button while it's loading
            sending = true;
            // The submit time must be set before submitFormData and saveDriverPunchTime, which
            // reads it back.
            formData.setSubmitted(new Date());
            formData.setSubmittedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(this));

            dataAccess.submitFormData(this, module, form, formData);

            if(module.usesDriverPunch()){
                saveDriverPunchTime(formData);
            }

            Toast.makeText(FormActivity.this,
                    R.string.form_submitted, Toast.LENGTH_SHORT).show();
            // FormOptionsActivity finishes itself when it receives RESULT_OK.
            setResult(Activity.RESULT_OK, new Intent());

            FormLoader.INSTANCE.clear();
            finish();
        }
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean visible) {
        // Passes the visibility flag on to the base activity.
        setSignatureActivityVisible(visible);
    }

}
