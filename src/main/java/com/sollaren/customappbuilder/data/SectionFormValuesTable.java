/*
 * Stores the values of section form fields, one row per header, form instance, field index and
 * field instance. Each value is kept as text with a type code, so numbers, plain text, labels and
 * JSON for complex field data can be read back into FormFieldData objects. Reads group rows into
 * one FormData per instance; list reads fill gaps so the list index follows the 1-based instance
 * number. Live rows carry snapshot=0 and snapshot copies snapshot=1. Snapshots are made, dropped
 * or restored by header ids that the header table hands out. Aggregates such as sum, max, min, avg
 * and count run over one field's visible live values.
 */
package com.sollaren.customappbuilder.data;

import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionFormValuesTable extends Table {
    public static final String TABLE_NAME = "section_form_values";
    private static final int TABLE_VERSION = 3;

    /**
     * Type codes kept in value_type; createValue reads type 2 and unknown codes as raw text and
     * strips the prefix only from type 5.
     */
    public static final int VALUE_TYPE_INTEGER = 0;
    public static final int VALUE_TYPE_DOUBLE = 1;
    public static final int VALUE_TYPE_TEXT = 2;
    public static final int VALUE_TYPE_FORM_FIELD_DATA = 3;
    public static final int VALUE_TYPE_LABEL = 4;
    public static final int VALUE_TYPE_TEXT2 = 5;

    /**
     * Mapped to SQL function names by getAggregateTypeName.
     */
    public static final int AGGREGATE_TYPE_SUM = 0;
    public static final int AGGREGATE_TYPE_MAX = 1;
    public static final int AGGREGATE_TYPE_MIN = 2;
    public static final int AGGREGATE_TYPE_AVG = 3;
    public static final int AGGREGATE_TYPE_COUNT = 4;

    /**
     * Added in front of every String stored as VALUE_TYPE_TEXT2 and removed on read; for example
     * "abc" is stored as "xabc".
     */
    private static final String TEXT_VALUE_TYPE_PREFIX = "x";
    private static final Logger Log = LoggerFactory.getLogger(SectionFormValuesTable.class);

    public static final String KEY_HEADER_ID = "header_id";
    public static final String KEY_SNAPSHOT = "snapshot";
    public static final String KEY_INSTANCE = "instance";
    public static final String KEY_FIELD_INDEX = "field_index";
    public static final String KEY_FIELD_INSTANCE = "field_instance";
    public static final String KEY_VALUE_TYPE = "value_type";
    public static final String KEY_VALUE_DEPRICATED = "value";
    public static final String KEY_VALUE_TEXT = "value_text";
    public static final String KEY_HIDDEN = "hidden"; // true or false
    public static final String KEY_READ_ONLY = "read_only"; // true or false

    /**
     * Later versions add value_text and read_only; the deprecated numeric value column is still
     * declared so the constructor can copy it across.
     */
    private TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_HEADER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_SNAPSHOT, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE, 0),
            new TableRow(1, KEY_INSTANCE, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_FIELD_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_FIELD_INSTANCE, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_VALUE_TYPE, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_VALUE_DEPRICATED, TableRow.DbType.NUMERIC, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_HIDDEN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(2, KEY_VALUE_TEXT, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_READ_ONLY, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0)
    };

