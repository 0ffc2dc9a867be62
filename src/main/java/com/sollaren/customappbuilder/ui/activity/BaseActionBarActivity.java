/*
 * Applies the selected locale when the activity is created. It ties a push receiver, the
 * app-visibility monitor and location updates to resume and pause, and turns soft-key presses into
 * broadcasts. On a configuration change it either recreates the activity or only reapplies the
 * locale, depending on two flags set through public methods. Those flags are saved in
 * onSaveInstanceState and read back in onCreate. The isPaused and isDestroyed flags kept by the
 * lifecycle methods let safePopBackstack hold a back-stack pop until the activity is resumed.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.LocaleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseActionBarActivity extends AppCompatActivity {
    private static final String SIGNATURE_ACTIVITY_VISIBLE = "signature_activity_visible";
    private static final String SUPPRESS_ACTIVITY_RECREATE = "suppress_activity_recreate";
    protected static final Logger Log = LoggerFactory.getLogger(BaseActionBarActivity.class);
    protected static String DOWNLOAD_IN_PROGRESS = "download_in_progress";
    protected static String DOWNLOAD_MESSAGE = "download_message";
    protected boolean downloadInProgress;
    protected String downloadMessage;
    protected Handler handler;
    protected boolean isDestroyed;
    protected boolean isPaused;
    protected ProgressDialog pd;
    private boolean signatureActivityVisible;
    private boolean suppressActivityRecreate;
    /**
     * The receiver built on the next line captures the manager held here when the activity is
     * constructed, so both work on the same instance.
     */
    protected FragmentManager fragmentManager = getSupportFragmentManager();
    protected PushReceivedBroadcastReceiver pushReceivedBroadcastReceiver = new PushReceivedBroadcastReceiver(this.fragmentManager);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        switch (event.getKeyCode()) {
            // Only ACTION_DOWN broadcasts, but both down and up are consumed so the framework never
            // sees these keys.
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if (action == KeyEvent.ACTION_DOWN) {
                    Broadcast.send(Broadcast.SOFT_KEY_LEFT_DOWN);
                }
                return true;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (action == KeyEvent.ACTION_DOWN) {
                    Broadcast.send(Broadcast.SOFT_KEY_RIGHT_DOWN);
                }
                return true;
            default:
                // Any other key goes through the normal dispatch.
                return super.dispatchKeyEvent(event);
        }
    }

    public PushReceivedBroadcastReceiver getPushReceivedBroadcastReceiver() {
        return this.pushReceivedBroadcastReceiver;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.debug("onConfigurationChanged(): newConfig={}", newConfig);
        // Recreation is skipped for the signature screen only on API 24; otherwise
        // suppressActivityRecreate alone decides. For example, on API 25 with the signature screen
        // visible and no suppression set, the activity is recreated.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N && this.signatureActivityVisible) {
            Log.warn("onConfigurationChanged(): Signature screen visible on Android 7 - suppressing activity recreate");
            // Without recreation the new configuration could reset the language, so the stored
            // culture is applied again.
            LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
        } else if (this.suppressActivityRecreate) {
            Log.warn("onConfigurationChanged(): Suppressing activity recreate");
            LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
        } else {
            Log.warn("onConfigurationChanged(): Recreating activity");
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that calls super.onCreate before inflating its views gets them built under
        // the selected culture.
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
        // On a first launch the bundle is null, so both flags keep their default of false.
        // Restoring them keeps a suppression that was set before the activity was rebuilt.
        if (savedInstanceState != null) {
            this.suppressActivityRecreate = savedInstanceState.getBoolean(SUPPRESS_ACTIVITY_RECREATE, false);
            this.signatureActivityVisible = savedInstanceState.getBoolean(SIGNATURE_ACTIVITY_VISIBLE, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending runnable in safePopBackstack reads this flag to stop retrying.
        this.isDestroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
        // Registration in onResume and unregistration here must stay paired so the receiver is
        // active only while the activity is in the foreground.
        this.pushReceivedBroadcastReceiver.unregister(this);
        AppVisibilityMonitor.getInstance().onActivityPause();
        LocationMgr.INSTANCE.disableLocationUpdates(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;
        this.pushReceivedBroadcastReceiver.register(this);
        AppVisibilityMonitor.getInstance().onActivityResume(this);
        LocationMgr.INSTANCE.enableLocationUpdates(this, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate, which is what carries both flags across
        // recreation.
        outState.putBoolean(SUPPRESS_ACTIVITY_RECREATE, this.suppressActivityRecreate);
        outState.putBoolean(SIGNATURE_ACTIVITY_VISIBLE, this.signatureActivityVisible);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Pops the back stack, retrying every second while the activity is paused.
    public void safePopBackstack() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Trace: while paused, the runnable reposts itself every 1000 ms. After onResume
                // clears isPaused, the next run pops once. If onDestroy has run first, it gives up
                // without popping.
                if (BaseActionBarActivity.this.isPaused && !BaseActionBarActivity.this.isDestroyed) {
                    BaseActionBarActivity.Log.debug("Activity is paused - delaying popBackStack");
                    if (BaseActionBarActivity.this.handler == null) {
                        // The handler is created only on the first delay, on the thread running
                        // the runnable, and is reused afterwards.
                        BaseActionBarActivity.this.handler = new Handler();
                    }
                    BaseActionBarActivity.this.handler.postDelayed(this, 1000L);
                } else if (!BaseActionBarActivity.this.isDestroyed) {
                    BaseActionBarActivity.Log.debug("Executing popBackStack");
                    BaseActionBarActivity.this.fragmentManager.popBackStack();
                } else {
                    BaseActionBarActivity.Log.debug("Activity is destroyed - aborting popBackStack");
                }
            }
        };
        // The first attempt runs at once on the calling thread, so a resumed activity pops
        // immediately without a handler.
        r.run();
    }

    public void setSignatureActivityVisible(boolean visible) {
        Log.debug("setSignatureActivityVisible(): visible={}", visible);
        // This flag only changes onConfigurationChanged on API 24.
        this.signatureActivityVisible = visible;
    }

    public void showAlertDialogFragment(int dialogId, int messageResourceId, long tag1) {
        // The fragment tag is fixed to the class name, and the second tag value is always passed
        // as 0.
        AlertDialogFragment.newInstance(dialogId, messageResourceId, tag1, 0L).show(this.fragmentManager, "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
    }

    public void showAlertDialogFragment(int dialogId, String message, long tag1) {
        AlertDialogFragment.newInstance(dialogId, message, tag1, 0L).show(this.fragmentManager, "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
    }

    public void showConfirmDialogFragment(int dialogId, int messageResourceId, Object tag) {
        // Unlike the alert variants, the tag here is an arbitrary object handed to the confirm
        // fragment.
        ConfirmDialogFragment.newInstance(dialogId, messageResourceId, tag).show(this.fragmentManager, "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    public void showConfirmDialogFragment(int dialogId, String message, Object tag) {
        ConfirmDialogFragment.newInstance(dialogId, message, tag).show(this.fragmentManager, "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    public void suppressActivityRecreate() {
        Log.debug("suppressActivityRecreate(): true");
        // Nothing in this class sets the flag back to false, and it is saved across recreation, so
        // every later configuration change only reapplies the locale.
        this.suppressActivityRecreate = true;
    }
}
