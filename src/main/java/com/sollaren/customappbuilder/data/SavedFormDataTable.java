/*
 * Keeps saved form entries in a SQLCipher table keyed by form header id. Each entry holds its
 * module id, name, module version, save time, the form data as JSON and a transfer flag that
 * splits each module's entries into two separate sets. save writes a whole entry and replaces any
 * with the same id. Header reads leave out the data column, and the JSON is loaded only through
 * getFormData. Counts, lists and module-wide deletes filter on both company_module_id and
 * transfer, the pair the index built in open covers. The constructor calls open, so the table and
 * index are set up before any other call.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.SavedFormDataItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SavedFormDataTable extends Table
{
    public static final String TABLE_NAME = "saved_form_data";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VERSION = "version";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DATA = "data";
    public static final String KEY_TRANSFER = "transfer";

    /**
     * Matches the highest version in tableDef, 2, the one bringing in transfer with a fifth
     * argument of 0.
     */
    private static final int TABLE_VERSION = 2;

    private TableRow[] tableDef =
    {
        new TableRow(1, KEY_FORM_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(2, KEY_TRANSFER, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
    };

    public SavedFormDataTable(Database database)
    {
        super(database);
        open();
    }

    /**
     * Looks columns up by name, so it works with the select lists of getById and getList that omit
     * data. The transfer flag is not copied into the item.
     */
    private SavedFormDataItem createSavedFormDataItem(Cursor cursor)
    {
        SavedFormDataItem item = new SavedFormDataItem();
        item.setFormId(cursor.getLong(cursor.getColumnIndex(KEY_FORM_ID)));
        item.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        item.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        item.setVersion(cursor.getString(cursor.getColumnIndex(KEY_VERSION)));
        item.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP))));
        return item;
    }

    /**
     * Removes one entry by form id, whatever its transfer flag.
     */
    public void deleteSavedFormData(long formId)
    {
        String sql = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_ID, formId);
        SQLiteDatabase db = database.get();
        db.execSQL(sql);
    }

    /**
     * Delete all {@link SavedFormDataItem} objects associated with a
     * {@link com.sollaren.customappbuilder.models.Module}.
     * @param companyModuleId {@link com.sollaren.customappbuilder.models.Module#getCompanyModuleId()}
     */
    public void deleteSavedFormDataByModule(long companyModuleId, boolean transfer)
    {
        // Only rows with a matching transfer flag go. For example, module 7 with transfer false
        // deletes its rows with transfer 0 and keeps its transfer rows.
        String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=%d",
                TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_TRANSFER, (transfer ? 1 : 0));
        SQLiteDatabase db = database.get();
        db.execSQL(sql);
    }

    public SavedFormDataItem getById(long formId)
    {
        // data is left out, so reading a header neither loads nor parses the JSON. getFormData
        // fetches it separately.
        String columns = getColumnNames(tableDef, KEY_DATA);
        String sql = String.format(Locale.US, "select %s from %s where %s=%d", columns, TABLE_NAME, KEY_FORM_ID, formId);
        SQLiteDatabase db = database.get();
        Cursor cursor = db.rawQuery(sql, null);
        cursor = checkCursor(cursor);
        if(cursor != null)
        {
            try
            {
                return createSavedFormDataItem(cursor);
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Get the number of saved forms for a module.
     * @param companyModuleId {@link SavedFormDataItem#getCompanyModuleId()}
     * @return number of rows with a matching {@link SavedFormDataItem#getCompanyModuleId()} value
     */
    public int getCount(long companyModuleId, boolean transfer)
    {
        // The boolean becomes 1 or 0 to match what save writes to transfer.
        String sql = String.format(Locale.US, "select count(*) from %s where %s=%d and %s=%d",
                TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_TRANSFER, (transfer ? 1 : 0));
        SQLiteDatabase db = database.get();
        android.database.Cursor cursor = checkCursor(db.rawQuery(sql, null));
        if(cursor != null)
        {
            try
            {
                return cursor.getInt(0);
            }
            finally
            {
                cursor.close();
            }
        }
        return 0;
    }

    public int getCountByModuleAndVersion(long companyModuleId, String version, boolean transfer)
    {
        // The version is bound as a query argument rather than formatted into the SQL. The module
        // id and flag are numbers and are formatted directly.
        String sql = String.format(Locale.US, "select count(*) from %s where %s=%d and %s=? and %s=%d",
                TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_VERSION,
                KEY_TRANSFER, (transfer ? 1 : 0));
        SQLiteDatabase db = database.get();
        android.database.Cursor cursor = checkCursor(db.rawQuery(sql, new String[]{String.valueOf(version)}));
        if(cursor != null)
        {
            try
            {
                return cursor.getInt(0);
            }
            finally
            {
                cursor.close();
            }
        }
        return 0;
    }

    public FormData getFormData(long formId)
    {
        String sql = String.format(Locale.US, "select %s from %s where %s=%d", KEY_DATA, TABLE_NAME, KEY_FORM_ID, formId);
        SQLiteDatabase db = database.get();
        Cursor cursor = db.rawQuery(sql, null);
        cursor = checkCursor(cursor);
        if(cursor != null)
        {
            try
            {
                // Only the data column is selected, and its JSON is parsed with FormData.fromJson.
                // No matching row gives null.
                String json = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                return FormData.fromJson(json);
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    public String getFormHeaderIdsAsCsv()
    {
        // A null where lists the ids of every entry, in both transfer sets.
        return getLongColumnAsCsv(TABLE_NAME, KEY_FORM_ID, null);
    }

    /**
     * Get a list of all {@link SavedFormDataItem} belonging to a {@link com.sollaren.customappbuilder.models.Module}.
     * @param companyModuleId {@link com.sollaren.customappbuilder.models.Module#getCompanyModuleId()}
     * @return list of {@link SavedFormDataItem} matching {@link SavedFormDataItem#getCompanyModuleId()}.
     */
    public List<SavedFormDataItem> getList(long companyModuleId, boolean transfer)
    {
        List<SavedFormDataItem> list = new ArrayList<>();
        String columns = getColumnNames(tableDef, KEY_DATA);
        // Oldest save first, by the timestamp save sets from System.currentTimeMillis.
        String sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=%d order by %s asc",
                columns, TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_TRANSFER, (transfer ? 1 : 0), KEY_TIMESTAMP);
        SQLiteDatabase db = database.get();
        Cursor cursor = db.rawQuery(sql, null);
        cursor = checkCursor(cursor);
        if(cursor != null)
        {
            try
            {
                // do-while because a non-null cursor is already on its first row. The list stays
                // empty otherwise.
                do
                {
                    list.add(createSavedFormDataItem(cursor));
                }
                while(cursor.moveToNext());
            }
            finally
            {
                cursor.close();
            }
        }
        return list;
    }

    public String getModuleVersion(long formId)
    {
        String sql = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_VERSION, TABLE_NAME, KEY_FORM_ID, formId);
        SQLiteDatabase db = database.get();
        android.database.Cursor cursor = checkCursor(db.rawQuery(sql, null));
        if(cursor != null)
        {
            try
            {
                // Index 0 is version, the only selected column.
                return cursor.getString(0);
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public void open()
    {
        // The table is opened first so the index has a table to attach to. "if not exists" lets
        // open run on every construction without failing.
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
        String sql = String.format(Locale.US, "create index if not exists company_module_id_transfer on %s(%s,%s)",
                TABLE_NAME, KEY_COMPANY_MODULE_ID, KEY_TRANSFER);
        SQLiteDatabase db = database.get();
        db.execSQL(sql);
    }

    /**
     * Add a new {@link SavedFormDataItem} to the database.
     * @param name Name of the saved form
     * @param formData Contains the form data to save
     */
    public void save(String name, FormData formData, boolean isTransfer)
    {
        ContentValues cv = new ContentValues();
        // The form header id from the data becomes the primary key. Saving the same form again
        // therefore replaces its row and restamps it, and the new isTransfer value can move it to
        // the other set.
        long formId = formData.getFormHeaderId();
        long companyModuleId = formData.getCompanyModuleId();
        String moduleVersion = formData.getModuleVersion();
        cv.put(KEY_FORM_ID, formId);
        cv.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        cv.put(KEY_NAME, name);
        cv.put(KEY_VERSION, moduleVersion);
        // Each save gets the current time, which sets its place in getList's order.
        cv.put(KEY_TIMESTAMP, System.currentTimeMillis());
        String json = formData.toJson(true);
        cv.put(KEY_DATA, json);
        cv.put(KEY_TRANSFER, isTransfer ? 1 : 0);
        SQLiteDatabase db = database.get();
        db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
