/*
 * Simulates a device restart for a user who is signed in and clocked in, then checks that the app
 * recovers. After sign-in and clock-in, the test stops the transport thread and ends the app
 * process. It then resets MainApp's location-service fields, registers a fresh LocationService for
 * binding, reruns onCreate and delivers the boot broadcast. Finally it checks three things: the
 * transport and purge jobs are scheduled again, a GPS fix reaches the server's track, and the
 * launcher activity leads back to the main menu.
 */
package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evernote.android.job.JobManager;
import com.sollaren.customappbuilder.jobs.PurgeJob;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.BootBroadcastReceiver;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.transport.TransportJob;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** The app's start after the device restarts, with Dana still signed in and clocked in. */
public class BootTest extends BackgroundCase {

    @Test
    public void startAfterRebootRestoresSessionReschedulesJobsAndTracks() throws Exception {
        signInAsDanaToTheMenu();
        clockIn();

        // the device restarts: the app's process ends (its threads stop, its memory is gone) ...
        TransportJob.getInstance().cancelJobThread();
        // The same app object is reused after the process ends, so its location-service fields are
        // reset by reflection to look as they would in a new process.
        endAppProcess();
        set(MainApp.class, app, "locationService", null);
        set(MainApp.class, app, "locationServiceStarted", false);
        // The test keeps this service instance and drives it directly with fixes later, so the
        // bound service and the one receiving fixes are the same object.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
        // ... and starts again for the boot broadcast
        app.onCreate();
        // The receiver is called directly with the boot action, and the test waits for MainApp to
        // report startup complete before checking jobs.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> ((MainApp) app).isAppStartupComplete());

        // Each tag needs at least one pending request in the job manager; either one being empty
        // fails the test.
        assertFalse("jobs rescheduled", JobManager.instance().getAllJobRequestsForTag(TransportJob.TAG).isEmpty());
        assertFalse("jobs rescheduled", JobManager.instance().getAllJobRequestsForTag(PurgeJob.TAG).isEmpty());

        // tracking runs again: the next GPS fix reaches the server's track
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fixes can only be delivered once the service has registered a GPS PendingIntent, so the
        // test waits for that first.
        await(() -> !shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.62);
        fix.setLongitude(-122.35);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        for (PendingIntent update : shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER)) {
            // Each saved intent is copied, given the fix under KEY_LOCATION_CHANGED and passed
            // straight to onStartCommand, as the system would start the service with an update.
            service.onStartCommand(new Intent(shadowOf(update).getSavedIntent()).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix), 0, 1);
        }
        // Exactly one track point is expected, and its latitude must match 47.62 within 1e-6.
        await(() -> serverRecord(DANA, "track").size() == 1);
        assertEquals(47.62, serverRecord(DANA, "track").get(0).getAsJsonObject().get("Latitude").getAsDouble(), 1e-6);

        // the session is restored: the app opens on Dana's menu
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the package's launch intent, so the test follows
        // whatever activity the manifest declares.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();
        followToMain();
        await(() -> com.sollaren.customappbuilder.DeviceHost.visibleTexts(main).contains("Site Inspection"));
    }

    /**
     * getDeclaredField looks only at the class given, so type must be the class that declares the
     * field. An unknown name throws NoSuchFieldException.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
