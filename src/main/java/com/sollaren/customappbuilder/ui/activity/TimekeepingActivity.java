/*
 * Hosts the timekeeping screens in one container, swapping between the main timekeeping fragment,
 * an event list, a submission detail and a form pager for clock-in or clock-out forms. Fragments
 * call back through the listener interfaces. A selected event is either submitted straight to the
 * data layer or routed through a form that is submitted when the user sends it. When failed events
 * are reported, an alert leads to a server state request; its progress dialog and in-progress flag
 * are static so a recreated instance still sees them. Two receivers, registered in onResume and
 * removed in onPause, refresh the list on a local broadcast and update the shown times every
 * minute.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingListFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.att.workforcemanager.R;

import org.joda.time.format.DateTimeFormatter;

public class TimekeepingActivity extends BaseActionBarActivity implements TimekeepingActivityListener, AlertDialogFragment.Listener,
        ConfirmDialogFragment.Listener {

    public static final String MODULE = "module";
    /**
     * Passed as the request tag for the state download that starts once the failed-events alert is
     * dismissed.
     */
    private static final String CANCEL_TIMEKEEPING_STATE_REQUEST = "cancel_timekeeping_state_request";
    /**
     * Static, together with downloadInProgress, so a recreated activity re-shows the dialog in
     * onCreate and onResume while the download is still running.
     */
    private static ProgressDialog pd;
    private static boolean downloadInProgress = false;
    /**
     * Dialog ids that dialogDismissed and dialogPositive switch on to decide which action a closed
     * dialog triggers.
     */
    public static final int DIALOG_ID_FAILED_EVENTS_DETECTED = 1;
    public static final int DIALOG_ID_CANCEL_EVENT = 2;
    private com.sollaren.customappbuilder.models.Module module;
    private TimekeepingFragment timekeepingFragment;
    private Dialog dialogInfo;
    private DateTimeFormatter timeFormatter;
    private IDataAccess dataAccess;
    private FragmentTransaction transaction;
    private BroadcastReceiver timeTickReceiver;

    /**
     * Registered with LocalBroadcastManager only between onResume and onPause, so the list is
     * refreshed only while this screen is in front, and only if the list fragment is currently
     * attached under its class-name tag.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING", null)) {
                TimekeepingListFragment frag = (TimekeepingListFragment) fragmentManager.findFragmentByTag(TimekeepingListFragment.class.getName());
                if (frag != null) {
                    frag.updateList();
                }
            }
        }
    };

    @Override
    public void dialogDismissed(int dialogId, long idFirstValue, long idSecondValue) {
        switch (dialogId) {
            case DIALOG_ID_FAILED_EVENTS_DETECTED:
                // The flag is raised before the request is sent so that a recreation during the
                // request shows the progress dialog again.
                TimekeepingActivity.downloadInProgress = true;
                showProgressDialog();
                // The wake lock taken here is released in both the success and the error callback,
                // so each outcome ends the hold.
                WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());
                TransportManager.getInstance().getCabApiClient().getTimekeepingState(CANCEL_TIMEKEEPING_STATE_REQUEST,
                        new RequestListener() {
                            @Override
                            public void onRequestProgress(String message) {
                            }

                            @Override
                            public void onRequestSuccess(Object obj) {
                                hideProgressDialog();
                                Utilities.showMessage(TimekeepingActivity.this, getString(R.string.timekeeping_reset_done));
                                // Passing true shows progress in the timekeeping fragment while
                                // the reset state reloads.
                                refreshEventsDisplay(true);
                                TimekeepingActivity.downloadInProgress = false;
                                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                            }

                            @Override
                            public void onRequestError(TransportError error) {
                                hideProgressDialog();

                                Utilities.showMessage(TimekeepingActivity.this, error.toString());

                                if (error.isUnauthroizedOrForbiddenOrGone()) {
                                    // Keeps the error for the login flow when the server reports
                                    // the session as unauthorized, forbidden or gone.
                                    dataAccess.saveLoginError(error);
                                }

                                TimekeepingActivity.downloadInProgress = false;
                                // On any error the screen closes instead of showing events whose
                                // state could not be refreshed.
                                finish();
                                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                            }
                        },
                        false,
                        true
                );
                break;
            default:
                //noop
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object data) {
    }

    @Override
    public void dialogPositive(int dialogId, Object data) {
        switch (dialogId) {
            case DIALOG_ID_CANCEL_EVENT: {
                FormPagerFragment formPagerFragment = getFormPagerFragment();
                if (formPagerFragment != null) {
                    formPagerFragment.cancelForm();
                }

                // Ensure keyboard is not visible
                View view = getCurrentFocus();
                if (view != null) {
                    Utilities.closeSoftInput(this, view.getWindowToken());
                }

                fragmentManager.popBackStack();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void failedEventsDetected() {
        showAlertDialogFragment(DIALOG_ID_FAILED_EVENTS_DETECTED, R.string.timekeeping_failure_error, 0);
    }

    @Override
    public void fragmentAbort() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!FormPagerFragment.handleBackPress(fragmentManager)) {
            FormPagerFragment formPagerFragment = getFormPagerFragment();
            if (formPagerFragment != null && formPagerFragment.isVisible()) {
                // The form pager carries its timekeeping event as its second tag, which fills the
                // clock-in or clock-out title and the formatted time in the prompt.
                TimekeepingEvent timekeepingEvent = (TimekeepingEvent) formPagerFragment.getTag2();
                String title = timekeepingEvent.isStart() ? getResources().getString(R.string.clock_in) : getResources().getString(R.string.clock_out);
                String message = String.format(getString(R.string.form_time_cancel_dialog), title, timeFormatter.print(timekeepingEvent.getTimestamp()));
                showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT, message, Integer.valueOf(0));
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCancelPressed(TimekeepingEvent timekeepingEvent) {
        // Builds the same confirmation as a back press on a visible form, so both paths end in
        // dialogPositive.
        String title = timekeepingEvent.isStart() ? getResources().getString(R.string.clock_in) : getResources().getString(R.string.clock_out);
        String message = String.format(getString(R.string.form_time_cancel_dialog), title, timeFormatter.print(timekeepingEvent.getTimestamp()));
        showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT, message, Integer.valueOf(0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressActivityRecreate();
        setContentView(R.layout.activity_timekeeping);
        Utilities.setTheme(this);

        final Intent intent = getIntent();
        dataAccess = DataAccess.getInstance();
        timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(this);
        module = (com.sollaren.customappbuilder.models.Module) intent.getSerializableExtra(MODULE);

        // After recreation the fragment manager has already restored the fragment under its tag,
        // so a new one is only added when none is found; this avoids stacking two copies.
        timekeepingFragment = (TimekeepingFragment) fragmentManager.findFragmentByTag(TimekeepingFragment.class.getName());
        if (timekeepingFragment == null) {
            timekeepingFragment = TimekeepingFragment.newInstance(module, 0);
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.timekeeping_container, timekeepingFragment, TimekeepingFragment.class.getName());
            transaction.commit();
        }

        // ACTION_TIME_TICK is sent by the system once a minute; the handler only asks the fragment
        // to redraw its times.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Utilities.validateIntentAction(intent, Intent.ACTION_TIME_TICK, null)) {
                    if (timekeepingFragment != null) {
                        timekeepingFragment.updateTimes();
                    }
                }
            }
        };

        if (TimekeepingActivity.downloadInProgress) {
            showProgressDialog();
        }

        // Opening this screen, including from the failure notification, maps the GPS notification
        // back to the main screen and removes the failure notification.
        enableMainScreenNotification();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send and cancel items exist only while a form is visible; with any other fragment
        // shown the menu stays empty.
        Fragment formPagerFragment = getFormPagerFragment();
        if (formPagerFragment != null && formPagerFragment.isVisible()) {
            getMenuInflater().inflate(R.menu.menu_time_form, menu);
        }
        return true;
    }

    @Override
    public void onListItemSelected(long tid) {
        // The submission fragment is added to the back stack, so back returns to the list.
        TimekeepingSubmissionFragment timekeepingSubmissionFragment = TimekeepingSubmissionFragment.newInstance(tid,
                                                                        module.getCompanyModuleId(), module.getVersion());
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.timekeeping_container, timekeepingSubmissionFragment, TimekeepingSubmissionFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        enableMainScreenNotification();

        refreshEventsDisplay(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FormPagerFragment formPagerFragment = getFormPagerFragment();
        switch (item.getItemId()) {
            case R.id.form_time_menu_send: { // Actions associated with the form pager fragment
                if (formPagerFragment != null && formPagerFragment.isVisible()) {
                    TimekeepingEvent timekeepingEvent = (TimekeepingEvent) formPagerFragment.getTag2();
                    Form form = formPagerFragment.getForm();
                    FormData formData = formPagerFragment.getFormData();
                    // The form is sent only when its required-field check passes; otherwise the
                    // item is still consumed and nothing is submitted.
                    if (formPagerFragment.checkReqFields()) {
                        onSendForm(form, formData, timekeepingEvent);
                    }
                }
                return true;
            }
            case R.id.form_time_menu_cancel:
                if (formPagerFragment != null && formPagerFragment.isVisible()) {
                    TimekeepingEvent timekeepingEvent = (TimekeepingEvent) formPagerFragment.getTag2();
                    onCancelPressed(timekeepingEvent);
                }
                return true;
            case android.R.id.home:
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
        unregisterTimeTickReceiver();
        hideProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));

        registerTimeTickReceiver();

        if (TimekeepingActivity.downloadInProgress) {
            showProgressDialog();
        }
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object obj) {
    }

    @Override
    public void onSendForm(Form form, FormData formData, Object obj) {
        TimekeepingEvent timekeepingEvent = (TimekeepingEvent) obj;
        dataAccess.submitTimekeepingEvent(this, timekeepingEvent, form, formData);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        fragmentManager.popBackStack();

        // Progress is shown only for a root clock-out event; for example a root clock-in refreshes
        // with false.
        refreshEventsDisplay(timekeepingEvent.isRoot() && !timekeepingEvent.isStart());
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean visible) {
        setSignatureActivityVisible(visible);
    }

    @Override
    public boolean onTimekeepingEventSelected(TimekeepingStatusDefinition timekeepingStatus, TimekeepingEvent timekeepingEvent) {
        if (timekeepingEvent.isRoot()) {
            if (timekeepingEvent.isStart()) {
                if (timekeepingStatus.getStartForm() != null) {
                    if (timekeepingStatus.getStartForm().isEngineVersionSupported()) {
                        showTimekeepingFormFragment(timekeepingEvent);
                        return false;
                    } else {
                        Log.error("Timekeeping start status change aborted due to form engine version not supported - {}", timekeepingStatus.getStartForm().getEngineVersionsStr());
                        Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
                        return false;
                    }
                }
            } else {
                if (timekeepingStatus.getEndForm() != null) {
                    if (timekeepingStatus.getEndForm().isEngineVersionSupported()) {
                        showTimekeepingFormFragment(timekeepingEvent);
                        return false;
                    } else {
                        Log.error("Timekeeping end status change aborted due to form engine version not supported - {}", timekeepingStatus.getEndForm().getEngineVersionsStr());
                        Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
                        return false;
                    }
                }
            }
        }
        dataAccess.submitTimekeepingEvent(this, timekeepingEvent, null, null);
        return true;
    }

    public void registerTimeTickReceiver() {
        // Refreshes the displayed times before registering so they are current before the first
        // tick arrives.
        if (timeTickReceiver != null) {
            timekeepingFragment.updateTimes();
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    @Override
    public void showList() {
        // Each call adds a new list fragment to the back stack, replacing whatever the container
        // held.
        TimekeepingListFragment timekeepingListFragment = TimekeepingListFragment.newInstance();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.timekeeping_container, timekeepingListFragment, TimekeepingListFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void showTimekeepingFormFragment(TimekeepingEvent timekeepingEvent) {
        setHeader(timekeepingEvent);
        // The title is set first from the event, and the event is handed to the pager, which later
        // returns it through getTag2.
        FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(module.getName(), timekeepingEvent);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.timekeeping_container, formPagerFragment, FormPagerFragment.class.getName());
        ft.addToBackStack(null);
        ft.commit();
    }

    public void unregisterTimeTickReceiver() {
        // Only checks that the receiver was created in onCreate.
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
    }

    public static void createTimekeepingSubmissionFailedNotification(Context context, long cabModuleId) {

        Intent intent = new Intent(MainApp.getAppContext(), TimekeepingActivity.class);

        com.sollaren.customappbuilder.models.Module module = DataAccess.getInstance().getModule(cabModuleId);
        intent.putExtra(TimekeepingActivity.MODULE, module);

        // The context may be outside an activity, so the activity has to start in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationMgr.createNotification(context,
                1005,
                context.getString(R.string.timekeeping_failure_notification1),
                context.getString(R.string.timekeeping_failure_notification2),
                null,
                true,
                false,
                false,
                -1l,
                true,
                "cab_high_importance_channel",
                intent);

        LocationService locationService = MainApp.getInstance().getLocationService();
        if (locationService != null) {
            Log.debug("Mapping GPS tracking notification to timekeeping screen");
            locationService.enableTimekeepingScreenNotification(TimekeepingActivity.MODULE, module);
        }
    }

    private FormPagerFragment getFormPagerFragment() {
        // Every lookup depends on fragments being added under their class name as tag.
        return (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.class.getName());
    }

    private void hideProgressDialog() {
        // Clearing the static reference lets showProgressDialog create a fresh dialog for the next
        // instance.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    private void refreshEventsDisplay(boolean showProgress) {
        // Looked up again by tag instead of trusting the field, because replace transactions may
        // have detached the earlier fragment.
        timekeepingFragment = (TimekeepingFragment) fragmentManager.findFragmentByTag(TimekeepingFragment.class.getName());
        if (timekeepingFragment != null) {
            timekeepingFragment.refreshEventsDisplay(true, showProgress);
        }
    }

    @SuppressLint("NewApi")
    private void setHeader(TimekeepingEvent timekeepingEvent) {
        // Non-root events leave the title empty, so the header then starts with " : " followed by
        // the formatted time.
        if (timekeepingEvent != null) {
            String title = "";
            if(timekeepingEvent.isRoot()){
                title = timekeepingEvent.isStart() ? getResources().getString(R.string.clock_in) : getResources().getString(R.string.clock_out);
            }
            Utilities.setTitle(this, title + " : " + timeFormatter.print(timekeepingEvent.getTimestamp()));
        }
    }

    private void showProgressDialog() {
        // The null check keeps onCreate and onResume from stacking a second dialog when both see
        // the flag set.
        if (TimekeepingActivity.pd == null) {
            TimekeepingActivity.pd = ProgressDialog.show(this, null, getString(R.string.timekeeping_reset_in_progress));
        }
    }

    private void enableMainScreenNotification() {
        // Undoes the mapping done in createTimekeepingSubmissionFailedNotification when the
        // location service is running.
        LocationService locationService = MainApp.getInstance().getLocationService();
        if (locationService != null) {
            Log.debug("Mapping GPS tracking notification notification to main screen");
            locationService.enableMainScreenNotification();
        }

        NotificationMgr.cancelNotification(this, 1005);
    }
}