///////////////////////////////////////////////////////////////////////////
// public
///////////////////////////////////////////////////////////////////////////

    public SectionFormValuesTable(Database database) {
        super(database);

        // open the table
        open();

        // create index
        String sql = String.format(Locale.US, "create index if not exists %s on %s(%s,%s,%s)", "header_field_index", TABLE_NAME, KEY_HEADER_ID, KEY_SNAPSHOT, KEY_FIELD_INDEX);
        // The index columns match the leading terms of the where clauses used for instance, list
        // and aggregate reads.
        database.get().execSQL(sql);

        // update "value_text" from "value"
        sql = String.format(Locale.US, "update %s set %s=%s where %s is null and %s is not null", TABLE_NAME, KEY_VALUE_TEXT, KEY_VALUE_DEPRICATED, KEY_VALUE_TEXT, KEY_VALUE_DEPRICATED);
        // Runs on every construction but only touches rows whose value_text is still null, so rows
        // already moved to value_text are not changed again.
        database.get().execSQL(sql);
    }

    public void saveValues(long headerId, int instance, FormData formData) {
        if (formData != null) {
            // Snapshot is not bound, so rows land with that column's default. Replace overwrites
            // any row with the same header, instance, field index and field instance.
            String sql = String.format(Locale.US, "replace into %s (%s,%s,%s,%s,%s,%s,%s,%s) values (?,?,?,?,?,?,?,?)", TABLE_NAME,
                    KEY_HEADER_ID, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY);
            SQLiteStatement stmt = database.get().compileStatement(sql);
            try {
                for (FormFieldData value : formData.getFieldValues()) {
                    // Page-only and empty values are never written, so on read they come back
                    // missing rather than blank.
                    if (!value.isPageOnly() && !value.isEmpty()) {
                        stmt.bindLong(1, headerId);
                        stmt.bindLong(2, instance);
                        stmt.bindLong(3, value.getFieldIndex());
                        stmt.bindLong(4, value.getInstanceNum());
                        // Labels keep only their type; value_text stays null, and createValue
                        // skips the text check for them.
                        if (value.isLabel()) {
                            stmt.bindLong(5, VALUE_TYPE_LABEL);
                            stmt.bindNull(6);
                        } else {
                            if (value.getValue() != null) {
                                Object typedValue = value.getValue();
                                if (typedValue instanceof BigInteger) {
                                    stmt.bindLong(5, VALUE_TYPE_INTEGER);
                                    stmt.bindString(6, typedValue.toString());
                                } else if (typedValue instanceof BigDecimal) {
                                    stmt.bindLong(5, VALUE_TYPE_DOUBLE);
                                    stmt.bindString(6, typedValue.toString());
                                } else if (typedValue instanceof String) {
                                    // Uses the same "x" as TEXT_VALUE_TYPE_PREFIX, so readers
                                    // strip exactly one character.
                                    stmt.bindLong(5, VALUE_TYPE_TEXT2);
                                    stmt.bindString(6, "x" + value.getValue().toString());
                                } else {
                                    // assume complex
                                    stmt.bindLong(5, VALUE_TYPE_FORM_FIELD_DATA);
                                    // The path is saved before clean() and set back after toJson,
                                    // so the caller's object keeps its path; the JSON is built
                                    // from the cleaned object.
                                    String path = String.valueOf(value.getPath());
                                    value.clean();
                                    String json = value.toJson(true);
                                    value.setPath(path);
                                    stmt.bindString(6, json);
                                }
                            } else if (value.getValues() != null) {
                                stmt.bindLong(5, VALUE_TYPE_FORM_FIELD_DATA);
                                String path = String.valueOf(value.getPath());
                                value.clean();
                                String json = value.toJson(true);
                                value.setPath(path);
                                stmt.bindString(6, json);
                            } else {
                                // The row is skipped without clearBindings, which is harmless
                                // because positions 1 to 8 are all bound again for the next value.
                                Log.error("saveValues(): Value/Values are null: headerId: {} pageIndex: {} fieldIndex: {} instance: {}",
                                        headerId, value.getPageIndex(), value.getFieldIndex(), instance);
                                continue;
                            }
                        }
                        stmt.bindLong(7, (value.isHidden() ? 1 : 0));
                        stmt.bindLong(8, (value.isReadOnly() ? 1 : 0));
                        stmt.executeInsert();
                        stmt.clearBindings();
                    }
                }
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Returns an empty FormData when the instance has no live rows; rows that createValue turns
     * into null are dropped.
     */
    public FormData getValues(long headerId, int instance) {
        String sql = String.format(Locale.US, "select %s,%s,%s,%s,%s,%s from %s %s",
                KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY, TABLE_NAME, getInstanceWhere(headerId, instance));
        FormData formData = new FormData();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                do {
                    FormFieldData value = createValue(cursor, headerId, instance);
                    if (value != null) {
                        formData.getFieldValues().add(value);
                    }
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return formData;
    }

    // instance starts at 1
    public List<FormData> getValuesList(long headerId, String snapshotIdsCsv, int highestInstance) {
        // The csv filters on field_index; ordering by instance and then row id keeps each
        // instance's rows together and in insertion order.
        String sql = String.format(Locale.US, "select %s,%s,%s,%s,%s,%s,%s from %s where %s=%d and %s=0 and %s in (%s) order by %s,%s",
                KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY, KEY_INSTANCE,
                TABLE_NAME,
                KEY_HEADER_ID, headerId,
                KEY_SNAPSHOT,
                KEY_FIELD_INDEX, snapshotIdsCsv,
                KEY_INSTANCE, KEY_ROW_ID);
        List<FormData> allValues = new ArrayList<>();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                // seed "instance"
                int instance = cursor.getInt(6);
                FormData formData = new FormData();
                int expectedInstance = 1;   // no instance 0's
                do {
                    int newInstance = cursor.getInt(6);
                    // A change of instance closes the current FormData and moves the expected
                    // number up by one.
                    if (newInstance != instance) {
                        allValues.add(formData);
                        formData = new FormData();
                        ++expectedInstance;
                    }
                    // Fills skipped instances with empty FormData. Trace with rows in instances 1,
                    // 1 and 3: the third row closes instance 1 and expected becomes 2. The while
                    // loop then adds an empty entry for 2 and the row lands in a fresh FormData,
                    // which is added after the loop as instance 3. If the first row is instance 2,
                    // the initial empty FormData becomes instance 1.
                    if (newInstance != expectedInstance) {
                        while (expectedInstance < newInstance) {
                            allValues.add(formData);
                            formData = new FormData();
                            ++expectedInstance;
                        }
                        expectedInstance = newInstance;
                    }
                    FormFieldData value = createValue(cursor, headerId, newInstance);
                    instance = newInstance;
                    if (value != null) {
                        formData.getFieldValues().add(value);
                    }
                } while (cursor.moveToNext());
                allValues.add(formData);
            } finally {
                cursor.close();
            }
        }

        // add missing "FormData"s
        for (int i = allValues.size(); i < highestInstance; ++i) {
            // Pads the tail so the list has at least highestInstance entries; with three grouped
            // instances and highestInstance 5, two empty FormData are added.
            allValues.add(new FormData());
        }
        return allValues;
    }

    /**
     * Removes one live instance without renumbering the ones above it; resequenceInstanceValues
     * shifts them down.
     */
    public void deleteInstanceValues(long headerId, int instance) {
        String sql = String.format(Locale.US, "delete from %s %s", TABLE_NAME, getInstanceWhere(headerId, instance));
        database.get().execSQL(sql);
    }

    // values != snapshot values
    public void deleteHeaderValues(long headerId) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=0", TABLE_NAME, KEY_HEADER_ID, headerId, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    // values != snapshot values
    public void deleteHeaderValuesByCsv(String headerIdsCsv) {
        // The csv is put straight into the in clause, so it must be a comma-separated list of
        // numbers.
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s=0", TABLE_NAME, KEY_HEADER_ID, headerIdsCsv, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    public void createSnapshot(String idsCsv) {
        // Copies every row of the listed headers with snapshot=1; the deprecated value column is
        // not copied, so copies rely on value_text.
        String sql = String.format(Locale.US,
                "insert into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s) select %s,1,%s,%s,%s,%s,%s,%s,%s from %s where %s in (%s)",
                TABLE_NAME,   // insert into
                KEY_HEADER_ID, KEY_SNAPSHOT, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_HIDDEN, KEY_VALUE_TEXT, KEY_READ_ONLY,
                KEY_HEADER_ID, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_HIDDEN, KEY_VALUE_TEXT, KEY_READ_ONLY,
                TABLE_NAME,   // select from
                KEY_HEADER_ID, idsCsv);
        database.get().execSQL(sql);
    }

    public void deleteSnapshot(String headerIdsCsv) {
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s=1", TABLE_NAME, KEY_HEADER_ID, headerIdsCsv, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    public void restoreSnapshot(String headerIdsCsv) {
        // Live rows go first so the copies can become live without clashing on the primary key.
        // The header table restores its row ids to the snapshotted ids, which are the header_id
        // values these copies carry.
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s=0", TABLE_NAME, KEY_HEADER_ID, headerIdsCsv, KEY_SNAPSHOT);
        database.get().execSQL(sql);
        sql = String.format(Locale.US, "update %s set %s=0 where %s in (%s)", TABLE_NAME, KEY_SNAPSHOT, KEY_HEADER_ID, headerIdsCsv);
        database.get().execSQL(sql);
    }

    /**
     * With thresholdIndex 2, live instances 3 and 4 become 2 and 3. Any rows still in instance 2
     * would share keys with the shifted rows, so that instance has to be deleted first.
     */
    public void resequenceInstanceValues(long headerId, int thresholdIndex) {
        // decrement all value instances greater than the given one
        String sql = String.format(Locale.US, "update %s set %s=%s-1 where %s=%d and %s=0 and %s>%d",
                TABLE_NAME, KEY_INSTANCE, KEY_INSTANCE,
                KEY_HEADER_ID, headerId,
                KEY_SNAPSHOT,
                KEY_INSTANCE, thresholdIndex);
        database.get().execSQL(sql);
    }

    public Object getAggregateValue(long headerId, int fieldIndex, int aggregateType) {
        Object value = null;

        String aggregateName = getAggregateTypeName(aggregateType);

        // aggregate over value_text cast to numeric (max/min keep text values as text); avg(value_type) tells the type of the aggregated values
        String valueExpr = String.format(Locale.US, "cast(%s as numeric)", KEY_VALUE_TEXT);
        // Max and min keep text and text2 values as text, so they compare as strings and not as
        // cast numbers.
        if (aggregateType == AGGREGATE_TYPE_MAX || aggregateType == AGGREGATE_TYPE_MIN) {
            valueExpr = String.format(Locale.US, "case when %s in (%d,%d) then %s else cast(%s as numeric) end",
                    KEY_VALUE_TYPE, VALUE_TYPE_TEXT, VALUE_TYPE_TEXT2, KEY_VALUE_TEXT, KEY_VALUE_TEXT);
        }
        // Hidden rows and snapshots are left out. The second column averages value_type, which
        // equals the type when all rows share one type. When types are mixed, getInt drops the
        // fraction: types 0 and 1 average 0.5 and read as 0, which is numeric.
        String sql = String.format(Locale.US, "select %s(%s),avg(%s) from %s %s", aggregateName, valueExpr, KEY_VALUE_TYPE, TABLE_NAME, getAggFieldWhere(headerId, fieldIndex));
        android.database.Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                String valueText = cursor.getString(0);
                int valueType = cursor.getInt(1);
                // Count always takes the numeric branch, whatever the stored types.
                if (valueType != VALUE_TYPE_INTEGER && valueType != VALUE_TYPE_DOUBLE && aggregateType != AGGREGATE_TYPE_COUNT) {
                    // A text2 max or min comes back with its prefix, for example "xzeta", and is
                    // returned as "zeta".
                    if (valueType == VALUE_TYPE_TEXT2 && valueText.startsWith(TEXT_VALUE_TYPE_PREFIX)) {
                        value = valueText.substring(TEXT_VALUE_TYPE_PREFIX.length());
                    } else {
                        value = valueText;
                    }
                } else {
                    // numeric result
                    if (TextUtils.isEmpty(valueText)) {
                        // Covers an aggregate over no rows, where the result text is null or
                        // empty; the value is then BigInteger zero.
                        value = BigInteger.valueOf(0L);
                    } else if (valueText.contains(".")) {
                        // A decimal point picks BigDecimal: an avg of 1 and 2 gives "1.5", while a
                        // sum of 3 gives BigInteger 3.
                        value = new BigDecimal(valueText);
                    } else {
                        value = new BigInteger(valueText);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return value;
    }

    @Override
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

///////////////////////////////////////////////////////////////////////////
// private
///////////////////////////////////////////////////////////////////////////

    // instances here are 1 based
    private String getInstanceWhere(long headerId, int instance) {
        return String.format(Locale.US, "where %s=%d and %s=0 and %s=%d", KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_INSTANCE, instance);
    }

    private String getAggFieldWhere(long headerId, int fieldIndex) {
        return String.format(Locale.US, "where %s=%d and %s=0 and %s=%d and %s=0", KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_FIELD_INDEX, fieldIndex, KEY_HIDDEN);
    }

    /**
     * Any other code gives an empty name, so the query calls no aggregate function.
     */
    private String getAggregateTypeName(int aggregateType) {
        switch (aggregateType) {
            case AGGREGATE_TYPE_SUM:
                return "sum";
            case AGGREGATE_TYPE_MAX:
                return "max";
            case AGGREGATE_TYPE_MIN:
                return "min";
            case AGGREGATE_TYPE_AVG:
                return "avg";
            case AGGREGATE_TYPE_COUNT:
                return "count";
            default:
                return "";
        }
    }

    /**
     * Reads one row in getValues' column order: field index, field instance, type, text, hidden,
     * read only. Page index is always set to 1. Returns null when a non-label row has no text, and
     * callers drop it.
     */
    private FormFieldData createValue(Cursor cursor, long headerId, long instance) {
        FormFieldData value = null;

        int valueType = cursor.getInt(2);
        // Complex values are built from their JSON below, so only the other types get a fresh
        // object here.
        if (valueType != VALUE_TYPE_FORM_FIELD_DATA) {
            value = new FormFieldData();
            value.setPageIndex(1);
            value.setFieldIndex(cursor.getInt(0));
            value.setInstanceNum(cursor.getInt(1));
        }

        if (valueType != VALUE_TYPE_LABEL) {
            String valueText = cursor.getString(3);
            if (valueText != null) {
                switch (valueType) {
                    case VALUE_TYPE_INTEGER:
                        value.setValue(new BigInteger(valueText));
                        break;
                    case VALUE_TYPE_DOUBLE:
                        value.setValue(new BigDecimal(valueText));
                        break;
                    case VALUE_TYPE_FORM_FIELD_DATA:
                        // complex values are kept as json
                        value = BaseModel.fromJson(valueText, FormFieldData.class);
                        value.setPageIndex(1);
                        value.setFieldIndex(cursor.getInt(0));
                        value.setInstanceNum(cursor.getInt(1));
                        break;
                    // Strips the one-character prefix added by saveValues; type 2 text and unknown
                    // codes fall to the default and are kept as stored.
                    case VALUE_TYPE_TEXT2:
                        value.setValue(valueText.substring(TEXT_VALUE_TYPE_PREFIX.length()));
                        break;
                    default:
                        value.setValue(valueText);
                }
            } else {
                Log.error("getValues(): Value is null: headerId: {} pageIndex: {} fieldIndex: {} instance: {}", headerId, value.getPageIndex(), value.getFieldIndex(), instance);
                value = null;
            }
        } else {
            value.setLabel(true);
        }
        if (value != null) {
            // Only 1 counts as true; constructPath runs last, after every index field has been
            // set.
            value.setHidden(cursor.getInt(4) == 1 ? true : false);
            value.setReadOnly(cursor.getInt(5) == 1 ? true : false);
            value.constructPath();
        }
        return value;
    }
}
