/*
 * Checks that a data push makes the app fetch or apply what the server changed. Each test signs in
 * through @Before and, where needed, edits the server's held state while holding its lock. It then
 * calls push, which builds a RemoteMessage from key/value pairs and hands it to a new
 * PushListenerService. The test then waits for the local effect: a stored message, a changed
 * tracking answer, or a module gone from the menu.
 */
package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Push messages, delivered as Firebase would, each fetch or apply what the server changed. */
public class PushTest extends BackgroundCase {

    @Before
    public void signInToTheMenu() throws Exception {
        signInAsDanaToTheMenu();
    }

    @Test
    public void messagePushFetchesTheNewMessage() throws Exception {
        serverHoldsMessage(103, DANA, 9101, 0);
        push("pushType", "Message");
        await(() -> DataAccess.getInstance().getMessage(9101, MessageType.Incoming) != null);
    }

    @Test
    public void gpsSchedulePushSavesTheNewSchedule() throws Exception {
        // shouldBeTracking returns 1 before the schedule change and 0 after the mode becomes
        // Always; the test relies only on these two values.
        assertEquals("not clocked in: not tracking", 1, DataAccess.getInstance().shouldBeTracking());
        synchronized (server) {
            ((JsonObject) serverState("company")).getAsJsonObject("GpsSettings").getAsJsonObject("TrackingSchedule").addProperty("ScheduleMode", "Always");
        }
        push("pushType", "GpsSchema");
        await(() -> DataAccess.getInstance().shouldBeTracking() == 0);
    }

    @Test
    public void modulesRemovedPushTakesTheModuleOffTheMenu() throws Exception {
        // The main screen must be visible before the push, so the module removal is applied to a
        // menu that is showing.
        await(() -> AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class));
        synchronized (server) {
            ((List<?>) serverState("users", DANA, "modules")).remove(205L);
        }
        // The pairs name the change: a removed module of type Dispatching with company module id
        // 205, matching the id removed from the server's list.
        push("pushType", "Modules", "moduleAction", "Removed", "moduleType", "Dispatching", "companyModuleId", "205");
        await(() -> DeviceHost.visibleTexts(main).contains("Site Inspection") && !DeviceHost.visibleTexts(main).contains("Work Orders"));
    }

    /** Firebase hands the data message to the app's messaging service. */
    private void push(String... keyValues) {
        // keyValues is read two at a time, key then value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a later pair with the key "from"
        // replaces the entry put first.
        Bundle data = new Bundle();
        data.putString("from", "000000000000");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // A new service is built and created for each push, so no state carries from one push to
        // the next through the service object.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }
}
