/*
 * Hosts the messaging screens in one container, swapping a message list, a read view and a compose
 * view as fragments, and acts on the callbacks declared in MessagingActivityInterface. The list
 * sits at the root with no back stack entry, while the read and compose views are pushed on the
 * back stack, so Back and sending return to the previous screen. Back is intercepted first: a
 * visible compose view asks for confirmation, and an expanded list search is cleared before the
 * screen is left. Message refresh broadcasts are only handled between onResume and onPause. A
 * badge update broadcast goes out on every stop. If the user is not logged in, or logout is under
 * way, the activity sends them to MainActivity and finishes.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingListFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.List;

public class MessagingActivity extends BaseActionBarActivity implements MessagingActivityInterface
{
    private IDataAccess da;
    private com.sollaren.customappbuilder.models.Module module;
    private AlertDialog exitAlert;
    private MessagingListFragment messagingListFragment;
    private MessagingReadFragment messagingReadFragment;
    private MessagingComposeFragment messagingComposeFragment;

    /**
     * The list replaces the container without addToBackStack, so it is the bottom screen and Back
     * from it leaves the activity.
     */
    private void addListFragment()
    {
        messagingListFragment = MessagingListFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.messaging_container, messagingListFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
        transaction.commit();
    }

    /**
     * The type argument selects the compose mode: onCompose passes 0, onReply 1, onReplyAll 2 and
     * onForward 4, with id -1 when there is no source message. The tag lets onCreate find this
     * fragment again after the activity is recreated.
     */
    public void addMessageComposeFragment(long id, int type, MessageType messageType)
    {
        messagingComposeFragment = MessagingComposeFragment.newInstance(id, type, messageType);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.messaging_container, messagingComposeFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        // The dialog is only built while the compose view is visible and no earlier dialog is
        // showing, so repeated Back presses do not stack dialogs.
        boolean needsExitAlert =
                messagingComposeFragment != null &&
                messagingComposeFragment.isVisible() &&
                (exitAlert == null || !exitAlert.isShowing());

        if (needsExitAlert)
        {
            AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);

            exitDialog.setMessage(getResources().getString(R.string.form_exit_dialog)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Hides the soft keyboard before leaving compose so it does not stay open over
                    // the previous screen.
                    View v = getCurrentFocus();
                    if (v != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Calls the superclass directly, so the confirmation check in this override is
                    // not run a second time.
                    MessagingActivity.super.onBackPressed();
                    exitAlert = null;
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Clearing the reference lets the next Back press build a fresh dialog.
                    exitAlert = null;
                    dialog.cancel();
                }
            });

            exitAlert = exitDialog.create();
            exitAlert.show();
        } else if (messagingListFragment != null &&
                messagingListFragment.isVisible() &&
                messagingListFragment.getSearchView() != null &&
                !messagingListFragment.getSearchView().isIconified())
        {
            // While the search view is expanded, Back only clears the search and stays on the
            // list.
            messagingListFragment.clearSearchText();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCompose()
    {
        addMessageComposeFragment(-1, 0, MessageType.Incoming);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        Utilities.setTheme(this);

        da = DataAccess.getInstance();

        // Skips building any screen unless a session is active and not being torn down.
        if (da.isLoggedIn() && !da.isLoggingOut()) {
            module = (com.sollaren.customappbuilder.models.Module)getIntent().getSerializableExtra("module");
            // After recreation the fragment manager restores fragments itself, so the list is
            // looked up by tag rather than added a second time. The compose fragment is looked up
            // so the Back check still sees it.
            messagingListFragment = (MessagingListFragment)fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
            if (messagingListFragment == null) {
                addListFragment();
            }
            messagingComposeFragment = (MessagingComposeFragment)fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment");
        } else {
            Log.error("Can't display message screen - not logged in or logging out in progress");
            Intent login = new Intent(MessagingActivity.this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity instance instead of stacking a new one
            // above it.
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            MessagingActivity.this.finish();
        }
    }

    @Override
    public void onDeleted(List<Long> ids)
    {
        da.deleteMessages(ids);
        // After deleting, this steps back as if the user pressed Back, for example from the read
        // view to the list. It goes through the same checks.
        onBackPressed();
    }

    @Override
    public void onForward(long id, MessageType type)
    {
        addMessageComposeFragment(id, 4, type);
    }

    @Override
    public void onFragmentResumed(String title, boolean centered)
    {
        if (centered)
        {
            Utilities.setTitleCentered(this, title);
        }
        else
        {
            Utilities.setTitle(this, title);
        }
    }

    @Override
    public void onMessageSelected(long id, MessageType type)
    {
        messagingReadFragment = MessagingReadFragment.newInstance(id, type);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.messaging_container, messagingReadFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up in the action bar hides the keyboard and then follows the same path as Back.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so list refreshes only arrive while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onReply(long id, MessageType type)
    {
        addMessageComposeFragment(id, 1, type);
    }

    @Override
    public void onReplyAll(long id, MessageType type)
    {
        addMessageComposeFragment(id, 2, type);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onSent()
    {
        Utilities.hideKeyboard(this, getWindow().getDecorView());
        // Pops the compose entry, returning to the list or read view that opened it.
        fragmentManager.popBackStack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells other screens to refresh the message badge once this screen is no longer visible.
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");
    }

    @Override
    public void onTransportError()
    {
        // Unlike the redirect in onCreate, no CLEAR_TOP flag is set here.
        Intent login = new Intent(MessagingActivity.this, MainActivity.class);
        startActivity(login);
        MessagingActivity.this.finish();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Ignores intents whose action is not the message update action.
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES", null)) return;

            // The list is fetched by tag and null-checked, so the refresh is skipped if that
            // fragment is not in the fragment manager.
            MessagingListFragment fragment = (MessagingListFragment)fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
            if (fragment != null) fragment.updateMessages();
        }
    };
}
