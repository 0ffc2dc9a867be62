/*
 * Acts as the landing screen for one module. On first creation it shows a driver punch landing
 * fragment when the module uses driver or helper punch; otherwise it shows an options fragment,
 * offering a help dialog the first time. The fragments drive navigation through
 * FormOptionsActivityListener. A new form launches FormActivity for a result, and the drafts and
 * submissions options push list fragments onto the back stack. Picking a draft opens FormActivity,
 * and picking a submission opens FormPreviewActivity. A RESULT_OK from FormActivity closes this
 * screen, while RESULT_SHOW_DRAFTS sets a flag that onPostResume turns into a drafts list. While
 * resumed, a local broadcast refreshes the visible list.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.fragment.BaseFragment;
import com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment;
import com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment;
import com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class FormOptionsActivity extends BaseActionBarActivity implements FormOptionsActivityListener {
    /**
     * Matched in onActivityResult; only the new-form launch in onOptionSelected uses it, because
     * draft launches use startActivity.
     */
    public static final int FORM_ACTIVITY_REQUEST_CODE = 10000;
    /**
     * The OPTION_* values arrive as pos in onOptionSelected.
     */
    public static final int OPTION_DRAFTS = 1001;
    public static final int OPTION_NEW_FORM = 1000;
    public static final int OPTION_SUBMISSIONS = 1002;
    /**
     * Custom result code FormActivity sets after saving a draft; it differs from RESULT_OK (-1)
     * and RESULT_CANCELED (0).
     */
    public static final int RESULT_SHOW_DRAFTS = 10001;

    private Module module;
    /**
     * Shared by every method that changes fragments; each one begins a new transaction before
     * using it.
     */
    private FragmentTransaction transaction;
    /**
     * Set by onActivityResult, then consumed and reset in onPostResume.
     */
    private boolean showDrafts;

    /**
     * Registered in onResume and unregistered in onPause, so updates sent while the activity is
     * paused are not received here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS", null)) {
                return;
            }

            // The submissions list takes priority. The punch landing list is refreshed only when
            // no submissions fragment is attached, and nothing happens when neither fragment is
            // attached.
            FormSubmissionsFragment fragment = (FormSubmissionsFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment");
            if (fragment != null) {
                fragment.updateList();
            } else {
                DriverPunchLandingFragment driverFragment = (DriverPunchLandingFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment");
                if (driverFragment != null) {
                    driverFragment.updateList();
                }
            }

        }
    };

    /**
     * Offers the options help only once: the shown flag is stored before the dialog appears, so
     * the help is not offered again even if the fragment lookup fails.
     */
    private void checkShowInfoDialog() {
        IDataAccess dataAccess = DataAccess.getInstance();
        if (!dataAccess.getFormOptionsHelpShown()) {
            pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();
            dataAccess.setFormOptionsHelpShown();
            // The options fragment was committed with commit(), which runs later, so the 100 ms
            // delay gives the fragment manager time to attach it before the lookup.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FormOptionsFragment fragment = (FormOptionsFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment");
                    if (fragment != null) {
                        fragment.showInfoDialog();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FORM_ACTIVITY_REQUEST_CODE) {
            switch (resultCode) {
                // A sent form also closes this screen.
                case Activity.RESULT_OK:
                    finish();
                    break;
                // A back press or a confirmed exit in FormActivity sets no result and lands here;
                // nothing changes.
                case Activity.RESULT_CANCELED:
                    break;
                case RESULT_SHOW_DRAFTS:
                    // The fragment change is left to onPostResume.
                    showDrafts = true;
                    break;
            }
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_options);

        Utilities.setTheme(this);

        Intent intent = getIntent();
        module = (Module) intent.getSerializableExtra("module");

        Utilities.setTitle(this, module.getName());

        // On recreation the fragment manager restores the previous fragments and back stack, so
        // nothing is replaced.
        if (savedInstanceState == null) {
            // Either punch flag selects the landing fragment; the second argument tells it whether
            // driver punch is in use.
            if(module.usesDriverPunch() || module.usesDriverHelperPunch()) {
                DriverPunchLandingFragment landingFragment = DriverPunchLandingFragment.newInstance(module.getCompanyModuleId(), module.usesDriverPunch());
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.form_options_container, landingFragment, "com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment");
                transaction.commit();
            } else {
                FormOptionsFragment formOptionsFragment = FormOptionsFragment.newInstance(module.getCompanyModuleId());
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.form_options_container, formOptionsFragment, "com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment");
                transaction.commit();
                // Only the options fragment path offers the help dialog.
                checkShowInfoDialog();
            }

        }
    }

    @Override
    public void onDraftSelected(long draftId) {
        // Removes the drafts list first, so returning from FormActivity shows the previous screen.
        popBackStack();
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("module", module);
        intent.putExtra("formId", draftId);
        startActivity(intent);
    }

    @Override
    public void onEmptyDraftList() {
        // Leaves the empty drafts list.
        popBackStack();
    }

    @Override
    public void onOptionSelected(int pos, boolean hideSaveDraft) {
        BaseFragment fragment = null;
        String tag = null;

        switch (pos) {
            case OPTION_NEW_FORM:
                // This option needs no fragment change; the result comes back through
                // onActivityResult.
                Intent intent = new Intent(FormOptionsActivity.this, FormActivity.class);
                intent.putExtra("module", module);
                intent.putExtra("hide_save_draft", hideSaveDraft);
                startActivityForResult(intent, FORM_ACTIVITY_REQUEST_CODE);
                return;
            case OPTION_DRAFTS:
                fragment = FormDraftsFragment.newInstance(module.getCompanyModuleId());
                transaction = fragmentManager.beginTransaction();
                tag = "com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment";
                break;
            case OPTION_SUBMISSIONS:
                fragment = FormSubmissionsFragment.newInstance(module.getCompanyModuleId());
                transaction = fragmentManager.beginTransaction();
                tag = "com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment";
                break;
        }

        // An unknown pos leaves both values null, so nothing changes.
        if(fragment != null && tag != null) {
            transaction.replace(R.id.form_options_container, fragment, tag);
            // The back stack entry makes back return to the previous fragment.
            transaction.addToBackStack(null);
            // Allows the commit even after state is saved, at the cost of losing it if the
            // activity is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            // Pops a list fragment off the back stack if there is one; otherwise it finishes the
            // activity.
            super.onBackPressed();
            return true;
        };

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // showDrafts is set in onActivityResult(), which is called before onPostResume()
        if(showDrafts) {
            FormDraftsFragment fragment = FormDraftsFragment.newInstance(module.getCompanyModuleId());
            transaction = fragmentManager.beginTransaction();
            // Added without a tag, unlike the drafts fragment pushed in onOptionSelected.
            transaction.replace(R.id.form_options_container, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

        showDrafts = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
    }

    @Override
    public void onSubmissionSelected(long submissionId) {
        // TIMEKEEPING_FORM is not set, so the preview reads from the submission history.
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra(FormPreviewActivity.NAME, module.getName());
        intent.putExtra(FormPreviewActivity.ID, submissionId);
        startActivity(intent);
    }

    /**
     * Pops the top back stack entry.
     */
    public void popBackStack() {
        fragmentManager.popBackStack();
    }

}
