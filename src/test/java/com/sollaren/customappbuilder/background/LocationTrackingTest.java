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
        await(() -> serverRecord(DANA, "track").size() == 1);

        // Play services reports driving: a new fix is asked for and sent
        Intent activity = new Intent(app, LocationService.class).setAction("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
        activity.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        service.onStartCommand(activity, 0, 1);
        await(() -> !shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        deliverFix(47.6150, -122.3400);
        await(() -> serverRecord(DANA, "track").size() == 2);
        JsonArray track = serverRecord(DANA, "track");
        assertEquals(47.6101, track.get(0).getAsJsonObject().get("Latitude").getAsDouble(), 1e-6);
        assertEquals(47.6150, track.get(1).getAsJsonObject().get("Latitude").getAsDouble(), 1e-6);
        assertEquals("Moving", track.get(1).getAsJsonObject().get("ActivityState").getAsString());

        // the person switches location off; the next monitor tick of the alarm reports it, once, through the transport
        // queue (whose job the device's scheduler runs if the app's own run had already ended)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        for (int tick = 0; tick < 10 && !eventTypes().contains(1); tick++) {
            fireAlarms();
            runJob(TransportJob.TAG);
            DeviceHost.idleUntil(() -> eventTypes().contains(1), 3000);
        }
        assertTrue("location-disabled event: " + serverRecord(DANA, "events"), eventTypes().contains(1));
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

    private void fireAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = alarm.operation != null && shadowOf(alarm.operation).isService() ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && LocationService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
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
