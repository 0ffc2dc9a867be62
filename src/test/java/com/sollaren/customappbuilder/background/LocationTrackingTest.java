package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.transport.TransportJob;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Location tracking while clocked in: fixes and activity from the device reach the server's track; location off is reported. */
public class LocationTrackingTest extends BackgroundCase {
    private LocationService service;
    private LocationManager locations;

    @Test
    public void clockedInFixesReachTheTrackAndLocationOffIsReported() throws Exception {
        service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        signInAsDanaToTheMenu();

        // Dana clocks in on the Time Clock module (the schedule tracks while clocked in)
        clockIn();

        // the device's GPS answers: a 0,0 fix, then a true one
        await(() -> !shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        deliverFix(0, 0);
        deliverFix(47.6101, -122.3301);
        awaitServer(() -> serverRecord(DANA, "track").size() == 1, false);

        // Play services reports driving: a new fix is asked for and sent
        Intent activity = new Intent(app, LocationService.class).setAction("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
        activity.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        service.onStartCommand(activity, 0, 1);
        await(() -> !shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        deliverFix(47.6150, -122.3400);
        awaitServer(() -> serverRecord(DANA, "track").size() == 2, false);
        JsonArray track = serverRecord(DANA, "track");
        assertEquals(47.6101, track.get(0).getAsJsonObject().get("Latitude").getAsDouble(), 1e-6);
        assertEquals(47.6150, track.get(1).getAsJsonObject().get("Latitude").getAsDouble(), 1e-6);
        assertEquals("Moving", track.get(1).getAsJsonObject().get("ActivityState").getAsString());

        // the person switches location off; the next monitor tick of the alarm reports it, once, through the transport queue
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        awaitServer(() -> eventTypes().contains(1), true);
    }

    private void deliverFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // the system fires the app's location PendingIntent with the fix, which starts the service
        for (PendingIntent update : shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER)) {
            service.onStartCommand(new Intent(shadowOf(update).getSavedIntent()).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix), 0, 1);
        }
    }

    /**
     * Waits for the server to hold what the app sent. Meanwhile the device's alarms go off: the transport's, which wakes
     * its thread again when work came in during its run, and with monitorTick the location monitor's.
     */
    private void awaitServer(BooleanSupplier condition, boolean monitorTick) throws Exception {
        for (int tick = 0; tick < 10 && !condition.getAsBoolean(); tick++) {
            fireAlarms(monitorTick);
            DeviceHost.idleUntil(condition, 3000);
        }
        assertTrue("events: " + serverRecord(DANA, "events") + ", track: " + serverRecord(DANA, "track"), condition.getAsBoolean());
    }

    private void fireAlarms(boolean monitorTick) throws PendingIntent.CanceledException {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = alarm.operation != null && shadowOf(alarm.operation).isService() ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && LocationService.class.getName().equals(intent.getComponent().getClassName()) && monitorTick) {
                service.onStartCommand(intent, 0, 1);
            } else if (alarm.operation != null && shadowOf(alarm.operation).isBroadcast()
                    && (TransportJob.class.getName() + ".ALARM_ACTION_NAME").equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
    }

    private List<Integer> eventTypes() {
        List<Integer> types = new ArrayList<>();
        for (JsonElement e : serverRecord(DANA, "events")) {
            if (e.getAsJsonObject().has("EventType")) {
                types.add(e.getAsJsonObject().get("EventType").getAsInt());
            }
        }
        return types;
    }
}
