/*
 * Runs the scheduled jobs one tag at a time through runJobToEnd, after changing the state the job
 * reads. Each test signs in, then changes the server's held data or the device's FCM token. It
 * then runs one or more jobs to their end and reads the result back from DataAccess or from the
 * server's records. The jobs covered are the user and group downloads, the entity-id refresh, the
 * purge, and push registration.
 */
package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.jobs.PurgeJob;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.EntityIdCounterRefreshJob;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.PushRegJob;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

/** The scheduled jobs, each run as the device's scheduler would. */
public class ScheduledJobsTest extends BackgroundCase {

    @Test
    public void userAndGroupDownloadsRefillTheirTables() throws Exception {
        signInAsDanaToTheMenu();
        // the company renames a user and a group after Dana signed in
        synchronized (server) {
            // Index 103 is the user looked up in the server's held state. Its name field is
            // written by reflection, and getDeclaredField finds it only if that exact class
            // declares it.
            Object lee = serverState("users", 103);
            java.lang.reflect.Field name = lee.getClass().getDeclaredField("name");
            name.setAccessible(true);
            name.set(lee, "Lee Chen-Park");
            JsonArray groups = ((JsonObject) serverState("company")).getAsJsonArray("Groups");
            // This renames the second subgroup (index 1) of the first top-level group in the
            // company JSON the server hands out.
            groups.get(0).getAsJsonObject().getAsJsonArray("SubGroups").get(1).getAsJsonObject().addProperty("Name", "Dispatch Desk");
        }
        // Both jobs run to their end before any table is read, so the assertions see the refilled
        // tables.
        runJobToEnd(UserDownloadJob.TAG);
        runJobToEnd(GroupDownloadJob.TAG);
        assertTrue(DataAccess.getInstance().getUserList(ModuleType.Messaging, "").stream().map(User::getName).anyMatch("Lee Chen-Park"::equals));
        // Sam routes forms and messages: each of his routing types is kept, not only the last
        assertTrue(DataAccess.getInstance().getUserList(ModuleType.Form, "").stream().map(User::getName).anyMatch("Sam Ortiz"::equals));
        // The group list must hold the renamed subgroup, which proves the group job read the
        // edited company JSON.
        assertTrue(DataAccess.getInstance().getGroupList().stream().map(Group::getName).anyMatch("Dispatch Desk"::equals));
    }

    @Test
    public void entityIdJobFetchesANewBlockWhenTheOldRunsLow() throws Exception {
        // the server hands out blocks of 40 ids, fewer than the 50 the app keeps in reserve
        ((JsonObject) serverState("company")).addProperty("EntityIdBlockSize", 40);
        signInAsDanaToTheMenu();
        // This is read right after sign-in, so it marks the end of the first block of 40 ids.
        long firstBlockEnd = (Long) serverState("nextEntityId");
        // Clocking in uses entity ids from the block, bringing the reserve below what the app
        // keeps, so the refresh job asks for more.
        clockIn();
        runJobToEnd(EntityIdCounterRefreshJob.TAG);
        // For example, if the first block ended at 1040, the second block moves the server's
        // counter to 1080.
        assertEquals("a second block was handed out", firstBlockEnd + 40, (long) (Long) serverState("nextEntityId"));
        // The next local id must come from the new block, at or past the old block's end.
        assertTrue(DataAccess.getInstance().getNewEntityId() >= firstBlockEnd);
    }

    @Test
    public void purgeRemovesOldRowsAndKeepsToday() throws Exception {
        // Dana sent one message 45 days ago and one today (held by the server, downloaded at sign-in)
        serverHoldsMessage(DANA, 103, 9001, 45L * 24 * 60);
        // The ages follow the existing 45-day note as minutes: 45 × 24 × 60 = 64800 for the old
        // message and 5 for today's.
        serverHoldsMessage(DANA, 103, 9002, 5);
        signInAsDanaToTheMenu();
        // The old message is present before the purge, so its absence afterwards shows the job
        // removed it.
        assertNotNull(DataAccess.getInstance().getMessage(9001, MessageType.Sent));
        runJobToEnd(PurgeJob.TAG);
        assertNull(DataAccess.getInstance().getMessage(9001, MessageType.Sent));
        assertNotNull(DataAccess.getInstance().getMessage(9002, MessageType.Sent));
    }

    @Test
    public void pushRegistrationSendsTheTokenToTheServer() throws Exception {
        signInAsDanaToTheMenu();
        // The token must be in the store before PushRegJob runs, since the job sends whatever
        // token it finds.
        presentFcmToken("fcm-token-dana");
        runJobToEnd(PushRegJob.TAG);
        // The test polls every registration the server holds, under its lock, and succeeds once
        // any PnsHandle equals the token. Registrations without a PnsHandle are skipped.
        await(() -> {
            synchronized (server) {
                for (Object reg : ((Map<?, ?>) serverState("pushRegs")).values()) {
                    JsonElement handle = ((JsonObject) reg).get("PnsHandle");
                    if (handle != null && "fcm-token-dana".equals(handle.getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Play services hands the app its FCM token: firebase-iid's store holds it for the app's sender. */
    private void presentFcmToken(String token) throws Exception {
        // The store is reached by reflection, with its constructor and saveToken looked up by
        // their exact parameter types. A mismatch throws before anything is saved.
        Class<?> storeClass = Class.forName("com.google.firebase.iid.Store");
        Constructor<?> create = storeClass.getConstructor(Context.class);
        create.setAccessible(true);
        Method save = storeClass.getMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The version code is saved with the token as a string; here it is read from the installed
        // package info.
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        String sender = (String) Class.forName("com.google.firebase.iid.Metadata").getMethod("getDefaultSenderId", FirebaseApp.class)
                .invoke(null, FirebaseApp.getInstance());
        // The five strings are passed in saveToken's declared order; only the sender, token and
        // version vary with the app.
        save.invoke(create.newInstance(app), "", sender, "*", token, version);
    }
}
