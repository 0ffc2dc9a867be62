/*
 * Keeps one header row per entity, page and field, giving each a row id and a running items count.
 * Callers look ids up by entity, page and field or by entity lists, and adjust the count one step
 * at a time. Snapshots copy an entity's rows with snapshot=1 and keep each source row's id in
 * snapshot_row_id. Restoring deletes the live rows and turns the copies back into live rows under
 * those same ids, so values keyed by header id still match. All SQL is built with String.format
 * under Locale.US, so numbers always print with ASCII digits.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.sollaren.customappbuilder.models.SectionFormItemsCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SectionFormHeadersTable extends Table {
    public static final String TABLE_NAME = "section_form_headers";
    private static final int TABLE_VERSION = 1;

    /**
     * Step directions for updateItemsCount; any value other than INCREMENT is treated as a
     * decrement.
     */
    public static final int INCREMENT = 0;
    public static final int DECREMENT = 1;

    public static final String KEY_ENTITY_ID = "entity_id";
    public static final String KEY_SNAPSHOT = "snapshot";
    public static final String KEY_PAGE_INDEX = "page_index";
    public static final String KEY_FIELD_INDEX = "field_index";
    public static final String KEY_ITEMS_COUNT = "items_count";
    public static final String KEY_SNAPSHOT_ROW_ID = "snapshot_row_id";

    /**
     * Snapshot is part of the key, so a snapshot copy can sit beside the live row that has the
     * same entity, page and field.
     */
    private TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_ENTITY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_SNAPSHOT, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE, 0),
            new TableRow(1, KEY_PAGE_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_FIELD_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_ITEMS_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(1, KEY_SNAPSHOT_ROW_ID, TableRow.DbType.INT, TableRow.Nullable.TRUE)
    };

