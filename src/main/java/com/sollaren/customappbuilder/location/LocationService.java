/*
 * Runs location tracking as a foreground Android service that owns at most one LocationThread,
 * which callers start and stop after binding through LocalBinder. onCreate posts the ongoing
 * notification pointing at the main screen, and later calls can repoint it at the timekeeping
 * screens under the same notification id. Start commands are forwarded to the thread under a wake
 * lock that the thread releases. START_STICKY asks the system to recreate the service if it is
 * killed.
 */
package com.sollaren.customappbuilder.location;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.att.workforcemanager.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService extends Service {
    private static final Logger Log = LoggerFactory.getLogger(LocationService.class);

    private final Binder binder = new LocalBinder();
    private LocationThread locationThread = null;

    private void startForeground(Class cls) {
        startForeground(cls, null, null);
    }

    /**
     * Builds a launcher-style intent for the given activity; the module is attached as an extra
     * under moduleName only when that name is non-null, so the one-argument overload sends no
     * extra.
     */
    private void startForeground(Class cls, String moduleName, Module module) {
        Intent notificationIntent = new Intent(this, cls);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (moduleName != null) {
            notificationIntent.putExtra(moduleName, module);
        }

        // tap_to_launch is formatted with the app name as its argument.
        String content = getString(R.string.tap_to_launch, getString(R.string.app_name));
        Notification notification = NotificationMgr.createNotification(
                this,
                1003,
                getString(R.string.app_name),
                content,
                null,
                false, true,
                false,
                -1L,
                false,
                "cab_low_importance_channel",
                notificationIntent);

        // This is the same id passed to createNotification, so each call replaces the one
        // foreground notification instead of adding another.
        startForeground(1003, notification);
    }

    public void enableMainScreenNotification() {
        startForeground(MainActivity.class);
    }

    public void enableTimekeepingScreenNotification(String moduleName, Module module) {
        startForeground(TimekeepingActivity.class, moduleName, module);
    }

    /**
     * Points the tracking notification at the crew timekeeping screen, with the module that extras
     * hold under CrewTimekeepingActivity.MODULE.
     */
    public void enableCrewTimekeepingScreenNotification(Bundle extras) {
        startForeground(CrewTimekeepingActivity.class, CrewTimekeepingActivity.MODULE, (Module) extras.getSerializable(CrewTimekeepingActivity.MODULE));
    }

    /**
     * Returns the tracking state from DataAccess, except that state 0 becomes -1 when there is no
     * thread or the thread reports the change was not made; non-zero states pass through
     * unchanged.
     */
    public int forcePingRateChange() {
        int trackingState = DataAccess.getInstance().shouldBeTracking();
        if (trackingState == 0) {
            if (!(locationThread != null && locationThread.forcePingRateChange())) {
                trackingState = -1;
            }
        }
        return trackingState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.debug("onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(MainActivity.class);

        Log.debug("Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tracking is stopped, and its thread joined, before the notification is removed.
        stopTracking();
        stopForeground(true);

        Log.debug("Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents that arrive with no thread running are ignored and take no wake lock; when a
        // lock is taken, dispatchIntents releases it.
        if (locationThread != null) {
            WakeLocks.acquireLocationServiceWakeLock(getApplicationContext());
            locationThread.dispatchIntents(intent);
        }

        return START_STICKY;
    }

    /**
     * A second call while a thread exists does nothing. The thread is given Play Services support
     * only when the device is not a feature phone.
     */
    public void startTracking() {
        if (locationThread == null) {
            Log.debug("Launching thread");
            locationThread = new LocationThread(
                    getApplicationContext(),
                    DataAccess.getInstance(),
                    !Utilities.isFeaturePhone());
            locationThread.start();
        }
    }

    public void stopTracking() {
        if (locationThread != null) {
            Log.debug("Stopping thread");
            // join blocks the caller until the posted stop runs and the thread's looper quits; if
            // interrupted, the error is logged and the field is still cleared.
            locationThread.signalStop();
            try {
                locationThread.join();
            } catch (InterruptedException ex) {
                Log.error("stopTracking(): ", ex);
            }
            locationThread = null;
        }
    }

    /**
     * Gives in-process clients that bind the service instance itself, so they call its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
