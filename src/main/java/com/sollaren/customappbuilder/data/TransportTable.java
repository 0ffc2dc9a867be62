/*
 * Stores outgoing transport records, each tied to a company module and an entity and carrying
 * either inline text data or a file reference, along with a state, a state timestamp and a state
 * counter. Callers insert rows through submitData or submitFile. They pick work with getNext by
 * state and age, then move rows along with the updateState variants and the URL updaters. Every
 * read goes through createTransportItem, which maps one cursor row to a TransportItem. The
 * constructor runs open(), which passes tableDef as the schema.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.joda.time.DateTime;

public class TransportTable extends Table {
    public final static String TABLE_NAME = "transport";
    /**
     * Equals the highest version number that appears in tableDef, which is 5, the version that
     * adds state_count.
     */
    private final static int TABLE_VERSION = 5;

    public final static String KEY_COMPANY_MODULE_ID = "company_module_id";
    public final static String KEY_ENTITY_ID = "entity_id";
    public final static String KEY_FILE_NAME = "file_name";
    public final static String KEY_NAME = "name";
    public final static String KEY_DATA = "data";
    public final static String KEY_DATA_TYPE = "data_type";
    public final static String KEY_STATE = "state";
    public final static String KEY_STATE_TIMESTAMP = "status_timestamp";

    public final static String KEY_SEND_URL = "send_url";
    public final static String KEY_SEND_URL_EXPIRATION = "send_url_expiration";
    public final static String KEY_STATUS_CHECK_URL = "status_check_url";

    public final static String KEY_TAG = "tag";// used for temp file pathname

    public final static String KEY_BINARY_DATA_TYPE = "binary_data_type";
    public final static String KEY_WAIT_MASK = "wait_mask";
    public final static String KEY_STATE_COUNT = "state_count";

    // used to maintain backward db compatibility
    public final static String _KEY_STATUS = "status";
    public final static String _KEY_STATUS_ERROR = "status_error";
    public final static String _KEY_PREVIEW_DATA = "preview_data";
    public final static String _KEY_UPDATE_TIMESTAMP = "update_timestamp";

    /**
     * Each row carries the version its column belongs to, and the version 2 rows are flagged
     * Delete for the dropped status columns. state_count is the only column here given a default
     * (0), and it is a non-null column added after version 1.
     */
    private TableRow[] tableDef = {
        // version 1
        new TableRow(1,"_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        new TableRow(1,KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        new TableRow(1,KEY_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
        new TableRow(1,KEY_FILE_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1,KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(1,KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),

        new TableRow(1,KEY_DATA_TYPE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        new TableRow(1,KEY_STATE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        new TableRow(1,KEY_STATE_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),

        new TableRow(1,KEY_SEND_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1,KEY_SEND_URL_EXPIRATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
        new TableRow(1,KEY_STATUS_CHECK_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),

        // version 2 - these were removed from db
        new TableRow(2,_KEY_STATUS, TableRow.Delete.TRUE),
        new TableRow(2,_KEY_STATUS_ERROR, TableRow.Delete.TRUE),
        new TableRow(2,_KEY_PREVIEW_DATA, TableRow.Delete.TRUE),
        new TableRow(2,_KEY_UPDATE_TIMESTAMP, TableRow.Delete.TRUE),

        new TableRow(3,KEY_TAG, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),

        new TableRow(4,KEY_BINARY_DATA_TYPE, TableRow.DbType.INT, TableRow.Nullable.TRUE),
        new TableRow(4,KEY_WAIT_MASK, TableRow.DbType.LONG, TableRow.Nullable.TRUE),

        new TableRow(5, KEY_STATE_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, Integer.valueOf(0))
    };

    /**
     * open() runs after the tableDef field initializer, so it sees the full column list.
     */
    public TransportTable(Database database) {
        super(database);
        open();
    }

    /**
     * Maps the cursor's current row to a TransportItem by column name, so any select that includes
     * these columns works, and the cursor is never moved here. The tag column fills the item's
     * file path, and timestamps are read as epoch milliseconds into DateTime.
     */
    private TransportItem createTransportItem(Cursor cursor) {
        TransportItem newItem = new TransportItem();
        newItem.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        newItem.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        newItem.setEntityId(cursor.getLong(cursor.getColumnIndex(KEY_ENTITY_ID)));
        newItem.setFileName(cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME)));
        newItem.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));

        // possible missing message data due to optimization
        int columnIndex = cursor.getColumnIndex(KEY_DATA);
        // getColumnIndex gives -1 when the select left out data, as getByEntityIdAndDataType does
        // with isIncludeMessageData false, and the item's data then stays unset.
        if(columnIndex != -1)
            newItem.setData(cursor.getString(columnIndex));

        newItem.setState(cursor.getInt(cursor.getColumnIndex(KEY_STATE)));
        newItem.setStateTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_STATE_TIMESTAMP))));
        newItem.setDataType(cursor.getInt(cursor.getColumnIndex(KEY_DATA_TYPE)));

        newItem.setSendUrl(cursor.getString(cursor.getColumnIndex(KEY_SEND_URL)));
        long expiration = cursor.getLong(cursor.getColumnIndex(KEY_SEND_URL_EXPIRATION));
        // A stored value of 0 or less leaves the expiration unset rather than a DateTime at epoch
        // zero.
        if(expiration > 0L)
            newItem.setSendUrlExpiration(new DateTime(expiration));

        newItem.setStatusCheckUrl(cursor.getString(cursor.getColumnIndex(KEY_STATUS_CHECK_URL)));
        newItem.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_TAG)));
        newItem.setBinaryDataType(cursor.getInt(cursor.getColumnIndex(KEY_BINARY_DATA_TYPE)));
        newItem.setWaitMask(cursor.getLong(cursor.getColumnIndex(KEY_WAIT_MASK)));
        newItem.setStateCount(cursor.getInt(cursor.getColumnIndex(KEY_STATE_COUNT)));

        return newItem;
    }

    /**
     * Builds one item from the current row of the cursor that checkCursor returns, and gives null
     * when checkCursor yields null. The cursor is closed even if mapping throws.
     */
    private TransportItem getItemBySql(String sql) {
        TransportItem item = null;
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                item = createTransportItem(cursor);
            } finally {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Removes every row for the entity, whatever its state or data type.
     */
    public void deleteByEntityId(long entityId) {
        String where = String.format(Locale.US,"%s=%d", KEY_ENTITY_ID, entityId);
        database.get().delete(TABLE_NAME, where, null);
    }

    /**
     * Rows come back in ascending _id order.
     */
    public List<TransportItem> getByEntityId(long entityId) {
        String sql = String.format(Locale.US,"select * from %s where %s=%d order by %s asc", TABLE_NAME, KEY_ENTITY_ID, entityId, "_id");
        return getListBySql(sql);
    }

    /**
     * With isIncludeMessageData false, the select lists the columns from getColumnNames with
     * KEY_DATA passed for exclusion, so data is not loaded and stays unset on the items.
     */
    public List<TransportItem> getByEntityIdAndDataType(long entityId, int dataType, boolean isIncludeMessageData) {
        String columnNames = isIncludeMessageData ? "*" : getColumnNames(tableDef, new String[] {KEY_DATA});
        String sql = String.format(Locale.US,"select %s from %s where %s=%d and %s=%d order by %s asc", columnNames, TABLE_NAME, KEY_ENTITY_ID, entityId, KEY_DATA_TYPE, dataType, "_id");
        return getListBySql(sql);
    }

    /**
     * Same single-row lookup as getItemBySql, keyed on _id, and returns null when checkCursor
     * yields no cursor.
     */
    public TransportItem getById(long id) {
        TransportItem item = null;
        String sql = String.format(Locale.US,"select * from %s where %s=%d", TABLE_NAME, "_id", id);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                item = createTransportItem(cursor);
            }
            finally {
                cursor.close();
            }
        }
        return item;
    }

    public List<TransportItem> getList() {
        String sql = String.format(Locale.US,"select * from %s order by %s asc", TABLE_NAME, "_id");
        return getListBySql(sql);
    }

    /**
     * Maps every row of any select against this table. The do-while reads the current row before
     * advancing, so it relies on a non-null cursor from checkCursor already being on its first
     * row. A null cursor gives an empty list.
     */
    public List<TransportItem> getListBySql(String sql)
    {
        List<TransportItem> items = new ArrayList<TransportItem>();

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                do {
                    items.add(createTransportItem(cursor));
                } while (cursor.moveToNext());
            }
            finally {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns the lowest-_id row whose state is one of transportStates, or null. With
     * statusExpiration 0 any age qualifies. Otherwise the state must be more than statusExpiration
     * ms old: with now at 10000, a timestamp of 4000 and an expiration of 5000, the age is 6000 >
     * 5000, so the row qualifies.
     */
    public TransportItem getNext(int[] transportStates, long statusExpiration) {
        StringBuilder transportStatesCsv = new StringBuilder();
        for(int transportState : transportStates) {
            transportStatesCsv.append(transportState).append(',');
        }

        // Drops the trailing comma, so {2,5} becomes 2,5, and the guard skips this for an empty
        // array.
        if(transportStatesCsv.length() > 0)
            transportStatesCsv.deleteCharAt(transportStatesCsv.length() - 1);

        String sql;
        // System.currentTimeMillis() is written into the SQL, so state_timestamp must be stored in
        // milliseconds for the age test to hold.
        if(statusExpiration == 0)
            sql = String.format(Locale.US, "select * from %s where %s in (%s) order by %s asc limit 1",
                    TABLE_NAME, KEY_STATE, transportStatesCsv, "_id");
        else
            sql = String.format(Locale.US,"select * from %s where %s in (%s) and %d-%s>%d order by %s asc limit 1",
                    TABLE_NAME, KEY_STATE, transportStatesCsv, System.currentTimeMillis(), KEY_STATE_TIMESTAMP, statusExpiration, "_id");

        return getItemBySql(sql);
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Inserts a row holding data and wait_mask, with state_count 0, and returns the new row id.
     * file_name and the URL columns are not written. insertOrThrow throws instead of returning -1
     * when the insert fails.
     */
    public long submitData(String transportName,
                           long companyModuleId,
                           long entityId,
                           String data,
                           int dataType,
                           int state,
                           long stateTimestamp,
                           String filePath,
                           int binaryDataType,
                           long waitMask) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        values.put(KEY_ENTITY_ID, entityId);
        values.put(KEY_NAME, transportName);
        values.put(KEY_DATA, data);
        values.put(KEY_DATA_TYPE, dataType);
        values.put(KEY_STATE, state);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_TAG, filePath);
        values.put(KEY_BINARY_DATA_TYPE, binaryDataType);
        values.put(KEY_WAIT_MASK, waitMask);
        values.put(KEY_STATE_COUNT, 0);
        return database.get().insertOrThrow(TABLE_NAME, null, values);
    }

    /**
     * Inserts a row with file_name set instead of data and without writing wait_mask. state_count
     * starts at 0, and the new row id is returned.
     */
    public long submitFile(String transportName,
                           long companyModuleId,
                           long entityId,
                           String fileName,
                           int dataType,
                           int state,
                           long stateTimestamp,
                           String filePath,
                           int binaryDataType) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        values.put(KEY_ENTITY_ID, entityId);
        values.put(KEY_FILE_NAME, fileName);
        values.put(KEY_NAME, transportName);
        values.put(KEY_DATA_TYPE, dataType);
        values.put(KEY_STATE, state);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_TAG, filePath);
        values.put(KEY_BINARY_DATA_TYPE, binaryDataType);
        values.put(KEY_STATE_COUNT, 0);
        return database.get().insertOrThrow(TABLE_NAME, null, values);
    }

    /**
     * For each item, updates the rows whose file_name equals that item's id as a string. It stores
     * the send URL, its expiration in milliseconds, and the shared state and timestamp, and leaves
     * state_count as it is. One ContentValues is reused and cleared per item, and getExpiration()
     * must be non-null.
     */
    public void updatBinaryUrls(BinaryUrlItem[] binaryUrlItems, int state, long stateTimestamp) {
        ContentValues values = new ContentValues();
        for(BinaryUrlItem item : binaryUrlItems) {
            values.clear();
            values.put(KEY_SEND_URL, item.getUrl());
            values.put(KEY_SEND_URL_EXPIRATION, item.getExpiration().getMillis());
            values.put(KEY_STATE, state);
            values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
            database.get().update(TABLE_NAME, values,
                    String.format(Locale.US, "%s=?", KEY_FILE_NAME),
                    new String[]{String.valueOf(item.getId())});
        }
    }

    /**
     * Writes the same upload URL, expiration and state to every row for the entity and data type.
     * state_count is not touched here, unlike in updateStateByEntitiyIdAndDataType.
     */
    public void updatDebugUrl(long entityId, int dataType, DebugUrlItem debugUrlItem, int state, long stateTimestamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_SEND_URL, debugUrlItem.getUrlForUploading());
        values.put(KEY_SEND_URL_EXPIRATION, debugUrlItem.getExpiration().getMillis());
        values.put(KEY_STATE, state);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s=%d",
                KEY_ENTITY_ID, entityId, KEY_DATA_TYPE, dataType), null);
    }

    /**
     * Replaces only the data column of one row, so state and counter stay unchanged.
     */
    public void updateData(long id, String data) {
        ContentValues values = new ContentValues();
        values.put(KEY_DATA, data);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", "_id", id), null);
    }

    /**
     * Resets state_count to 0 along with the new state.
     */
    public void updateState(long id, int newState, long stateTimestamp) {
        updateState(id, newState, stateTimestamp, 0);
    }

    /**
     * Writes the caller's state_count, whereas the other updateState overloads always write 0.
     */
    public void updateState(long id, int newState, long stateTimestamp, int stateCount) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, newState);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_STATE_COUNT, stateCount);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", "_id", id), null);
    }

    /**
     * Also stores the status check URL and resets state_count to 0.
     */
    public void updateState(long id, int newState, long stateTimestamp, String statusCheckUrl) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, newState);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_STATUS_CHECK_URL, statusCheckUrl);
        values.put(KEY_STATE_COUNT, 0);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", "_id", id), null);
    }

    /**
     * Updates every row matching the entity and data type, and resets state_count.
     */
    public void updateStateByEntitiyIdAndDataType(long entityId, int dataType, int newState, long stateTimestamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, newState);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_STATE_COUNT, 0);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s=%d",
                KEY_ENTITY_ID, entityId, KEY_DATA_TYPE, dataType), null);
    }

    /**
     * Narrows the match further by binary_data_type, so rows with another binary type keep their
     * state.
     */
    public void updateStateByEntitiyIdAndDataTypeAndBinaryDataType(long entityId, int dataType, int binaryDataType, int newState, long stateTimestamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, newState);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_STATE_COUNT, 0);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s=%d and %s=%d",
                KEY_ENTITY_ID, entityId, KEY_DATA_TYPE, dataType,
                KEY_BINARY_DATA_TYPE, binaryDataType), null);
    }

    /**
     * Sets or clears bits inside one SQL update, with no read-modify-write in Java. Clearing XORs
     * bits with all ones and ANDs the result: bits 4 becomes -5 under %d, giving
     * wait_mask=wait_mask&-5, which clears only bit 2. Setting gives wait_mask|4. A NULL wait_mask
     * stays NULL, because SQL bit operators on NULL yield NULL.
     */
    public void updateWaitMaskBits(long id, long bits, boolean set) {
        String op = "|";
        if(!set) {
            bits ^= 0xFFFFFFFFFFFFFFFFL;
            op = "&";
        }
        String sql = String.format(Locale.US,"update %s set %s=%s%s%d where %s=%d", TABLE_NAME, KEY_WAIT_MASK, KEY_WAIT_MASK, op, bits, "_id", id);
        database.get().execSQL(sql);
    }
}
