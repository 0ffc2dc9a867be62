/*
 * Stores custom list definitions as JSON text in the custom_lists table, keyed by a long id,
 * through the shared Database connection. The constructor registers the two-column schema through
 * open(). Ids can be recorded first through saveCustomListIds, which adds id-only rows without
 * touching existing ones. saveCustomList with a list then fills in or overwrites the definition,
 * and getCustomList parses it back. deleteUnusedCustomLists removes every row whose id is outside
 * a given set.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomList;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CustomListsTable extends Table
{
    public static final String KEY_ID = "id";
    public static final String KEY_CUSTOM_LIST_DEFINITION = "custom_list_definition";
    public static final String TABLE_NAME = "custom_lists";

    private static final int TABLE_VERSION = 1;

    ////////////////////
    // instance vars
    ////////////////////

    private TableRow[] tableDef =
            {
                     new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE)
                    ,new TableRow(1, KEY_CUSTOM_LIST_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE)
            };

    ////////////////////
    // constructors
    ////////////////////

    public CustomListsTable(Database database)
    {
        super(database);
        open();
    }

    ////////////////////
    // methods
    ////////////////////

    public void deleteUnusedCustomLists(Set<Long> ids)
    {
        String stmt;
        // Removes rows whose id is not in the given set, so only the listed ids survive.
        stmt =
                String.format(Locale.US, "delete from %s where %s not in (%s)",
                                            TABLE_NAME,
                                            KEY_ID,
                                            Table.idsToCsv(ids));

        database.get().execSQL(stmt);
    }

    public CustomList getCustomList(long id)
    {
        String stmt = String.format(Locale.US, "select %s from %s where %s=%d",
                                            KEY_CUSTOM_LIST_DEFINITION,
                                            TABLE_NAME,
                                            KEY_ID,
                                            id);

        Cursor cursor = checkCursor(database.get().rawQuery(stmt, null));
        try
        {
            if (cursor != null)
            {
                // A row without a definition reads as an empty string, so id-only rows from
                // saveCustomListIds make this method return null rather than fail parsing.
                String json = getString(cursor, KEY_CUSTOM_LIST_DEFINITION, "");
                if (!TextUtils.isEmpty(json))
                    return BaseModel.fromJson(json, CustomList.class);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // Reached when checkCursor yields null or the stored definition is empty.
        return null;
    }

    public Set<Long> getCustomListIds()
    {
        Set<Long> ids = new HashSet<>();

        String stmt = String.format(Locale.US, "select %s from %s",
                                            KEY_ID,
                                            TABLE_NAME);

        Cursor cursor = checkCursor(database.get().rawQuery(stmt, null));

        if (cursor != null)
        {
            try
            {
                // The do-while reads the current row before advancing, so it relies on checkCursor
                // returning a cursor already positioned on a row.
                do
                {
                    long id = getLong(cursor, KEY_ID, 0L);
                    ids.add(id);

                } while (cursor.moveToNext());
            }
            finally
            {
                cursor.close();
            }
        }

        return ids;
    }

    public void open()
    {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    public void saveCustomList(long id, CustomList customList)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);

        // Without a list only the id is written and the definition column stays null, which the
        // schema allows.
        if (customList != null)
            values.put(KEY_CUSTOM_LIST_DEFINITION, customList.toJson());

        // A null list uses CONFLICT_IGNORE, so an existing row keeps its definition; a list uses
        // CONFLICT_REPLACE, which overwrites the whole row. For example, if id 5 holds JSON,
        // saveCustomList(5, null) leaves it unchanged, while saveCustomList(5, list) replaces it.
        database.get().insertWithOnConflict(TABLE_NAME, null, values, customList == null ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveCustomListIds(Set<Long> ids)
    {
        for (Long id : ids)
            saveCustomList(id, null);
    }

}
