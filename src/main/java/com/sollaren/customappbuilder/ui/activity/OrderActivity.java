/*
 * Hosts the dispatch order screens in one container and swaps between the order list, a single
 * order's read view and a status form pager, pushing the read and form views on the back stack so
 * Back unwinds toward the list. Fragments call back through the listener interface, and the
 * activity then writes through the shared data access object by marking jobs read or deleted,
 * saving drafts or submitting status changes. After such changes it refreshes the list fragment,
 * found by its tag. While resumed it listens for local order broadcasts to refresh the list. A
 * flag keeps a second status dialog from opening until the first one reports a choice or a cancel.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderJobTag;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderListFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderPushDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderReadFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActionBarActivity implements OrderActivityListener, AlertDialogFragment.Listener
{
    public static final String MODULE_NAME = "module_name";
    /**
     * Read in onCreate as a long and then removed from the activity's intent, so later reads of
     * getIntent no longer see it.
     */
    public static final String ORDER_JOB_ID = "order_job_id";

    /**
     * Request code given to the alert dialog for a removed order; dialogDismissed matches it to
     * delete that order job.
     */
    public static final int REMOVED_ORDER_SELECTED = 1;

    /**
     * Registered in onResume and unregistered in onPause, so the list is refreshed only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String[] actions = { "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS", "com.sollaren.customappbuilder.broadcast.CHECK_ORDER_ENGINE_VERSIONS" };
            // Intents that fail the utility's action check against these two actions are dropped
            // without touching the list.
            if (Utilities.validateIntentAction(intent, null, actions) == false)
                return;

            // Both actions refresh the list, but only the engine-version action passes true,
            // asking the list to also check engine versions.
            updateOrderListFragment(intent.getAction().equals("com.sollaren.customappbuilder.broadcast.CHECK_ORDER_ENGINE_VERSIONS"));
        }
    };

    /**
     * Data access singleton, assigned in onCreate before any fragment callback can use it.
     */
    private IDataAccess da;
    /**
     * Set when the status dialog opens and cleared on selection, cancel or a rejected form, so
     * repeated taps open only one dialog.
     */
    private boolean inhibitStatusButtonPress = false;

    /**
     * Replaces the container with a new list fragment under the tag that onCreate and
     * updateOrderListFragment look up. It is not put on the back stack, so it stays the root
     * screen. The commit is asynchronous, so a lookup by tag right after this call may not find it
     * yet.
     */
    private OrderListFragment addListFragment()
    {
        Log.debug("OrderActivity.addListFragment");

        OrderListFragment fragment = OrderListFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, fragment, "com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
        transaction.commit();

        return fragment;
    }

    /**
     * Returns true only when the job exists, its order form is found and that form reports an
     * unsupported engine version; a missing job or form counts as no mismatch.
     */
    public static boolean checkOrderFormEngineVersionMismatch(long orderJobId)
    {
        IDataAccess da = DataAccess.getInstance();
        boolean mismatch = false;

        OrderJob orderJob = da.getOrderJob(orderJobId);
        Form orderForm;
        // The assignment inside the condition runs only when the job is non-null, because &&
        // short-circuits, and orderForm is read only after that assignment.
        if (orderJob != null && (orderForm = da.getOrderForm(orderJob.getOrderDefinitionId())) != null && !orderForm.isEngineVersionSupported())
        {
            Log.error("checkOrderFormEngineVersionMismatch():  Order form engine version not supported - {}", orderForm.getEngineVersionsStr());
            mismatch = true;
        }

        return mismatch;
    }

    /**
     * A null list means every order job from the data layer is checked. The loop stops at the
     * first unsupported order, and an empty list returns false without loading any orders.
     */
    public static boolean checkOrdersEngineVersionMismatch(List<OrderJob> orderJobs)
    {
        IDataAccess da = DataAccess.getInstance();
        boolean mismatch = false;

        if (orderJobs == null)
            orderJobs = da.getOrderJobsList(null, false, false, SortOrder.Ascending);

        if (orderJobs.size() > 0)
        {
            for (Order order : da.getOrders(orderJobs, false))
            {
                if (!order.isEngineVersionSupported())
                {
                    Log.error("checkOrdersEngineVersionMismatch(): Order engine version not supported - {}", order.getEngineVersionsStr());
                    mismatch = true;
                    break;
                }
            }
        }

        return mismatch;
    }

    /**
     * Called by reflection from PushReceivedBroadcastReceiver with a (FragmentManager, Object)
     * signature, so obj must be an OrderJobInfo or the cast throws. Silent-only updates are just
     * logged; otherwise a push dialog is shown.
     */
    public static void handlePushReceived(FragmentManager fragmentManager, Object obj)
    {
        OrderJobInfo orderJobInfo = (OrderJobInfo) obj;
        Log.debug("OrderActivity.handlePushReceived: {}", orderJobInfo.toString());

        if (orderJobInfo.onlySilentUpdatesPresent())
        {
            Log.debug("OrderActivity.handlePushReceived.silentUpdate");
        }
        else
        {
            OrderPushDialogFragment fragment = OrderPushDialogFragment.newInstance(orderJobInfo);
            Fragment lastDialogFragment = fragmentManager.findFragmentByTag(PushReceivedBroadcastReceiver.TAG);
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Removing the dialog already under the receiver's tag means a new push replaces the
            // earlier dialog instead of stacking a second one.
            if (lastDialogFragment != null)
                ft.remove(lastDialogFragment);

            ft.add(fragment, PushReceivedBroadcastReceiver.TAG);

            // commitNow applies the transaction at once, so a later lookup by the same tag finds
            // this dialog.
            ft.commitNow();
        }
    }

    /**
     * Used while the form pager is shown, so Back goes through the pager's own handling;
     * showHomeBackButton restores the button after a save or send.
     */
    private void hideHomeBackButton()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Does nothing when no read fragment is present under its tag. Callers pass true after a draft
     * is saved and false after a non-final form is sent.
     */
    private void orderReadSetBottomNavBarVisibility(boolean hasFormData)
    {
        Log.debug("OrderActivity.orderReadSetBottomNavBarVisibility - hasFormData: {}", hasFormData);

        OrderReadFragment orf = (OrderReadFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrderReadFragment");

        if (orf != null)
            orf.setBottomNavBarButtonVisibility(hasFormData);
    }

    private void showHomeBackButton()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Added to the back stack, so Back from the read view returns to the list.
     */
    private void showOrderReadFragment(long orderJobId)
    {
        Log.debug("OrderActivity.showOrderReadFragment - orderJobId: {}", orderJobId);

        OrderReadFragment fragment = OrderReadFragment.newInstance(orderJobId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, fragment, "com.sollaren.customappbuilder.ui.fragment.OrderReadFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void updateOrderListFragment()
    {
        updateOrderListFragment(false);
    }

    /**
     * Does nothing if the list fragment is not yet attached, for example while its commit is still
     * pending.
     */
    private void updateOrderListFragment(boolean checkEngineVersions)
    {
        Log.debug("OrderActivity.updateOrderListFragment");

        OrderListFragment fragment = (OrderListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
        if (fragment != null)
            fragment.updateOrders(SortOrder.Ascending, checkEngineVersions);
    }

    /**
     * Only the removed-order request code is handled. selectedId is the order job id that
     * onRemovedOrderSelected gave the dialog, so dismissing it deletes that job and refreshes the
     * list.
     */
    @Override
    public void dialogDismissed(int requestCode, long selectedId, long unusedId)
    {
        if (requestCode == REMOVED_ORDER_SELECTED)
        {
            da.markOrderJobDeleted(selectedId);
            updateOrderListFragment();
        }
    }

    @Override
    public void fragmentAbort()
    {
        finish();
    }

    @Override
    public void onAttachmentItemPressed(long orderJobId, CustomDateTime createdUtc, ArrayList<FormFieldData> formFieldDataList)
    {
        AttachmentsListActivity.showAttachmentsListScreen(this, orderJobId, createdUtc, IDataAccess.BinaryModuleType.Order, formFieldDataList);
    }

    /**
     * The form pager gets the first chance to consume Back. If it does not, the default Back runs
     * only when no form pager is visible, so Back never leaves a visible form.
     */
    @Override
    public void onBackPressed()
    {
        Log.debug("OrderActivity.onBackPressed");

        if (!FormPagerFragment.handleBackPress(fragmentManager))
        {
            FormPagerFragment fpf = (FormPagerFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
            if (fpf == null || !fpf.isVisible())
                super.onBackPressed();
        }
    }

    @Override
    public void onContinueFormButtonPressed(long orderJobId, int statusIndex)
    {
        Log.debug("OrderActivity.onContinueFormButtonPressed - orderJobId: {} statusIndex: {}", orderJobId, statusIndex);
        showOrderStatusFormFragment(orderJobId, statusIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.debug("OrderActivity.onCreate");

        setContentView(R.layout.activity_orders);
        Utilities.setTheme(this);

        da = DataAccess.getInstance();

        // Without a login, or while logging out, the user goes to MainActivity with CLEAR_TOP and
        // this activity finishes, and none of the setup below runs.
        if (!da.isLoggedIn() || da.isLoggingOut())
        {
            Log.error("Can't display order screen - not logged in or logging out in progress");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
        else
        {
            Utilities.setTitle(this, getResources().getString(R.string.dispatch));

            // The all-orders engine check runs only on first creation, not when the activity is
            // restored. A mismatch shows the message and finishes the activity.
            if (savedInstanceState == null && checkOrdersEngineVersionMismatch(null))
            {
                Utilities.showMessage(this, getResources().getString(R.string.module_engine_error));
                fragmentAbort();
            }
            else
            {
                // True only when a new list fragment was created here, so the info dialog is not
                // shown again after a restore that kept the old fragment.
                boolean listFragmentAdded = false;
                OrderListFragment fragment = (OrderListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
                if (fragment == null)
                {
                    fragment = addListFragment();
                    listFragmentAdded = true;
                }

                Intent intent = this.getIntent();

                // When started with a job id, the activity goes straight to that order's read view
                // after marking it read. If the order's form engine is unsupported, only the
                // message is shown and the list stays.
                if (intent.hasExtra(OrderActivity.ORDER_JOB_ID))
                {
                    long orderJobId = intent.getLongExtra(OrderActivity.ORDER_JOB_ID, -1);
                    intent.removeExtra(OrderActivity.ORDER_JOB_ID);

                    if (checkOrderFormEngineVersionMismatch(orderJobId))
                    {
                        Utilities.showMessage(this, getResources().getString(R.string.order_form_engine_error));
                    }
                    else
                    {
                        da.markOrderJobRead(orderJobId);
                        showOrderReadFragment(orderJobId);
                    }
                }
                else if (listFragmentAdded)
                    fragment.showInfoDialog(da, this, false);

                // Logs a SHA-1 hex digest of the maps key resource rather than the key string.
                Log.debug("Google Maps API Key: {}", Utilities.getSha1Hex(getString(R.string.google_maps_key)));
            }
        }
    }

    /**
     * Refreshes the list only; the new intent's extras are not read here.
     */
    @Override
    public void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        updateOrderListFragment();
    }

    /**
     * The Up button hides the soft keyboard and then goes through onBackPressed, so the same form
     * pager rules apply as for the device Back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        if (id != android.R.id.home)
            return super.onOptionsItemSelected(menuItem);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        onBackPressed();
        return true;
    }

    @Override
    public void onOrderSelected(long orderJobId)
    {
        Log.debug("OrderActivity.onOrderSelected - orderJobId: {}", orderJobId);
        showOrderReadFragment(orderJobId);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.debug("OrderActivity.onPause");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * The dialog's dismissal comes back to dialogDismissed with this request code, where the job
     * is deleted.
     */
    @Override
    public void onRemovedOrderSelected(long orderJobId)
    {
        Log.debug("OrderActivity.onRemovedOrderSelected - orderJobId: {}", orderJobId);
        showAlertDialogFragment(REMOVED_ORDER_SELECTED, R.string.order_removed, orderJobId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.debug("OrderActivity.onResume");

        final IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.CHECK_ORDER_ENGINE_VERSIONS");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * state must be the OrderJobTag for the open form. The draft is saved for that job and status
     * index, and popping the back stack closes the form pager to reveal the read view. That view
     * then shows its form-data buttons, and the Up button returns.
     */
    @Override
    public void onSaveFormDraft(FormData formData, Object state)
    {
        OrderJobTag tag = (OrderJobTag) state;
        Log.debug("OrderActivity.onSaveFormDraft() - orderJobId: {} statusIndex: {}", tag.getOrderJobId(), tag.getStatusIndex());

        da.saveOrderJobStatusFormData(tag.getOrderJobId(), tag.getStatusIndex(), formData);
        fragmentManager.popBackStack();

        orderReadSetBottomNavBarVisibility(true);
        showHomeBackButton();
    }

    /**
     * The section's items are listed by the order's form pager; without one on screen there is no
     * list to show.
     */
    @Override
    public void onSectionItemsButtonPressed(long orderJobId, FormField sectionField)
    {
        Log.debug("OrderActivity.onSectionItemsButtonPressed - orderJobId: {}", orderJobId);
        FormPagerFragment fpf = (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.TAG);
        if (fpf != null)
            fpf.showSectionItemsListFragment(sectionField.getPageIndex(), sectionField.getIndex(), true, fragmentManager);
    }

    /**
     * Submits the status form and closes the pager. For example, a final status pops twice, first
     * the form pager and then the read view, leaving the list. A non-final status stays on the
     * read view with its buttons hidden. An IllegalArgumentException from the submit is shown as a
     * toast and leaves the form open.
     */
    @Override
    public void onSendForm(Form form, FormData formData, Object state)
    {
        try
        {
            OrderJobTag tag = (OrderJobTag) state;
            Log.debug("OrderActivity.onSendForm() - orderJobId: {} statusIndex: {}", tag.getOrderJobId(), tag.getStatusIndex());

            OrderJob orderJob = da.submitOrderJobStatusFormUpdate(this, tag.getOrderJobId(), tag.getStatusIndex(), form, formData);

            updateOrderListFragment();
            fragmentManager.popBackStack();

            if (orderJob.statusIsFinal() || orderJob.getSyncStatus() == SyncStatusType.Removed)
                fragmentManager.popBackStack();
            else
                orderReadSetBottomNavBarVisibility(false);

            showHomeBackButton();
        }
        catch (IllegalArgumentException e)
        {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.error("onSendForm: ", e);
        }
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean visible)
    {
        setSignatureActivityVisible(visible);
    }

    /**
     * The first press sets the inhibit flag and opens the dialog; later presses are only logged
     * until onStatusSelected or onStatusCancelled clears the flag.
     */
    @Override
    public void onStatusButtonPressed(long orderJobId)
    {
        if (!inhibitStatusButtonPress)
        {
            inhibitStatusButtonPress = true;
            Log.debug("OrderActivity.onStatusButtonPressed - orderJobId: {}", orderJobId);
            showOrderStatusDialogFragment(orderJobId);
        }
        else
            Log.debug("OrderActivity.onStatusButtonPressed - inhibit");
    }

    @Override
    public void onStatusCancelled()
    {
        Log.debug("OrderActivity.onStatusCancelled");
        inhibitStatusButtonPress = false;
    }

    /**
     * A status whose form needs an unsupported engine is rejected before anything is submitted.
     * Otherwise the status is submitted and the read view updated. A final status with no form
     * then pops back to a refreshed list, a non-final one stays put, and a status with a form
     * opens its pager at that status index.
     */
    @Override
    public void onStatusSelected(long orderJobId, OrderStatus orderStatus)
    {
        Log.debug("OrderActivity.onStatusSelected - orderJobId: {} orderStatus.label: {} orderStatus.index: {}", orderJobId, orderStatus.getLabel(), orderStatus.getIndex());

        if (orderStatus.getForm() != null && !orderStatus.getForm().isEngineVersionSupported())
        {
            Log.error("Order status change aborted due to form engine version not supported - {}", orderStatus.getForm().getEngineVersionsStr());
            Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
            inhibitStatusButtonPress = false;
            return;
        }

        da.submitOrderJobStatusUpdate(this, orderJobId, orderStatus);

        OrderReadFragment orf = (OrderReadFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrderReadFragment");
        if (orf != null)
            orf.updateOrderStatus(orderStatus);

        if (orderStatus.getForm() == null)
        {
            if (orderStatus.isFinalStatus())
            {
                fragmentManager.popBackStack();
                updateOrderListFragment();
            }
        }
        else
            showOrderStatusFormFragment(orderJobId, orderStatus.getIndex());

        inhibitStatusButtonPress = false;
    }

    /**
     * Broadcasts the orders-badge update action each time the activity stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");
    }

    /**
     * Starts the main screen and closes this one.
     */
    @Override
    public void onTransportError()
    {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Marks the job read and refreshes the list; it does not open the read view.
     */
    @Override
    public void onUnreadOrderSelected(long orderJobId)
    {
        Log.debug("OrderActivity.onUnreadOrderSelected - orderJobId: {}", orderJobId);
        da.markOrderJobRead(orderJobId);
        updateOrderListFragment();
    }

    /**
     * The dialog is shown under its own tag; the inhibit flag set before this call is cleared only
     * by onStatusSelected or onStatusCancelled.
     */
    public void showOrderStatusDialogFragment(long orderJobId)
    {
        Log.debug("OrderActivity.showOrderStatusDialogFragment - orderJobId: {}", orderJobId);

        OrderStatusDialogFragment orderStatusDialogFragment = OrderStatusDialogFragment.newInstance(orderJobId);
        orderStatusDialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment");
    }

    /**
     * Hides the Up button, then replaces the container with a form pager for the Dispatching
     * module's name, job and status index, put on the back stack so saving or sending can pop it.
     */
    public void showOrderStatusFormFragment(long orderJobId, int statusIndex)
    {
        Log.debug("OrderActivity.showOrderStatusFormFragment - orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

        hideHomeBackButton();
        FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(da.getModule(ModuleType.Dispatching).getName(), orderJobId, statusIndex);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, formPagerFragment, "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Simulate pressing the device Back button
     */
    public void triggerBackPress()
    {
        // Calls the base implementation directly, skipping the form pager checks in this class's
        // onBackPressed.
        super.onBackPressed();
    }
}
