/*
 * Persists timekeeping events in one SQLCipher table and turns its rows back into TimekeepingEvent
 * objects. The constructor opens the table through the base Table class using the versioned column
 * list below. addEvent inserts a row, and later calls patch it: duration and session flag by row
 * id, the two remote ids by row id, and location and status by transport entity id. Every read
 * builds a SQL string, runs it through checkCursor, and maps each row with createTimekeepingEvent,
 * which tolerates queries that leave out the large form columns. purgeSubmissionHistory trims old
 * rows by cutting at a row id.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Position;
import com.sollaren.customappbuilder.models.TimekeepingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

public class TimekeepingTable extends Table {

    public static final String TABLE_NAME = "timekeeping";

    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_MODULE_VERSION = "module_version";
    public static final String KEY_STATUS_ID = "status_id";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_ROOT = "root";
    public static final String KEY_PAID = "paid";
    public static final String KEY_START = "start";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_ERROR = "status_error";
    public static final String KEY_STATUS_TIMESTAMP = "status_timestamp";
    public static final String KEY_FORM_DATA = "form_data";
    public static final String KEY_HAS_FORM_DATA = "has_form_data";
    public static final String KEY_FORM_PREVIEW = "form_preview";
    public static final String KEY_HAS_FORM_PREVIEW = "has_form_preview";
    public static final String KEY_SESSION_CLOSED = "session_closed";
    public static final String KEY_SUBMITTED_STATUS_ID = "submitted_status_id";
    public static final String KEY_TRANSPORT_ENTITY_ID = "transport_entity_id";

    /**
     * The leading number groups columns into sets 1 to 4, and TABLE_VERSION equals the highest set
     * used. Every non-null column added after set 1 carries a default of 0, so rows that predate
     * it read back as 0 or false.
     */
    private static TableRow[] tableDef = {
            new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_MODULE_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_STATUS_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_SESSION_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_ROOT, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_PAID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_START, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_DURATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_LOCATION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_SESSION_CLOSED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(2, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_HAS_FORM_DATA, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(3, KEY_FORM_PREVIEW, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_HAS_FORM_PREVIEW, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(4, KEY_SUBMITTED_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
            new TableRow(4, KEY_TRANSPORT_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0)
    };

    private final static int TABLE_VERSION = 4;

    public TimekeepingTable(Database database) {
        super(database);
        open();
    }

    /**
     * Maps the row the cursor is currently on. Integer flags become true only when they equal 1. A
     * NULL duration comes back as 0 from getLong.
     */
    private TimekeepingEvent createTimekeepingEvent(Cursor c) {
        TimekeepingEvent timekeepingEvent = new TimekeepingEvent();
        timekeepingEvent.setId(c.getLong(c.getColumnIndex("_id")));
        timekeepingEvent.setCompanyModuleId(c.getLong(c.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        timekeepingEvent.setModuleVersion(c.getString(c.getColumnIndex(KEY_MODULE_VERSION)));
        timekeepingEvent.setStatusId(c.getInt(c.getColumnIndex(KEY_STATUS_ID)));
        timekeepingEvent.setSessionId(c.getLong(c.getColumnIndex(KEY_SESSION_ID)));
        timekeepingEvent.setRoot(c.getInt(c.getColumnIndex(KEY_ROOT)) == 1);
        timekeepingEvent.setPaid(c.getInt(c.getColumnIndex(KEY_PAID)) == 1);
        timekeepingEvent.setStart(c.getInt(c.getColumnIndex(KEY_START)) == 1);
        timekeepingEvent.setTimestamp(new DateTime(c.getLong(c.getColumnIndex(KEY_TIMESTAMP))));
        timekeepingEvent.setDuration(c.getLong(c.getColumnIndex(KEY_DURATION)));
        timekeepingEvent.setLocation(BaseModel.fromJson(c.getString(c.getColumnIndex(KEY_LOCATION)), Position.class));
        timekeepingEvent.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
        timekeepingEvent.setStatusError(c.getString(c.getColumnIndex(KEY_STATUS_ERROR)));

        // A status timestamp of 0 or NULL leaves the event's status timestamp unset, so only
        // positive values count as a real time.
        long timestamp = c.getLong(c.getColumnIndex(KEY_STATUS_TIMESTAMP));
        if (timestamp > 0) {
            timekeepingEvent.setStatusTimestamp(new DateTime(timestamp));
        }

        // Form columns may be excluded from the query
        int columnIndex = c.getColumnIndex(KEY_FORM_DATA);
        if (columnIndex != -1) {
            String json = c.getString(columnIndex);
            timekeepingEvent.setFormData(BaseModel.fromJson(json, FormData.class));
        }

        // The has-form flags are read even when the form columns themselves were filtered out, so
        // callers still know whether form content exists.
        timekeepingEvent.setHasFormData(getInt(c, KEY_HAS_FORM_DATA, 0) == 1);

        columnIndex = c.getColumnIndex(KEY_FORM_PREVIEW);
        if (columnIndex != -1) {
            timekeepingEvent.setFormPreview(c.getString(columnIndex));
        }

        timekeepingEvent.setHasFormPreview(getInt(c, KEY_HAS_FORM_PREVIEW, 0) == 1);
        // Rows written before set 4 existed hold the default 0 here, and that value marks the
        // event as legacy.
        timekeepingEvent.setSubmittedStatusId(getLong(c, KEY_SUBMITTED_STATUS_ID, 0));
        if (timekeepingEvent.getSubmittedStatusId() == 0) {
            timekeepingEvent.setLegacyEvent();
        }

        timekeepingEvent.setTransportEntityId(getLong(c, KEY_TRANSPORT_ENTITY_ID, 0));
        timekeepingEvent.setSessionClosed(getInt(c, KEY_SESSION_CLOSED, 0) == 1);

        return timekeepingEvent;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     * Duration, status error and status timestamp are not written here, so they start NULL. The
     * session-closed flag starts at its column default of 0.
     */
    public long addEvent(TimekeepingEvent event) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, event.getCompanyModuleId());
        values.put(KEY_MODULE_VERSION, event.getModuleVersion());
        values.put(KEY_STATUS_ID, event.getStatusId());
        values.put(KEY_SESSION_ID, event.getSessionId());
        // ContentValues stores these booleans as integers 1 or 0, which matches the == 1 checks in
        // createTimekeepingEvent.
        values.put(KEY_ROOT, event.isRoot());
        values.put(KEY_PAID, event.isPaid());
        values.put(KEY_START, event.isStart());
        values.put(KEY_TIMESTAMP, event.getTimestamp().getMillis());
        values.put(KEY_LOCATION, event.getLocation() != null ? event.getLocation().toJson() : null);
        values.put(KEY_STATUS, event.getStatus());

        // The JSON and its flag are written together. When there is no form data, the column stays
        // NULL and the flag keeps its default 0, so the flag always agrees with the column.
        if (event.getFormData() != null) {
            values.put(KEY_FORM_DATA, event.getFormData().toJson(false));
            values.put(KEY_HAS_FORM_DATA, 1);
        }

        // An empty preview string is treated like null: nothing is stored and the flag stays 0.
        if (!TextUtils.isEmpty(event.getFormPreview())) {
            values.put(KEY_FORM_PREVIEW, event.getFormPreview());
            values.put(KEY_HAS_FORM_PREVIEW, 1);
        }

        values.put(KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId());
        values.put(KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());

        return database.get().insert(TABLE_NAME, null, values);
    }

    public TimekeepingEvent getEventById(long id) {
        // Locale.US keeps the %d digits plain ASCII, so the SQL stays valid on any device locale.
        String query = String.format(Locale.US, "select * from %s where %s=%d",
                TABLE_NAME,
                "_id",
                id
        );

        SQLiteDatabase db = database.get();
        TimekeepingEvent timekeepingEvent = null;

        // Returns null when checkCursor gives back no cursor. The finally block closes the cursor
        // even if mapping the row throws.
        Cursor c = checkCursor(db.rawQuery(query, null));
        if (c != null) {
            try {
                timekeepingEvent = createTimekeepingEvent(c);
            } finally {
                c.close();
            }
        }

        return timekeepingEvent;
    }

    /**
     * Runs the given SQL as is. The do/while maps the row the cursor is on before the first
     * moveToNext, so it relies on a non-null cursor from checkCursor already sitting on a row.
     * When checkCursor returns null, the result is an empty list.
     */
    public ArrayList<TimekeepingEvent> getEvents(String query) {
        ArrayList<TimekeepingEvent> events = new ArrayList<>();

        Cursor c = checkCursor(database.get().rawQuery(query, null));
        if (c != null) {
            try {
                do {
                    events.add(createTimekeepingEvent(c));
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }

        return events;
    }

    /**
     * Each false flag adds a column to the exclusion list passed to getColumnNames. Ordering by
     * _id ascending returns the session's events in insertion order, for example ids 4, 5, 9 for
     * session 2.
     */
    public ArrayList<TimekeepingEvent> getEventsBySessionId(long sessionId, boolean includeFormData, boolean includeFormPreview) {
        List<String> filteredColumns = new ArrayList<>();

        if (!includeFormData) {
            filteredColumns.add(KEY_FORM_DATA);
        }

        if (!includeFormPreview) {
            filteredColumns.add(KEY_FORM_PREVIEW);
        }

        String filter = getColumnNames(tableDef, filteredColumns.toArray(new String[filteredColumns.size()]));
        String statement = String.format(Locale.US, "select %s from %s where %s=%d order by %s asc",
                filter,
                TABLE_NAME,
                KEY_SESSION_ID,
                sessionId,
                "_id"
        );

        return getEvents(statement);
    }

    /**
     * Takes the session id from the row with the highest _id, which is the most recently inserted
     * event. The return inside try still runs the finally block, so the cursor is closed. It
     * yields -1 when checkCursor gives no cursor.
     */
    public long getLastSessionId() {
        String query = String.format(Locale.US, "select %s from %s order by %s desc limit 1",
                KEY_SESSION_ID,
                TABLE_NAME,
                "_id"
        );
        Cursor c = checkCursor(database.get().rawQuery(query, null));
        if (c != null) {
            try {
                return c.getLong(0);
            } finally {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Lists rows that are both root and start, newest first. Both form columns are left out to
     * keep the rows small, while the has-form flags still load.
     */
    public ArrayList<TimekeepingEvent> getSubmissionHistory() {
        String filter = getColumnNames(tableDef, new String[]{KEY_FORM_DATA, KEY_FORM_PREVIEW});
        String statement = String.format(Locale.US, "select %s from %s where %s=%d and %s=%d order by %s desc",
                filter,
                TABLE_NAME,
                KEY_ROOT,
                1,
                KEY_START,
                1,
                "_id"
        );
        return getEvents(statement);
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Finds the newest root row with start 0 whose timestamp is at or before the given millis,
     * then deletes every row whose _id is at or below that row's id. For example, suppose rows 1
     * to 10 exist, row 7 is root/non-start at time 500, row 9 is root/non-start at time 700, and
     * the argument is 600. Row 7 is chosen, rows 1 to 7 are deleted, and rows 8 to 10 stay.
     */
    public void purgeSubmissionHistory(long timestamp) {
        String query = String.format(Locale.US, "select %s from %s where %s=%d and %s=%d and %s<=%d order by %s desc limit 1",
                "_id",
                TABLE_NAME,
                KEY_ROOT,
                1,
                KEY_START,
                0,
                KEY_TIMESTAMP,
                timestamp,
                "_id");

        long id = -1;
        Cursor c = checkCursor(database.get().rawQuery(query, null));
        if (c != null) {
            try {
                id = c.getLong(0);
            } finally {
                c.close();
            }
        }

        // An id of -1 means no row matched, so nothing is deleted.
        if (id != -1) {
            String statement = String.format(Locale.US, "delete from %s where %s <= %d",
                    TABLE_NAME,
                    "_id",
                    id
            );

            database.get().execSQL(statement);
        }
    }

    /**
     * Writes duration and the session-closed flag in one statement by row id. The boolean is
     * converted to 1 or 0 by hand because this path bypasses ContentValues.
     */
    public void updateDuration(long id, long duration, boolean sessionClosed) {
        String statement = String.format(Locale.US, "update %s set %s=%d,%s=%d where %s=%d",
                TABLE_NAME,
                KEY_DURATION,
                duration,
                KEY_SESSION_CLOSED,
                (sessionClosed ? 1 : 0),
                "_id",
                id
        );

        database.get().execSQL(statement);
    }

    /**
     * Only the submitted status id and the transport entity id change. Setting a non-zero
     * submitted status id here means later reads no longer flag the event as legacy.
     */
    public void updateIds(TimekeepingEvent event) {
        ContentValues values = new ContentValues();
        values.put(KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId());
        values.put(KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());

        String whereClause = String.format(Locale.US, "%s=%d", "_id", event.getId());

        database.get().update(TABLE_NAME, values, whereClause, null);
    }

    /**
     * Matches on transport entity id instead of row id, so every row sharing that id is updated,
     * or none if no row has it. Rows still holding the default 0 all match a call made with 0.
     */
    public void updateLocation(long transportEntityId, Position location) {
        ContentValues values = new ContentValues();
        values.put(KEY_LOCATION, location.toJson());

        String whereClause = String.format(Locale.US, "%s=%d", KEY_TRANSPORT_ENTITY_ID, transportEntityId);

        database.get().update(TABLE_NAME, values, whereClause, null);
    }

    /**
     * Uses the same transport-entity matching as updateLocation. A statusTimestamp of 0 or less is
     * stored, but createTimekeepingEvent leaves the status timestamp unset when reading it back.
     */
    public void updateStatus(long transportEntityId, String status, String statusError, long statusTimestamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        values.put(KEY_STATUS_ERROR, statusError);
        values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);

        String whereClause = String.format(Locale.US, "%s=%d", KEY_TRANSPORT_ENTITY_ID, transportEntityId);

        database.get().update(TABLE_NAME, values, whereClause, null);
    }

}
