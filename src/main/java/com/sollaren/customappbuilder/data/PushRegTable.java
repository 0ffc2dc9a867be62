package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;

import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

/**
 * Queue of push registration attempts, one row per attempt with an auto-assigned _ID. state is
 * declared TEXT but written and read as an int. SQLite applies the column's text affinity to the
 * integer literal in the state filters, so = and != still match.
 */
public class PushRegTable extends Table
{
    public static final String TABLE_NAME = "push";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_REG_ID = "reg_id";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_STATE = "state";
    public static final String KEY_REQUEST = "request";

    @SuppressWarnings("WeakerAccess")
    public static final String _KEY_REG_TYPE = "reg_type";

    private static final int TABLE_VERSION = 2;

    private TableRow[] tableDef =
    {
        new TableRow(1, BaseColumns._ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_USER_ID, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_REG_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_STATE, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_REQUEST, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(2, _KEY_REG_TYPE, TableRow.Delete.TRUE)
    };

    public PushRegTable(Database database)
    {
        super(database);
        open();
    }

    /**
     * reg_id and request stay null until updateRegId has run for the row.
     */
    private PushRegItem createPushRegistration(Cursor cursor)
    {
        PushRegItem item = new PushRegItem();
        item.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        item.setUserId(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
        item.setRegId(cursor.getString(cursor.getColumnIndex(KEY_REG_ID)));
        item.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP))));
        item.setState(cursor.getInt(cursor.getColumnIndex(KEY_STATE)));
        item.setRequest(BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(KEY_REQUEST)), PushRegRequest.class));
        return item;
    }

    /**
     * Only the first row of the result is used. args bind the ? placeholders in order.
     */
    private PushRegItem getItemBySql(String sql, String... args)
    {
        SQLiteDatabase db = database.get();
        Cursor cursor = db.rawQuery(sql, args);
        cursor = checkCursor(cursor);
        if(cursor != null)
        {
            try
            {
                return createPushRegistration(cursor);
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Delete a push registration
     * @param id {@link PushRegItem#getId()}
     */
    public void deleteReg(long id)
    {
        String sql = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, BaseColumns._ID, id);
        SQLiteDatabase db = database.get();
        db.execSQL(sql);
    }

    /**
     * Get a queued push registration by id
     * @param id {@link PushRegItem#getId()}
     * @return null if not exists
     */
    @SuppressWarnings("WeakerAccess")
    public PushRegItem getById(long id)
    {
        String sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, BaseColumns._ID, id);
        return getItemBySql(sql);
    }

    /**
     * Get a queued push registration by filtering on user id and state.
     * @param userId {@link String} UserId
     * @param state {@link int} Registration state
     * @param filterNot {@link Boolean} Filter state using <code>NOT</code>.
     * @return null if not found
     */
    public PushRegItem getByUserId(String userId, int state, boolean filterNot)
    {
        // filterNot switches the state test from = to !=. String.valueOf turns a null userId into
        // the text "null". user_id is NOT NULL, so that only matches a row stored with that text.
        String operator = (!filterNot) ? "=" : "!=";
        String sql = String.format(Locale.US, "select * from %s where %s=? and %s%s%d",
                TABLE_NAME, KEY_USER_ID, KEY_STATE, operator, state);
        return getItemBySql(sql, String.valueOf(userId));
    }

    /**
     * Get next queued push registration.
     * Oldest push registration is returned.
     * @param state {@link PushRegItem}
     * @param filterNot {@link Boolean} Filter state using <code>NOT</code>.
     * @param maxAgeSeconds {@link int} Max age of entry to fetch in seconds.
     *                      Use zero to skip filtering age.
     * @return null if not found
     */
    public PushRegItem getNext(int state, boolean filterNot, int maxAgeSeconds)
    {
        String operator = (!filterNot) ? "=" : "!=";
        String sql;
        // Ordering by _ID ascending returns the earliest inserted row.
        if(maxAgeSeconds == 0)
        {
            sql = String.format(Locale.US, "select * from %s where %s%s%d order by %s asc limit 1",
                    TABLE_NAME, KEY_STATE, operator, state, BaseColumns._ID);
        }
        else
        {
            // This keeps rows whose timestamp is more than maxAgeSeconds before now. For example,
            // 60 gives now - timestamp > 60000, so only entries older than a minute qualify.
            sql = String.format(Locale.US, "select * from %s where %s%s%d and %d-%s>%d order by %s asc limit 1",
                    TABLE_NAME, KEY_STATE, operator, state, System.currentTimeMillis(), KEY_TIMESTAMP, maxAgeSeconds*1000L, BaseColumns._ID);
        }
        return getItemBySql(sql);
    }

    @Override
    public void open()
    {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Add a new {@link PushRegItem} to the database.
     * @param userId {@link String} UserId
     * @param state {@link int} Registration state
     */
    public void submitPushReg(String userId, long timestamp, int state)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_USER_ID, userId);
        cv.put(KEY_TIMESTAMP, timestamp);
        cv.put(KEY_STATE, state);
        SQLiteDatabase db = database.get();
        db.insert(TABLE_NAME, null, cv);
    }

    /**
     * Update the reg id, timestamp and state of a {@link PushRegItem}.
     * @param regId {@link String} Registration id
     * @param request {@link PushRegRequest}
     */
    @SuppressWarnings("SameParameterValue")
    public void updateRegId(long id, String regId, long timestamp, int state, PushRegRequest request)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_REG_ID, regId);
        cv.put(KEY_TIMESTAMP, timestamp);
        cv.put(KEY_STATE, state);
        // request must be non-null because toJson is called on it.
        cv.put(KEY_REQUEST, request.toJson());
        String where = String.format(Locale.US, "%s=%d", BaseColumns._ID, id);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the timestamp and state of ALL {@link PushRegItem} matching the old state.
     * @param timestamp {@link long}
     * @param oldState {@link int}
     * @param newState {@link int}
     */
    public void updateRegState(long timestamp, int oldState, int newState)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TIMESTAMP, timestamp);
        cv.put(KEY_STATE, newState);
        String where = String.format(Locale.US, "%s=%d", KEY_STATE, oldState);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the timestamp and state of a {@link PushRegItem}.
     * @param id {@link PushRegItem#getId()}
     * @param timestamp {@link long}
     * @param state {@link int}
     */
    public void updateRegState(long id, long timestamp, int state)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TIMESTAMP, timestamp);
        cv.put(KEY_STATE, state);
        String where = String.format(Locale.US, "%s=%d", BaseColumns._ID, id);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the timestamp and state of a {@link PushRegItem}.
     * @param userId {@link String} User id
     * @param timestamp {@link long}
     * @param state {@link int}
     */
    public void updateRegState(String userId, long timestamp, int state)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TIMESTAMP, timestamp);
        cv.put(KEY_STATE, state);
        String where = String.format(Locale.US, "%s=?", KEY_USER_ID);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, new String[]{String.valueOf(userId)});
    }
}
