/*
 * Stores the app's submission history in an SQLite (SQLCipher) table and turns its rows into
 * SubmissionHistoryItem objects. The constructor opens the table through Table.open, which creates
 * or upgrades it to version 3, and then adds its indexes. Writes go through saveData, which
 * inserts a row, and the update methods, which change single columns by id. Reads build SQL
 * strings that checkCursor positions on the first row, and createSubmissionHistoryItem maps that
 * row. purgeSubmisionHistory deletes old rows and returns the HTML preview file names that
 * belonged to them.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TransferExtraInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmissionHistoryTable extends Table {
  public static final String TABLE_NAME = "form_submission_history";
  public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
  public static final String KEY_CREATED_TIMESTAMP = "created_timestamp";
  public static final String KEY_DATA = "data";
  public static final String KEY_MODULE_TYPE = "module_type";
  public static final String KEY_NAME = "name";
  public static final String KEY_PREVIEW_DATA = "preview_data";
  public static final String KEY_STATUS = "status";
  public static final String KEY_STATUS_CHECK_URL = "status_check_url";
  public static final String KEY_STATUS_ERROR = "status_error";
  public static final String KEY_STATUS_TIMESTAMP = "status_timestamp";
  public static final String KEY_EXTRA_INFO = "extra_info";
  /**
   * Must equal the highest version number in tableDef so that open() upgrades a table built from
   * an older definition.
   */
  private static final int TABLE_VERSION = 3;
  public static final Logger Log = LoggerFactory.getLogger(SubmissionHistoryTable.class);
  /**
   * The first argument of each TableRow is the table version that added the column.
   * Table.upgradeTable uses it to choose which columns to copy from an older table. For example, a
   * version-1 table keeps its seven version-1 columns, and the version-2 and version-3 columns
   * start empty.
   */
  private TableRow[] tableDef = new TableRow[]{
      new TableRow(1, Table.KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_PREVIEW_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
      new TableRow(2, KEY_STATUS_CHECK_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(2, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(2, KEY_CREATED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
      new TableRow(3, KEY_MODULE_TYPE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(3, KEY_EXTRA_INFO, TableRow.DbType.TEXT, TableRow.Nullable.TRUE)
  };

  public SubmissionHistoryTable(Database db) {
    super(db);

    // The table must exist, and be at the current version, before the index statements below refer
    // to its columns.
    open();

    String indexSql = String.format(Locale.US, "create index if not exists module_type_created_index on %s(%s,%s)", TABLE_NAME, KEY_MODULE_TYPE, KEY_CREATED_TIMESTAMP);
    db.get().execSQL(indexSql);

    indexSql = String.format(Locale.US, "create index if not exists created_index on %s(%s)", TABLE_NAME, KEY_CREATED_TIMESTAMP);
    db.get().execSQL(indexSql);

    indexSql = String.format(Locale.US, "create index if not exists company_module_id_index on %s(%s)", TABLE_NAME, KEY_COMPANY_MODULE_ID);
    db.get().execSQL(indexSql);
  }

  /**
   * Maps the row the cursor is on. The data, preview_data and status_check_url columns are checked
   * against -1 because the getList queries leave them out, so those fields stay unset in list
   * results. Every other column is read without that check, so any SQL passed in must select them.
   */
  private SubmissionHistoryItem createSubmissionHistoryItem(Cursor cursor) {
    SubmissionHistoryItem i = new SubmissionHistoryItem();

    i.setId(cursor.getLong(cursor.getColumnIndex(Table.KEY_ID)));
    i.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));

    i.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));

    int idx = cursor.getColumnIndex(KEY_DATA);
    if (idx != -1) {
      i.setData(cursor.getString(idx));
    }

    idx = cursor.getColumnIndex(KEY_PREVIEW_DATA);
    if (idx != -1) {
      i.setPreviewData(cursor.getString(idx));
    }

    i.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
    i.setStatusError(cursor.getString(cursor.getColumnIndex(KEY_STATUS_ERROR)));

    long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_STATUS_TIMESTAMP));

    // A stored timestamp of 0 or less leaves the DateTime unset instead of producing the epoch.
    if (timestamp > 0) {
      i.setStatusTimestamp(new DateTime(timestamp));
    }

    idx = cursor.getColumnIndex(KEY_STATUS_CHECK_URL);
    if (idx != -1) {
      i.setStatusCheckUrl(cursor.getString(idx));
    }

    timestamp = cursor.getLong(cursor.getColumnIndex(KEY_CREATED_TIMESTAMP));

    if (timestamp > 0) {
      i.setCreatedTimestamp(new DateTime(timestamp));
    }

    // Holds the enum name written by saveData through moduleType.name(). valueOf throws
    // IllegalArgumentException for a name that is not a ModuleType constant.
    String typeAsJson = cursor.getString(cursor.getColumnIndex(KEY_MODULE_TYPE));

    if (!TextUtils.isEmpty(typeAsJson)) {
      i.setModuleType(ModuleType.valueOf(typeAsJson));

      // The module type picks the class the extra_info JSON is parsed into. An empty value returns
      // early with no extra info, and module types not listed here never get extra info.
      if (i.getModuleType() == ModuleType.Dispatching) {
        typeAsJson = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));

        if (TextUtils.isEmpty(typeAsJson)) return i;

        OrderExtraInfo orderExtraInfo = BaseModel.fromJson(typeAsJson, OrderExtraInfo.class);

        i.setExtraInfo(orderExtraInfo);
      } else if (i.getModuleType() == ModuleType.TimeKeeping) {
        typeAsJson = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));

        if (TextUtils.isEmpty(typeAsJson)) return i;

        TimekeepingExtraInfo timekeepingExtraInfo = BaseModel.fromJson(typeAsJson, TimekeepingExtraInfo.class);

        i.setExtraInfo(timekeepingExtraInfo);
      } else if (i.getModuleType() == ModuleType.Form) {
        typeAsJson = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));

        if (TextUtils.isEmpty(typeAsJson)) return i;

        FormExtraInfo formExtraInfo = BaseModel.fromJson(typeAsJson, FormExtraInfo.class);

        i.setExtraInfo(formExtraInfo);

      } else if (i.getModuleType() == ModuleType.FormRouting) {
        typeAsJson = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));

        if (TextUtils.isEmpty(typeAsJson)) return i;

        TransferExtraInfo transferExtraInfo =
            BaseModel.fromJson(typeAsJson, TransferExtraInfo.class);

        i.setExtraInfo(transferExtraInfo);

      } else if (i.getModuleType() == ModuleType.CrewTimekeeping) {
        typeAsJson = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));

        if (TextUtils.isEmpty(typeAsJson)) return i;

        i.setExtraInfo(BaseModel.fromJson(typeAsJson, CrewTimekeepingExtraInfo.class));
      }
    }

    return i;
  }

  /**
   * Returns the first row of the result, or null when the query matches nothing, because
   * checkCursor gives null for an empty result.
   */
  private SubmissionHistoryItem getItemBySql(String sql) {
    SubmissionHistoryItem item = null;

    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        item = createSubmissionHistoryItem(cursor);
      } finally {
        cursor.close();
      }
    }

    return item;
  }

  public SubmissionHistoryItem getById(long id) {
    String sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_ID, id);

    return getItemBySql(sql);
  }

  /**
   * A count(*) query always returns one row, so checkCursor does not return null here, and rc is
   * the stored count, possibly 0.
   */
  public int getCount(long companyModuleId) {
    String sql = String.format(Locale.US, "select count(*) from %s where %s=%d", TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId);

    int rc = 0;

    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        rc = cursor.getInt(0);
      } finally {
        cursor.close();
      }
    }

    return rc;
  }

  /**
   * Sorts by _id. Any order other than Descending, null included, sorts ascending.
   */
  public List<SubmissionHistoryItem> getList(long companyModuleId, SortOrder order) {
    String sql = String.format(
        Locale.US,
        "select %s from %s where %s=%d order by %s %s",
        getColumnNames(tableDef, new String[]{KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL}),
        TABLE_NAME,
        KEY_COMPANY_MODULE_ID,
        companyModuleId,
        Table.KEY_ID,
        order == SortOrder.Descending ? "desc" : "asc");

    return getListBySql(sql);
  }

  /**
   * A null or empty moduleType gives an empty where clause and so returns every row. The where
   * clause ends in a space so that it joins directly with "order by". Rows come newest-created
   * first.
   */
  public List<SubmissionHistoryItem> getList(String moduleType) {
    // The module type is quoted and escaped as an SQL string literal.
    String whereClause = !TextUtils.isEmpty(moduleType) ? String.format(Locale.US, "where %s=%s ", KEY_MODULE_TYPE, DatabaseUtils.sqlEscapeString(moduleType)) : "";

    String sql = String.format(
        Locale.US, "select %s from %s %sorder by %s desc",
        getColumnNames(tableDef, new String[]{KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL}),
        TABLE_NAME,
        whereClause,
        KEY_CREATED_TIMESTAMP);

    return getListBySql(sql);
  }

  /**
   * The do/while is valid because checkCursor has already moved to the first row and returns
   * non-null only when there is at least one row. No match gives an empty list, not null.
   */
  public List<SubmissionHistoryItem> getListBySql(String sql) {
    List<SubmissionHistoryItem> list = new ArrayList<>();

    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        do {
          list.add(createSubmissionHistoryItem(cursor));
        } while (cursor.moveToNext());
      } finally {
        cursor.close();
      }
    }

    return list;
  }

  public void open() {
    super.open(TABLE_NAME, TABLE_VERSION, tableDef);
  }

  /**
   * Collects the ids of rows created at or before olderThan, plus rows whose created_timestamp is
   * 0. For example, with olderThan=1000, rows created at 500, 0 and 2000 give the ids of the first
   * two. The method returns null, not an empty list, when no row matches, so callers must handle
   * null.
   */
  public List<String> purgeSubmisionHistory(long olderThan) {
    String csvIds = getLongColumnAsCsv(TABLE_NAME, Table.KEY_ID, String.format(Locale.US, "where (%s <= %d or %s = 0)", KEY_CREATED_TIMESTAMP, olderThan, KEY_CREATED_TIMESTAMP));

    List<String> fileNames = null;

    if (!TextUtils.isEmpty(csvIds)) {
      // Get the list of HTML files to delete.
      String sql = String.format(Locale.US, "select %s from %s where %s in (%s)", KEY_PREVIEW_DATA, TABLE_NAME, Table.KEY_ID, csvIds);

      fileNames = new ArrayList<>();

      // Only preview_data values that end in ".html" are returned as file names. A column read
      // that throws IllegalStateException is logged and treated as empty, so the loop goes on.
      Cursor cursor = checkCursor(database.get().rawQuery(sql, null));

      if (cursor != null) {
        try {
          do {
            String previewData = null;
            try {
              previewData = cursor.getString(0);
            } catch (IllegalStateException e) {
              Log.error("purgeSubmissionHistory(): ", e);
            }

            if (!TextUtils.isEmpty(previewData) && previewData.endsWith(".html")) {
              fileNames.add(previewData);
            }
          } while (cursor.moveToNext());
        } finally {
          cursor.close();
        }
      }

      // Purge records created at or before the cutoff (and the items saved with no timestamp.)
      String del = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, Table.KEY_ID, csvIds);

      // Deletes by the id list gathered above, so a row that meets the cutoff but was inserted
      // after that list was built is not deleted.
      database.get().execSQL(del);
    }

    return fileNames;
  }

  /**
   * The caller supplies the _id, so insertOrThrow throws on a duplicate id instead of replacing
   * the row. created_timestamp is always the current time in milliseconds. moduleType must be
   * non-null because name() is called on it. A null extraInfo leaves extra_info null, and such a
   * row reads back without extra info.
   */
  public long saveData(long id, long companyModuleId, String name, String data, String previewData, String status, long nextStatusTimestamp, ModuleType moduleType, BaseModel extraInfo) {
    ContentValues values = new ContentValues();

    values.put(Table.KEY_ID, id);
    values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
    values.put(KEY_NAME, name);
    values.put(KEY_DATA, data);
    values.put(KEY_PREVIEW_DATA, previewData);
    values.put(KEY_STATUS, status);
    values.put(KEY_STATUS_TIMESTAMP, nextStatusTimestamp);
    values.put(KEY_CREATED_TIMESTAMP, System.currentTimeMillis());
    values.put(KEY_MODULE_TYPE, moduleType.name());
    if (extraInfo != null) {
      values.put(KEY_EXTRA_INFO, extraInfo.toJson());
    }

    return database.get().insertOrThrow(TABLE_NAME, null, values);
  }

  public void updateData(long id, String data) {
    ContentValues values = new ContentValues();

    values.put(KEY_DATA, data);

    // Changes only the data column of the row with this id. An id that matches no row changes
    // nothing.
    database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", Table.KEY_ID, id), null);
  }

  public void updateStatus(long id, String status, String statusError, long statusTimestamp) {
    ContentValues values = new ContentValues();

    values.put(KEY_STATUS, status);
    values.put(KEY_STATUS_ERROR, statusError);
    values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);

    database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", Table.KEY_ID, id), null);
  }

  public void updateStatusCheckUrl(long id, String statusCheckUrl) {
    ContentValues values = new ContentValues();

    values.put(KEY_STATUS_CHECK_URL, statusCheckUrl);

    database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", Table.KEY_ID, id), null);
  }
}
