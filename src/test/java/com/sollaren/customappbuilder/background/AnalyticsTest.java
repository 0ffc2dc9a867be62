package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.workforcemanager.R;

import org.junit.Test;

/** Analytics events and non-fatal reports, kept by the reporting SDK for sending (its service is not reachable here). */
public class AnalyticsTest extends BackgroundCase {

    @Test
    public void menuActionLogsItsEventAndForcedErrorIsStoredAsHandledError() throws Exception {
        signInAsDanaToTheMenu();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_web_portal));
        await(() -> storedLogs().contains("\"name\":\"Web Portal\""));

        // the debug broadcast (as sent over adb) forces a non-fatal error
        app.sendBroadcast(new Intent("com.sollaren.customappbuilder.broadcast.TEST").putExtra("mode", "force_error"));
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
