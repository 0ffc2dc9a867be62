/*
 * Hosts the submission history screen in one container, starting with a list fragment that may be
 * filtered by the MODULE_TYPE extra. When the list reports a picked item through
 * onSubmissionSelected, this activity either starts a preview activity or pushes a detail fragment
 * onto the back stack. While the activity is resumed, a local broadcast receiver listens for the
 * history-update action and asks the list fragment to reload. The receiver is registered in
 * onResume and removed in onPause. The list fragment is found by its class-name tag, which
 * addListFragment assigns, so onCreate and refreshList both depend on that tag.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment;
import com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class SubmissionHistoryActivity extends BaseActionBarActivity implements SubmissionHistoryActivityInterface {

    /**
     * Intent extra key holding the module type that filters the list.
     */
    public static final String MODULE_TYPE = "module_type";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only for the history-update action registered in onResume.
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY", null)) {
                refreshList();
            }
        }
    };


    private void addListFragment(String moduleType) {
        // A null or empty module type selects the unfiltered list.
        SubmissionHistoryListFragment fragment = !TextUtils.isEmpty(moduleType) ? SubmissionHistoryListFragment.newInstance(moduleType)
                : SubmissionHistoryListFragment.newInstance();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Not added to the back stack, so the list is the root and Back from it leaves the
        // activity.
        fragmentTransaction.replace(R.id.submission_history_container, fragment, SubmissionHistoryListFragment.class.getName());
        fragmentTransaction.commit();
    }

    private void addReadFragment(long submissionId) {
        SubmissionHistoryReadFragment fragment = SubmissionHistoryReadFragment.newInstance(submissionId);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.submission_history_container, fragment, SubmissionHistoryReadFragment.class.getName());
        // Added to the back stack so Back returns to the list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void addTimeKeepingSubmissionFragment(SubmissionHistoryItem selectedItem) {

        Module module = DataAccess.getInstance().getModule(selectedItem.getCompanyModuleId());

        // The version comes from the module stored under the item's company module id, not from
        // the history item.
        TimekeepingSubmissionFragment fragment = TimekeepingSubmissionFragment.newInstance(selectedItem.getId(), selectedItem.getCompanyModuleId(), module.getVersion());

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.submission_history_container, fragment, TimekeepingSubmissionFragment.class.getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void refreshList() {
        // Null when the list fragment has not been added under its tag, in which case nothing is
        // refreshed.
        SubmissionHistoryListFragment fragment = (SubmissionHistoryListFragment) fragmentManager.findFragmentByTag(SubmissionHistoryListFragment.class.getName());
        if (fragment != null) {
            fragment.updateItems();
        }
    }

    private void showFormPreviewActivity(SubmissionHistoryItem selectedItem) {
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra("name", selectedItem.getName());
        intent.putExtra("id", selectedItem.getId());
        startActivity(intent);
    }

    private void showTimekeepingEventPreviewActivity(SubmissionHistoryItem selectedItem) {
        // Reuses the form preview screen, but passes the timekeeping event id under "id" along
        // with the "timekeeping_form" flag.
        Intent intent = new Intent(this, FormPreviewActivity.class);

        intent.putExtra("name", selectedItem.getName());
        // The cast relies on the caller reaching this only for TimeKeeping items whose extra info
        // is set.
        intent.putExtra("id", ((TimekeepingExtraInfo) selectedItem.getExtraInfo()).getTimekeepingEventId());
        intent.putExtra("timekeeping_form", true);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submission_history);

        Utilities.setTheme(this);

        Resources res = getResources();

        Utilities.setTitle(this, res.getString(R.string.submission_history));

        Intent intent = getIntent();
        String moduleType = null;

        if (intent.hasExtra(MODULE_TYPE)) {
            moduleType = intent.getStringExtra(MODULE_TYPE);
        }

        // After recreation the fragment manager restores the list under its tag, so it is added
        // only when absent, to avoid stacking a second copy.
        SubmissionHistoryListFragment submissionHistoryListFragment = (SubmissionHistoryListFragment) fragmentManager.findFragmentByTag(SubmissionHistoryListFragment.class.getName());
        if (submissionHistoryListFragment == null) {
            addListFragment(moduleType);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the soft keyboard before navigating back.
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is off while paused, so reloading here picks up any updates missed in that
        // time.
        refreshList();

        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onSubmissionSelected(SubmissionHistoryItem item, boolean isRead) {

        Analytics.INSTANCE.SubmissionHistoryItemView();

        // Failed or already-read items always open the read fragment. Example: an item that has
        // not failed, with isRead false, type TimeKeeping and null extra info, opens
        // TimekeepingSubmissionFragment. The same item with extra info set opens the event
        // preview. Other module types with showFormPreview true do nothing.
        final boolean showFormPreview = !item.isFailed() && !isRead;

        if (showFormPreview) {
            if (item.getModuleType() == ModuleType.Form || item.getModuleType() == ModuleType.Dispatching
                    || item.getModuleType() == ModuleType.FormRouting) {
                showFormPreviewActivity(item);

            } else if (item.getModuleType() == ModuleType.TimeKeeping) {
                if (item.getExtraInfo() == null) {
                    addTimeKeepingSubmissionFragment(item);
                } else {
                    showTimekeepingEventPreviewActivity(item);
                }
            }
        } else {
            addReadFragment(item.getId());
        }
    }

}