///////////////////////////////////////////////////////////////////////////
// public
///////////////////////////////////////////////////////////////////////////

    public SectionFormHeadersTable(Database database) {
        super(database);

        // open the table
        open();
    }

    /**
     * Flag 4 means a row whose key is already there is left as it is: its items count is not reset
     * and no second row is added.
     */
    public long saveHeader(long entityId, int pageIndex, int fieldIndex) {
        ContentValues values = new ContentValues();
        values.put(KEY_ENTITY_ID, entityId);
        values.put(KEY_PAGE_INDEX, pageIndex);
        values.put(KEY_FIELD_INDEX, fieldIndex);
        // 4: ignore on conflict
        return database.get().insertWithOnConflict(TABLE_NAME, null, values, 4);
    }

    /**
     * For snapshot rows this returns snapshot_row_id, the id the live row had when it was copied,
     * not the copy's own row id.
     */
    public String getHeaderIdsAsCsv(long entityId, boolean getSnapshots) {
        String where = String.format(Locale.US, "where %s=%d and %s=%d", KEY_ENTITY_ID, entityId, KEY_SNAPSHOT, getSnapshots ? 1 : 0);
        return getLongColumnAsCsv(TABLE_NAME, getSnapshots ? KEY_SNAPSHOT_ROW_ID : KEY_ROW_ID, where);
    }

    /**
     * Filters only live rows; notInCsv flips the test, so live headers of every entity not in the
     * list are returned.
     */
    public String getHeaderIdsAsCsv(String entityIdsCsv, boolean notInCsv) {
        String where = String.format(Locale.US, "where %s%s in (%s) and %s=0", KEY_ENTITY_ID, notInCsv ? " not" : "", entityIdsCsv, KEY_SNAPSHOT);
        return getLongColumnAsCsv(TABLE_NAME, KEY_ROW_ID, where);
    }

    /**
     * Returns -1 when no live header matches.
     */
    public long getHeaderId(long entityId, int pageIndex, int fieldIndex) {
        long headerId = -1;
        String sql = String.format(Locale.US, "select %s from %s %s", KEY_ROW_ID, TABLE_NAME, getWhere(entityId, pageIndex, fieldIndex));
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                headerId = cursor.getLong(0);
            } finally {
                cursor.close();
            }
        }
        return headerId;
    }

    public void deleteHeader(long id) {
        String sql = String.format(Locale.US, "delete from %s %s", TABLE_NAME, getWhere(id));
        database.get().execSQL(sql);
    }

    public void deleteHeaderByCsv(String csv) {
        String sql = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, KEY_ROW_ID, csv);
        database.get().execSQL(sql);
    }

    /**
     * Matches by row id alone, whatever the snapshot flag; returns 0 when no row is found.
     */
    public int getItemsCount(long id) {
        int itemsCount = 0;
        String sql = String.format(Locale.US, "select %s from %s %s", KEY_ITEMS_COUNT, TABLE_NAME, getWhere(id));
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                itemsCount = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        return itemsCount;
    }

    /**
     * Reading starts before moveToNext, so checkCursor must return a cursor already on its first
     * row, or null. In that null case the list comes back empty.
     */
    public List<SectionFormItemsCount> getItemsCounts(long entityId) {
        String sql = String.format(Locale.US, "select %s,%s,%s from %s where %s=%d and %s=0",
                KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT, TABLE_NAME,
                KEY_ENTITY_ID, entityId, KEY_SNAPSHOT);
        List<SectionFormItemsCount> counts = new ArrayList<>();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                do {
                    SectionFormItemsCount formItemsCount = new SectionFormItemsCount();
                    formItemsCount.setPageIndex(cursor.getInt(0));
                    formItemsCount.setFieldIndex(cursor.getInt(1));
                    formItemsCount.setItemsCount(cursor.getInt(2));
                    counts.add(formItemsCount);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return counts;
    }

    /**
     * For INCREMENT the statement reads "set items_count=items_count+1 where ..."; no lower bound
     * is applied when stepping down.
     */
    public void updateItemsCount(long id, int increment) {
        String sql = String.format(Locale.US, "update %s set %s=%s%s1 %s",
                TABLE_NAME, KEY_ITEMS_COUNT, KEY_ITEMS_COUNT, increment == INCREMENT ? "+" : "-", getWhere(id));
        database.get().execSQL(sql);
    }

    public void createSnapshot(long entityId) {
        // No column list is given, so the selected values must line up with the table's columns in
        // declared order. The literal 1 marks each copy as a snapshot, and the source row id fills
        // snapshot_row_id.
        String sql = String.format(Locale.US, "insert into %s select %s,1,%s,%s,%s,%s from %s where %s=%d", TABLE_NAME,
                KEY_ENTITY_ID, KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT, KEY_ROW_ID,
                TABLE_NAME, KEY_ENTITY_ID, entityId);
        database.get().execSQL(sql);
    }

    public void deleteSnapshot(long entityId) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=1",
                TABLE_NAME, KEY_ENTITY_ID, entityId, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    /**
     * The live rows must be deleted first: flipping the copies to snapshot=0 while they still
     * exist would clash with the live rows' keys. Copying snapshot_row_id into the row id brings
     * back the ids that existed when the snapshot was taken.
     */
    public void restoreSnapshot(long entityId) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=0",
                TABLE_NAME, KEY_ENTITY_ID, entityId, KEY_SNAPSHOT);
        database.get().execSQL(sql);
        sql = String.format(Locale.US, "update %s set %s=0,%s=%s where %s=%d",
                TABLE_NAME, KEY_SNAPSHOT, KEY_ROW_ID, KEY_SNAPSHOT_ROW_ID, KEY_ENTITY_ID, entityId);
        database.get().execSQL(sql);
    }

    @Override
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

///////////////////////////////////////////////////////////////////////////
// private
///////////////////////////////////////////////////////////////////////////

    private String getWhere(long headerId) {
        // Selects by row id only, so a snapshot copy whose row id is passed is matched as well.
        return String.format(Locale.US, "where %s=%d", KEY_ROW_ID, headerId);
    }

    /**
     * Limited to live rows, so lookups by entity, page and field never return a snapshot copy.
     */
    private String getWhere(long entityId, int pageIndex, int fieldIndex) {
        return String.format(Locale.US, "where %s=%d and %s=0 and %s=%d and %s=%d",
                KEY_ENTITY_ID, entityId,
                KEY_SNAPSHOT,
                KEY_PAGE_INDEX, pageIndex,
                KEY_FIELD_INDEX, fieldIndex);
    }
}
