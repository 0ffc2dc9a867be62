/*
 * Keeps one row holding gcm_reg_id and device_id, and open() seeds that row whenever the table is
 * empty.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

public class UtilTable extends Table {
    public final static String TABLE_NAME = "util";
    public final static String KEY_GCM_REG_ID = "gcm_reg_id";
    public final static String KEY_DEVICE_ID = "device_id";

    private final static int TABLE_VERSION = 1;

    private TableRow[] tableDef = {
            new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_GCM_REG_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_DEVICE_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE)
    };

    public UtilTable(Database database) {
        super(database);
        open();
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);

        // the table always holds a single row
        if (getCount() == 0) {
            ContentValues values = new ContentValues();
            // The seeded row gets _id 0 and nulls in the two nullable text columns. The insert
            // runs only when getCount() reports no rows, so reopening adds no second row.
            values.put("_id", 0);
            database.get().insert(TABLE_NAME, null, values);
        }
    }
}
