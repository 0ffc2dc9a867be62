package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.utilities.TestManager;

import org.junit.Test;

import java.lang.reflect.Method;

/** Analytics events and non-fatal reports, kept by the reporting SDK for sending (its service is not reachable here). */
public class AnalyticsTest extends BackgroundCase {

    @Test
    public void menuActionLogsItsEventAndForcedErrorIsStoredAsHandledError() throws Exception {
        signInAsDanaToTheMenu();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_web_portal));
        await(() -> storedLogs().contains("\"name\":\"Web Portal\""));

        // the debug broadcast (as sent over adb, whose shell holds DUMP) forces a non-fatal error
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        Intent debug = new Intent("com.sollaren.customappbuilder.broadcast.TEST").putExtra("mode", "force_error");
        if (shadowOf(app).getReceiversForIntent(debug).isEmpty()) {
            // TestManager registers its receiver once per process; one JVM runs all tests, so an earlier test's app had it
            Method receiver = TestManager.class.getDeclaredMethod("getBroadcastReceiver");
            receiver.setAccessible(true);
            app.registerReceiver((BroadcastReceiver) receiver.invoke(TestManager.INSTANCE),
                    new IntentFilter(debug.getAction()), Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
        }
        app.sendBroadcast(debug);
        await(() -> storedLogs().contains("\"type\":\"handledError\"") && storedLogs().contains("Non-fatal exception"));
    }

    /** The logs the reporting SDK has stored, waiting to be sent. */
    private String storedLogs() {
        if (!app.getDatabasePath("com.microsoft.appcenter.persistence").exists()) {
            return "";
        }
        StringBuilder logs = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("com.microsoft.appcenter.persistence").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select log from logs", null)) {
            while (c.moveToNext()) {
                logs.append(c.getString(0)).append('\n');
            }
        }
        return logs.toString();
    }
}
