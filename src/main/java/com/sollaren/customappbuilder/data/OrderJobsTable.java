/*
 * Stores order jobs in a SQLCipher table, one row per job id, keeping the job serialized as JSON
 * beside separate columns for status, sync status, deletion flags, order date and optional form
 * data, so those can be filtered and changed without rewriting the JSON. Callers write a whole job
 * with saveOrderJob, then change single columns through the update methods. Reads go through
 * createOrderJob, which parses the JSON and then overlays the column values on it. The constructor
 * calls open, which hands the table name, version and definition to the base class before any
 * query. Besides deleteOrderJob's direct removal, rows can be flagged with updateDeleted and
 * removed later by purgeDeletedOrders.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

public class OrderJobsTable extends Table
{
    public static final String TABLE_NAME = "order_jobs";
    public static final String KEY_JOB_ID = "job_id";
    public static final String KEY_JOB = "job";
    public static final String KEY_STATUS_INDEX = "status_index";
    public static final String KEY_STATUS_LABEL = "status_label";
    public static final String KEY_STATUS_IS_FINAL = "status_is_final";
    public static final String KEY_LAST_STATUS_UPDATE = "last_status_update";
    public static final String KEY_MODIFIED_DATE = "modified_date";
    public static final String KEY_ORDER_DATE = "order_date";
    public static final String KEY_SYNC_STATUS = "sync_status";
    public static final String KEY_FORM_DATA = "form_data";
    public static final String KEY_HAS_FORM_DATA = "has_form_data";
    public static final String KEY_FORM_DATA_STATUS_INDEX = "form_data_status_index";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_DELETED_TIMESTAMP = "deleted_timestamp";

    /**
     * Each underscore-prefixed name appears in tableDef only with TableRow.Delete.TRUE, at version
     * 2 or 3.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String _KEY_STATUS_TIMESTAMP = "status_timestamp";
    @SuppressWarnings("WeakerAccess")
    public static final String _KEY_READ = "read";
    @SuppressWarnings("WeakerAccess")
    public static final String _KEY_DELETE = "delete_job";

    /**
     * Equals the highest version number used in tableDef, 6, the one that brings in
     * form_data_status_index.
     */
    private static final int TABLE_VERSION = 6;

    /**
     * Each entry carries a version number from 1 to 6. The three Delete.TRUE entries have no type
     * and name the underscore columns. Every non-null column brought in after version 1 carries a
     * fifth argument of 0.
     */
    private TableRow[] tableDef =
    {
        new TableRow(1, KEY_JOB_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_JOB, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),  // serialized job object
        new TableRow(1, KEY_STATUS_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_STATUS_LABEL, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),

        new TableRow(2, KEY_LAST_STATUS_UPDATE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),  // serialized OrderJobStatusUpdate
        new TableRow(2, KEY_MODIFIED_DATE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),  // DateTime
        new TableRow(2, _KEY_STATUS_TIMESTAMP, TableRow.Delete.TRUE),
        new TableRow(2, _KEY_DELETE, TableRow.Delete.TRUE),

        new TableRow(3, KEY_SYNC_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(3, KEY_DELETED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(3, _KEY_READ, TableRow.Delete.TRUE),

        new TableRow(4, KEY_STATUS_IS_FINAL, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(4, KEY_ORDER_DATE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
        new TableRow(4, KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(4, KEY_HAS_FORM_DATA, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),

        new TableRow(5, KEY_DELETED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),

        new TableRow(6, KEY_FORM_DATA_STATUS_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
    };

    public OrderJobsTable(Database database)
    {
        super(database);
        open();
    }

    /**
     * Status, label, final flag, modified date, sync status, deleted flag and form-data fields are
     * overwritten from their columns after parsing, because the update methods change those
     * columns without touching the job JSON. An empty last_status_update leaves whatever the JSON
     * produced. order_date and deleted_timestamp are not read back.
     */
    private OrderJob createOrderJob(Cursor cursor)
    {
        String json = getString(cursor, KEY_JOB, "");
        OrderJob job = new OrderJob();
        job = BaseModel.fromJson(json, OrderJob.class);
        job.setStatus(getInt(cursor, KEY_STATUS_INDEX, -1));
        job.setStatusLabel(getString(cursor, KEY_STATUS_LABEL, ""));
        // Boolean columns hold 1 for true. Any other value, including the 0 these columns carry in
        // tableDef, reads as false.
        job.setStatusIsFinal(getInt(cursor, KEY_STATUS_IS_FINAL, 0) == 1);
        json = getString(cursor, KEY_LAST_STATUS_UPDATE, "");
        if(!TextUtils.isEmpty(json))
        {
            job.setLastStatusUpdate(BaseModel.fromJson(json, OrderJobStatusUpdate.class));
        }
        job.setModifiedDate(new DateTime(getLong(cursor, KEY_MODIFIED_DATE, 0)));
        json = getString(cursor, KEY_SYNC_STATUS, "");
        // valueOf throws IllegalArgumentException for text that is not a SyncStatusType constant
        // name. saveOrderJob and updateSyncStatus store only name() values. A null or empty column
        // yields Read.
        job.setSyncStatus(!TextUtils.isEmpty(json) ? SyncStatusType.valueOf(json) : SyncStatusType.Read);
        job.setDeleted((getInt(cursor, KEY_DELETED, 0) == 1));

        // form data column is absent when the query excluded it
        int colIndex = cursor.getColumnIndex(KEY_FORM_DATA);
        // On -1, setFormData is skipped and the job keeps whatever its JSON produced.
        // has_form_data below is still read, so callers can tell that data exists without loading
        // it.
        if(colIndex != -1)
        {
            json = cursor.getString(colIndex);
            FormData data = BaseModel.fromJson(json, FormData.class);
            job.setFormData(data);
        }

        job.setHasFormData((getInt(cursor, KEY_HAS_FORM_DATA, 0) == 1));
        job.setFormDataStatusIndex(getInt(cursor, KEY_FORM_DATA_STATUS_INDEX, 0));
        return job;
    }

    /**
     * Resets all three form-data columns together. has_form_data=0 drops the job from
     * getOrderJobIdsAsCsv, while the job JSON and status columns stay as they are.
     */
    public void clearFormData(long jobId)
    {
        String sql = String.format(Locale.US, "update %s set %s=null,%s=0,%s=0 where %s=%d",
                TABLE_NAME, KEY_FORM_DATA, KEY_HAS_FORM_DATA, KEY_FORM_DATA_STATUS_INDEX, KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        db.execSQL(sql);
    }

    /**
     * Removes the row at once, unlike updateDeleted, which only flags it for purgeDeletedOrders.
     */
    public void deleteOrderJob(long jobId)
    {
        SQLiteDatabase db = database.get();
        db.execSQL(String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_JOB_ID, jobId));
    }

    public OrderJob getOrderJob(long jobId)
    {
        String sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        Cursor cursor = db.rawQuery(sql, null);
        // Null from checkCursor gives a null result. Otherwise the current row is read without
        // moving the cursor, so this relies on checkCursor returning a cursor already on a row.
        // The finally block closes it even if parsing throws.
        cursor = checkCursor(cursor);
        if(cursor != null)
        {
            try
            {
                return createOrderJob(cursor);
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Get a csv string of {@link OrderJob} ids that have form data associated with them.
     * @return string containing all ids of jobs that have form data associated with them.
     */
    public String getOrderJobIdsAsCsv()
    {
        // The where text is passed with its own where keyword to getLongColumnAsCsv.
        String where = String.format(Locale.US, "where %s=1", KEY_HAS_FORM_DATA);
        return getLongColumnAsCsv(TABLE_NAME, KEY_JOB_ID, where);
    }

    /**
     * Get a list of {@link OrderJob} records ordered by order date.
     * @param includeFormData If true, all fields are fetched, else all fields except form data are fetched.
     * @return list of {@link OrderJob}
     */
    public List<OrderJob> getOrderJobs(List<Long> jobIds, boolean includeDeleted, boolean includeFormData, SortOrder sort)
    {
        List<OrderJob> jobs = new ArrayList<>();
        String sql;
        String columns = includeFormData
                ? getColumnNames(tableDef)
                : getColumnNames(tableDef, KEY_FORM_DATA);

        // A non-null jobIds list wins and returns matching rows whether deleted or not, so
        // includeDeleted is ignored. A null list with includeDeleted false keeps rows with
        // deleted=0, and otherwise every row is returned.
        String where;
        if(jobIds != null)
        {
            where = String.format(Locale.US, " where %s in (%s)", KEY_JOB_ID, Table.idsToCsv(jobIds));
        }
        else if(!includeDeleted)
        {
            where = String.format(Locale.US, " where %s=0", KEY_DELETED);
        }
        else
        {
            where = "";
        }

        // Example: null jobIds, includeDeleted false and Descending give "select <columns> from
        // order_jobs where deleted=0 order by order_date desc". Any other sort value gives asc.
        sql = String.format(Locale.US, "select %s from %s%s order by %s %s",
                columns, TABLE_NAME, where, KEY_ORDER_DATE, sort == SortOrder.Descending ? "desc" : "asc");
        SQLiteDatabase db = database.get();
        Cursor cursor = db.rawQuery(sql, null);
        cursor = checkCursor(cursor);
        if(cursor != null)
        {
            try
            {
                // do-while because a non-null cursor is already on its first row. The list stays
                // empty when checkCursor returns null.
                do
                {
                    jobs.add(createOrderJob(cursor));
                }
                while(cursor.moveToNext());
            }
            finally
            {
                cursor.close();
            }
        }
        return jobs;
    }

    public int getUnreadCount()
    {
        // Counts non-deleted rows whose sync status is neither Read nor UpdatedSilent. A null
        // sync_status makes "not in" evaluate to null in SQL, so such rows are not counted, which
        // agrees with createOrderJob reading null as Read.
        String sql = String.format(Locale.US, "select count(*) from %s where %s not in ('%s','%s') and %s=0",
                TABLE_NAME, KEY_SYNC_STATUS, SyncStatusType.Read.name(), SyncStatusType.UpdatedSilent.name(),
                KEY_DELETED);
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

    @Override
    public void open()
    {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Purges deleted orders older than a specific timestamp.
     * @param beforeTimestamp timestamp in milliseconds
     */
    public void purgeDeletedOrders(long beforeTimestamp)
    {
        // Example with a cutoff of 1000: deleted rows stamped 1000 or 0 are removed, one stamped
        // 1001 stays, and rows with deleted=0 are never touched. The 0 case covers deleted rows
        // whose stamp was never set.
        String sql = String.format(Locale.US, "delete from %s where %s=1 and (%s <= %d or %s = 0)",
                TABLE_NAME, KEY_DELETED, KEY_DELETED_TIMESTAMP, beforeTimestamp, KEY_DELETED_TIMESTAMP);
        SQLiteDatabase db = database.get();
        db.execSQL(sql);
    }

    /**
     * CONFLICT_REPLACE deletes any existing row and inserts a fresh one. Columns not put here
     * therefore fall back to null or 0. A job without form data or a last status update clears the
     * stored ones, and deleted and deleted_timestamp always reset to 0.
     */
    public void saveOrderJob(long jobId, OrderJob job)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_JOB_ID, jobId);
        cv.put(KEY_JOB, job.toJson());
        cv.put(KEY_STATUS_INDEX, job.getStatus());
        cv.put(KEY_STATUS_LABEL, job.getStatusLabel());
        cv.put(KEY_STATUS_IS_FINAL, job.statusIsFinal());
        cv.put(KEY_MODIFIED_DATE, job.getModifiedDate().getMillis());
        // getModifiedDate and getOrderDate must be non-null, since getMillis is called on both.
        // order_date is what getOrderJobs sorts by.
        cv.put(KEY_ORDER_DATE, job.getOrderDate().getMillis());
        cv.put(KEY_SYNC_STATUS, job.getSyncStatus().name());
        cv.put(KEY_DELETED, 0);
        cv.put(KEY_DELETED_TIMESTAMP, 0);
        if(job.getFormData() != null)
        {
            cv.put(KEY_FORM_DATA, job.getFormData().toJson(false));
            cv.put(KEY_HAS_FORM_DATA, 1);
            cv.put(KEY_FORM_DATA_STATUS_INDEX, job.getFormDataStatusIndex());
        }
        if(job.getLastStatusUpdate() != null)
        {
            cv.put(KEY_LAST_STATUS_UPDATE, job.getLastStatusUpdate().toJson());
        }
        SQLiteDatabase db = database.get();
        // Keyed on job_id, so saving an existing id replaces its row instead of adding a second
        // one.
        db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateDeleted(long jobId, boolean deleted)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_DELETED, deleted);
        // The stamp is written whether the flag is set or cleared. purgeDeletedOrders looks at it
        // only while deleted is 1.
        cv.put(KEY_DELETED_TIMESTAMP, System.currentTimeMillis());
        String where = String.format(Locale.US, "%s=%d", KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the form data associated with an {@link OrderJob}.
     * @param jobId {@link OrderJob} id
     * @param formDataCheckSum The status index of the form data being saved.
     * @param formData {@link FormData}
     */
    public void updateFormData(long jobId, int formDataCheckSum, FormData formData)
    {
        ContentValues cv = new ContentValues();

        String json = formData.toJson(true);

        // Unlike saveOrderJob, this changes only the three form columns, leaving the job JSON,
        // status and deletion flags intact. formDataCheckSum lands in the same column saveOrderJob
        // fills from getFormDataStatusIndex. A job id with no row changes nothing.
        cv.put(KEY_FORM_DATA, json);
        cv.put(KEY_HAS_FORM_DATA, 1);
        cv.put(KEY_FORM_DATA_STATUS_INDEX, formDataCheckSum);

        String where = String.format(Locale.US, "%s=%d", KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    public void updateLastStatusUpdate(long jobId, OrderJobStatusUpdate status)
    {
        ContentValues cv = new ContentValues();
        // status must be non-null. Only last_status_update changes; the status columns stay as
        // they are, unlike in updateStatus.
        cv.put(KEY_LAST_STATUS_UPDATE, status.toJson());
        String where = String.format(Locale.US, "%s = %d", KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the current status of an {@link OrderJob}.
     * @param jobId {@link OrderJob} id
     * @param status {@link OrderStatus}
     * @param update {@link OrderJobStatusUpdate}
     */
    public void updateStatus(long jobId, OrderStatus status, OrderJobStatusUpdate update)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_STATUS_INDEX, status.getIndex());
        cv.put(KEY_STATUS_LABEL, status.getLabel());
        cv.put(KEY_STATUS_IS_FINAL, status.isFinalStatus());
        // A null update keeps the stored last_status_update rather than clearing it.
        if (update != null)
        {
            cv.put(KEY_LAST_STATUS_UPDATE, update.toJson());
        }
        String where = String.format(Locale.US, "%s = %d", KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the sync status of an {@link OrderJob}.
     * See {@link SyncStatusType}.
     * @param jobId {@link OrderJob} id
     * @param syncStatus {@link SyncStatusType}
     */
    public void updateSyncStatus(long jobId, SyncStatusType syncStatus)
    {
        ContentValues cv = new ContentValues();
        // Stored as the enum constant name, the form that createOrderJob passes to
        // SyncStatusType.valueOf and that getUnreadCount compares against.
        cv.put(KEY_SYNC_STATUS, syncStatus.name());
        String where = String.format(Locale.US, "%s=%d", KEY_JOB_ID, jobId);
        SQLiteDatabase db = database.get();
        db.update(TABLE_NAME, cv, where, null);
    }
}
