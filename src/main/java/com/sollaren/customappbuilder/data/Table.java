/*
 * Base class for the app's SQLCipher tables: it creates or upgrades a table from a TableRow
 * definition and offers simple read, write and delete helpers. open(name, version, def) records
 * tableName, which _get, getCount, deleteRecord and set all use, so a subclass must call it before
 * those. Version numbers come from Database.getTableVersion and Database.setTableVersion. An
 * upgrade builds a temporary table, copies the old columns into it and swaps it in, all in one
 * transaction. Cursors pass through checkCursor, which turns an empty result into null and
 * otherwise positions on the first row; the getters rely on this.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.Cursor;

public class Table {
  public static final String KEY_ID = "_id";
  public static final String KEY_ROW_ID = "rowid";
  protected Database database;
  protected String tableName;

  public Table(Database db) {
    database = db;
  }

  /**
   * Joins each element's toString() with commas. For example, [3,7] gives "3,7", and an empty
   * iterable gives "".
   */
  public static <T> String idsToCsv(Iterable<T> iterable) {
    StringBuilder sb = new StringBuilder();

    for (T i : iterable) {
      sb.append(i.toString());
      sb.append(',');
    }

    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }

    return sb.toString();
  }

  public Cursor _get(String rowToGet, String whereClause, String... selectionArgs) {
    return _get(new String[]{rowToGet}, whereClause, selectionArgs);
  }

  /**
   * Queries the table name recorded by open(). The result goes through checkCursor, so it may be
   * null.
   */
  public Cursor _get(String[] rowsToGet, String whereClause, String... selectionArgs) {
    return checkCursor(database.get().query(tableName, rowsToGet, whereClause, selectionArgs, null, null, null));
  }

  /**
   * Callers can read a non-null result without calling moveToFirst themselves. They must check for
   * null, which stands for "no rows".
   */
  public Cursor checkCursor(Cursor ret) {
    if (ret != null) {
      // Check for no rows or no columns, both are an invalid cursor.
      if (ret.getCount() == 0 || ret.getColumnCount() == 0) {
        ret.close();

        ret = null;
      } else {
        ret.moveToFirst();
      }
    }

    return ret;
  }

  /**
   * At least one column must be a primary key. With none, keys is empty, setLength(-1) throws, and
   * no SQL runs. When transactionLocked is true, the caller already holds a transaction, as
   * upgradeTable does, and this method neither begins nor ends one. A tableVersion of 0 or less
   * records no version, which keeps a temporary table out of the version records.
   */
  public void createTable(String tableName, int tableVersion, TableRow columns[], boolean transactionLocked) {
    String sql = String.format(Locale.US, "create table if not exists %s (", tableName);

    StringBuffer sb = new StringBuffer(sql);
    StringBuffer keys = new StringBuffer();

    for (TableRow column : columns) {
      if (!column.isDelete()) {
        sb.append(column.toString());
      }

      if (column.isPrimaryKey()) {
        keys.append(column.getName());
        keys.append(',');
      }
    }

    // erase trailing ','
    sb.setLength(sb.length() - 1);
    keys.setLength(keys.length() - 1);

    sb.append(",PRIMARY KEY(").append(keys).append(")").append(");");

    if (!transactionLocked) {
      database.get().beginTransaction();
    }

    database.get().execSQL(sb.toString());

    if (tableVersion > 0) {
      database.setTableVersion(tableName, tableVersion);
    }

    if (!transactionLocked) {
      database.get().setTransactionSuccessful();
    }

    if (!transactionLocked) {
      database.get().endTransaction();
    }
  }

  public void deleteAllRecords(String tableName) {
    database.get().execSQL("delete from " + tableName);
  }

  public void deleteRecord(long id) {
    String sql = String.format(Locale.US, "delete from %s where %s=%d", tableName, KEY_ID, id);

    database.get().execSQL(sql);
  }

  /**
   * Returns a comma-separated list of the non-deleted columns, suitable for a select list.
   */
  public String getColumnNames(TableRow[] tableDef) {
    return getColumnNames(tableDef, new String[0]);
  }

  public String getColumnNames(TableRow[] tableDef, String ignoreColumn) {
    return getColumnNames(tableDef, new String[]{ignoreColumn});
  }

  /**
   * Matches ignored names exactly and with case sensitivity. Returns "" when every column is
   * deleted or ignored.
   */
  public String getColumnNames(TableRow[] tableDef, String[] ignoreColumns) {
    StringBuilder sb = new StringBuilder(tableDef.length * 20);

    for (TableRow column : tableDef) {
      if (!column.isDelete()) {
        boolean found = false;

        for (String s : ignoreColumns) {
          if (s.compareTo(column.getName()) == 0) {
            found = true;

            break;
          }
        }

        if (!found) {
          sb.append(column.getName());
          sb.append(',');
        }
      }
    }

    return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
  }

  /**
   * Counts the rows by running SELECT * and reading the cursor's row count, without going through
   * checkCursor, so an empty table gives 0.
   */
  public int getCount() {
    String countQuery = String.format(Locale.US, "SELECT * FROM %s", tableName);
    android.database.Cursor cursor = database.get().rawQuery(countQuery, null);

    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  public double getDouble(String columnName) {
    return getDouble(columnName, 0, null);
  }

  /**
   * Reads only the first row of the result. With a null where clause that is whichever row SQLite
   * returns first. No row, or a column missing from the result, gives defaultValue.
   */
  public double getDouble(String rowToGet, int defaultValue, String whereClause, String... whereArgs) {
    Cursor c = _get(rowToGet, whereClause, whereArgs);

    try {
      return getDouble(c, rowToGet, defaultValue);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public double getDouble(Cursor c, String rowToGet, int defaultValue) {
    double retValue = defaultValue;

    if (c != null) {
      int index = c.getColumnIndex(rowToGet);

      if (index != -1) {
        retValue = c.getDouble(index);
      }
    }

    return retValue;
  }

  public int getInt(String rowToGet) {
    return getInt(rowToGet, 0, null);
  }

  public int getInt(String rowToGet, int defaultValue, String whereClause, String... whereArgs) {
    Cursor c = _get(rowToGet, whereClause, whereArgs);

    try {
      return getInt(c, rowToGet, defaultValue);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public int getInt(Cursor c, String rowToGet, int defaultValue) {
    int retValue = defaultValue;

    if (c != null) {
      int index = c.getColumnIndex(rowToGet);

      if (index != -1) {
        retValue = c.getInt(index);
      }
    }

    return retValue;
  }

  public long getLong(String rowToGet) {
    return getLong(rowToGet, 0, null);
  }

  public long getLong(String rowToGet, long defaultValue, String whereClause, String... whereArgs) {
    Cursor c = _get(rowToGet, whereClause, whereArgs);

    try {
      return getLong(c, rowToGet, defaultValue);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public long getLong(Cursor c, String rowToGet, long defaultValue) {
    long retValue = defaultValue;

    if (c != null) {
      int index = c.getColumnIndex(rowToGet);

      if (index != -1) {
        retValue = c.getLong(index);
      }
    }

    return retValue;
  }

  /**
   * whereClause must include the "where" keyword itself, as purgeSubmisionHistory passes it. The
   * ids come back comma-joined, for example "4,9,12", or "" when no row matches.
   */
  public String getLongColumnAsCsv(String tableName, String keyName, String whereClause) {
    StringBuilder sb = new StringBuilder();

    whereClause = TextUtils.isEmpty(whereClause) ? "" : whereClause;

    String sql = String.format(Locale.US, "select %s from %s %s", keyName, tableName, whereClause);

    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        do {
          sb.append(cursor.getLong(0));
          sb.append(',');
        } while (cursor.moveToNext());
      } finally {
        cursor.close();
      }
    }

    int len = sb.length();
    if (len > 0) {
      sb.setLength(len - 1);
    }

    return sb.toString();
  }

  public String getString(String rowToGet) {
    return getString(rowToGet, null, null);
  }

  public String getString(String rowToGet, String defaultValue, String whereClause, String... whereArgs) {
    Cursor c = _get(rowToGet, whereClause, whereArgs);

    try {
      return getString(c, rowToGet, defaultValue);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Returns "" instead of null, even when defaultValue is null or the stored value is NULL.
   */
  public String getString(Cursor c, String rowToGet, String defaultValue) {
    String retValue = defaultValue;

    if (c != null) {
      int index = c.getColumnIndex(rowToGet);

      if (index != -1) {
        retValue = c.getString(index);
      }
    }

    return retValue == null ? "" : retValue;
  }

  /**
   * Opens the table with its own name, version and definition. Subclasses override this; the base
   * table has nothing to open.
   */
  public void open() {
  }

  /**
   * A version of -1 from the database means the table is not recorded, so it is created. A
   * different version leads to an upgrade, and an equal version does nothing. The method is
   * synchronized per Table instance.
   */
  public synchronized void open(String tableName, int tableVersion, TableRow[] tableDef) {
    this.tableName = tableName;

    int version = database.getTableVersion(tableName);

    if (version == -1) {
      createTable(tableName, tableVersion, tableDef, false);
    } else if (version != tableVersion) {
      upgradeTable(tableName, tableVersion, version, tableDef);
    }
  }

  /**
   * Returns the number of rows updated. A null whereClause, which the two-argument overloads below
   * pass, updates every row.
   */
  public int set(ContentValues values, String whereClause, String... whereArgs) {
    return database.get().update(tableName, values, whereClause, whereArgs);
  }

  public int set(String column, double value) {
    return set(column, value, null);
  }

  public int set(String column, double value, String whereClause, String... whereArgs) {
    ContentValues values = new ContentValues();

    values.put(column, value);

    return set(values, whereClause, whereArgs);
  }

  public int set(String column, int value) {
    return set(column, value, null);
  }

  public int set(String column, int value, String whereClause, String... whereArgs) {
    ContentValues values = new ContentValues();

    values.put(column, value);

    return set(values, whereClause, whereArgs);
  }

  public int set(String column, long value) {
    return set(column, value, null);
  }

  public int set(String column, long value, String whereClause, String... whereArgs) {
    ContentValues values = new ContentValues();

    values.put(column, value);

    return set(values, whereClause, whereArgs);
  }

  public int set(String column, String value) {
    return set(column, value, null);
  }

  public int set(String column, String value, String whereClause, String... whereArgs) {
    ContentValues values = new ContentValues();

    values.put(column, value);

    return set(values, whereClause, whereArgs);
  }

  /**
   * Copies only the non-deleted columns that existed at oldVersion, because newer columns are not
   * yet in the old table. The temporary table is built from the full new definition inside the
   * same transaction. The insert, drop and rename run in that order, and the new version is
   * recorded last. A failure before setTransactionSuccessful rolls all of it back, leaving the old
   * table and version in place.
   */
  public void upgradeTable(String tableName, int latestVersion, int oldVersion, TableRow[] tableDef) {
    String tmpName = String.format(Locale.US, "%s_temp", tableName);
    StringBuffer tableColumns = new StringBuffer();

    for (TableRow row : tableDef) {
      if (!row.isDelete() && row.getTableVersion() <= oldVersion) {
        tableColumns.append(row.getName());
        tableColumns.append(',');
      }
    }

    tableColumns.setLength(tableColumns.length() - 1);

    Vector<String> sql = new Vector<>();

    sql.add(String.format(Locale.US, "INSERT INTO %s(%s) SELECT %s FROM %s", tmpName, tableColumns.toString(), tableColumns.toString(), tableName));
    sql.add(String.format(Locale.US, "DROP TABLE %s", tableName));
    sql.add(String.format(Locale.US, "ALTER TABLE %s RENAME TO %s", tmpName, tableName));

    database.get().beginTransaction();

    try {
      // Create the temp table.
      createTable(tmpName, -1, tableDef, true);

      for (int i = 0, len = sql.size(); i < len; i++) {
        database.get().execSQL(sql.elementAt(i));
      }

      database.setTableVersion(tableName, latestVersion);

      database.get().setTransactionSuccessful();
    } finally {
      database.get().endTransaction();
    }
  }
}
