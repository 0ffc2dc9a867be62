/*
 * Runs location tracking from end to end and checks that the history screen shows the same points
 * the server received. The service is created by hand and registered for binding, and clocking in
 * on the Time Clock starts tracking. A polling loop then acts as the device. Each round it
 * delivers scheduled alarms and started-service intents to the service, advances time and injects
 * a new GPS fix, until the server holds a track for user 101. Finally the history screen's view
 * model is compared with that track point by point.
 */
package com.sollaren.customappbuilder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.ui.activity.LocationHistoryActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import cabserver.HeldWork;

/** The location history screen shows the track that the tracking sent. */
public class LocationHistoryTest extends SignInCase {

    @Test
    public void theHistoryHoldsTheTrackSent() throws Exception {
        LocationService service = Robolectric.setupService(LocationService.class);
        // Registers the service's own binder, so a bindService call for LocationService anywhere
        // in the app gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(new Intent()));
        signInAsDanaToTheMenu();
        // Tracking runs while clocked in: Dana clocks in on the Time Clock
        tapModule("Time Clock");
        TimekeepingActivity clock = openStarted(TimekeepingActivity.class, null).get();
        // Waits until the button exists and the screen reads Clock In, so the click below clocks
        // in.
        await(() -> clock.findViewById(R.id.timekeeping_button_clock) != null && DeviceHost.visibleTexts(clock).contains("Clock In"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clock.findViewById(R.id.timekeeping_button_clock).performClick();

        // the device: alarms and location fixes delivered to the service, until the track is sent
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A one-element array lets the lambda change the value. Each round moves the latitude
        // 0.001 degrees north, so the first fix is at 47.601 and the next at 47.602.
        double[] lat = {47.60};
        await(() -> {
            // Each scheduled alarm with a PendingIntent is delivered by passing its saved intent
            // to onStartCommand. The alarms stay in the list, so they are delivered again every
            // round.
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.operation != null) {
                    service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
                }
            }
            Intent started;
            // Drains the queue of started services; only intents aimed at LocationService are
            // passed on, and one with no component is skipped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (LocationService.class.getName().equals(started.getComponent() != null ? started.getComponent().getClassName() : null)) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            // Five seconds of looper time per round let the service's timers and sends run before
            // the next fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat[0] += 0.001);
            fix.setLongitude(-122.33);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // Both the wall time and the elapsed-realtime nanos are set, so the fix is current by
            // either clock.
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // The wait ends once the server holds at least one point for user 101.
            return HeldWork.track(server, 101).size() > 0;
        });

        main.startActivity(new Intent(main, LocationHistoryActivity.class));
        LocationHistoryActivity history = openStarted(LocationHistoryActivity.class, null).get();
        history.onMapReady(); // as the Maps module reports once the map is ready
        LocationHistoryViewModel model = new ViewModelProvider(history).get(LocationHistoryViewModel.class);
        await(() -> model.getHistory().getValue() != null && !model.getHistory().getValue().isEmpty());
        List<LocationHistoryItem> track = model.getHistory().getValue();
        com.google.gson.JsonArray sent = HeldWork.track(server, 101);
        // The screen may hold more points than the server's track, so only the first sent.size()
        // points are compared, in order, within 1e-9 degrees.
        assertTrue(track.size() >= sent.size());
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(sent.get(i).getAsJsonObject().get("Latitude").getAsDouble(), track.get(i).getLatitude(), 1e-9);
            assertEquals(sent.get(i).getAsJsonObject().get("Longitude").getAsDouble(), track.get(i).getLongitude(), 1e-9);
        }
    }
}
