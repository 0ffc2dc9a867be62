/*
 * Records each table's schema version by table name in a versions table, which the constructor
 * creates directly with createTable. getTableVersion reads a table's stored version, and
 * setTableVersion writes it, inserting the row the first time a name is seen.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

public class VersionTable extends Table {
    private final static String VERSION_TABLE_NAME = "versions";
    private final static String KEY_TABLE_NAME = "table_name";
    private final static String KEY_TABLE_VERSION = "table_version";

    private static TableRow[] versionTableDef = {
            new TableRow(1,"_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1,KEY_TABLE_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1,KEY_TABLE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE)
    };

    public VersionTable(Database database) {
        super(database);
        createTable(VERSION_TABLE_NAME, 0, versionTableDef, false);
    }

    /**
     * Returns -1 when no row exists for tableName or the query yields no cursor, so callers can
     * tell an unknown table from a stored version such as 1.
     */
    public int getTableVersion(String tableName) {
        int version = -1;
        Cursor cursor = database.get().query(
                VERSION_TABLE_NAME,
                new String[]{KEY_TABLE_VERSION},
                String.format(Locale.US,"%s=?", KEY_TABLE_NAME),
                new String[]{tableName},
                null, null, null
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    version = cursor.getInt(0);
            }
            finally {
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Updates first and inserts only when no row matched. For example, the first call for users
     * updates 0 rows, inserts users with the version and reports 1.
     */
    public int setTableVersion(String tableName, int version) {
        ContentValues values = new ContentValues();
        values.put(KEY_TABLE_VERSION, version);
        int rowsUpdated = database.get().update(
                VERSION_TABLE_NAME,
                values,
                String.format(Locale.US,"%s=?", KEY_TABLE_NAME),
                new String[]{tableName}
        );
        if (rowsUpdated == 0) {
            values.clear();
            values.put(KEY_TABLE_NAME, tableName);
            values.put(KEY_TABLE_VERSION, version);
            database.get().insert(VERSION_TABLE_NAME, null, values);
            rowsUpdated = 1;
        }
        return rowsUpdated;
    }
}
