/*
 * Keeps transfer submissions for each form header in a SQLCipher-backed table: save flattens a
 * TransferSubmission into one row, and getList rebuilds rows in insertion order through
 * createTransferSubmission. User objects become id and name columns, the declined flag becomes 1
 * or 0, pages become a comma-joined string and field values become a Gson JSON array. The table is
 * opened during construction, so it is ready before any read or write. Rows can be removed for one
 * header id, or for every header id outside a given list.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.TransferSubmission
import com.google.gson.Gson
import net.sqlcipher.Cursor
import org.joda.time.DateTime
import java.util.Locale

class TransferSubmissionsTable(database: Database) : Table(database) {

    companion object {
        const val TABLE_NAME = "transfer_submissions"
        const val TABLE_VERSION = 1

        const val KEY_FORM_HEADER_ID = "form_header_id"
        const val KEY_FORM_STATUS_ID = "form_status_id"
        const val KEY_SUBMITTED_BY_USER_ID = "submitted_by_user_id"
        const val KEY_SUBMITTED_BY_USER_NAME = "submitted_by_user_name"
        const val KEY_SUBMITTED = "submitted"
        const val KEY_DECLINED = "declined"
        const val KEY_DECLINED_BY_USER_ID = "declined_by_user_id"
        const val KEY_DECLINED_BY_USER_NAME = "declined_by_user_name"
        const val KEY_DECLINED_NOTES = "declined_notes"
        const val KEY_PAGES = "pages"
        const val KEY_FIELDS_VALUES = "form_data"
    }

    /**
     * Column definitions, each tagged with TABLE_VERSION, which open hands to the base Table
     * together with the table name.
     */
    private val tableDef = arrayOf(
        TableRow(TABLE_VERSION, KEY_FORM_HEADER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_FORM_STATUS_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SUBMITTED_BY_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SUBMITTED_BY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SUBMITTED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED_BY_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED_BY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED_NOTES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_PAGES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_FIELDS_VALUES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE)
    )


    /**
     * Builds a submission from the cursor's current row, using fallbacks when a column yields
     * nothing: -1 for ids and status, an empty string for text, and epoch millis 0 for the
     * submitted time.
     */
    private fun createTransferSubmission(cursor: Cursor): TransferSubmission {
        val submission = TransferSubmission()
        submission.formStatusId = getLong(cursor, KEY_FORM_STATUS_ID, -1L)
        submission.submittedByUser.id = getInt(cursor, KEY_SUBMITTED_BY_USER_ID, -1)
        submission.submittedByUser.name = getString(cursor, KEY_SUBMITTED_BY_USER_NAME, "")
        submission.submitted = DateTime(getLong(cursor, KEY_SUBMITTED, 0L))
        // Only the stored value 1 reads as declined; 0 or any other number gives false.
        submission.declined = getInt(cursor, KEY_DECLINED, 0) == 1
        submission.declinedByUser.id = getInt(cursor, KEY_DECLINED_BY_USER_ID, -1)
        submission.declinedByUser.name = getString(cursor, KEY_DECLINED_BY_USER_NAME, "")
        submission.declineNotes = getString(cursor, KEY_DECLINED_NOTES, "")

        val pages: String? = getString(cursor, KEY_PAGES, "")
        // For example, "1,3,4" becomes [1, 3, 4]. An empty value leaves the submission's default
        // pages, and a non-numeric element throws NumberFormatException.
        if (!pages.isNullOrEmpty()) {
            submission.pages = pages.split(",").map { it.toInt() }.toMutableList()
        }

        // The JSON array written by save is decoded back into FormFieldData objects.
        val list = BaseModel.fromJson(getString(cursor, KEY_FIELDS_VALUES, ""), Array<FormFieldData>::class.java)
        submission.fieldValues = list.toMutableList()

        return submission
    }

    /**
     * The gson parameter lets the batch save reuse one instance for every row.
     */
    fun save(formHeaderId: Long, transferSubmission: TransferSubmission, gson: Gson = BaseModel.getGson()) {
        val contentValues = ContentValues()
        contentValues.put(KEY_FORM_HEADER_ID, formHeaderId)
        contentValues.put(KEY_FORM_STATUS_ID, transferSubmission.formStatusId)
        // A null user is stored as id -1 and name "", the same values createTransferSubmission
        // falls back to.
        contentValues.put(KEY_SUBMITTED_BY_USER_ID, transferSubmission.submittedByUser?.id ?: -1)
        contentValues.put(KEY_SUBMITTED_BY_USER_NAME, transferSubmission.submittedByUser?.name ?: "")
        contentValues.put(KEY_SUBMITTED, transferSubmission.submitted.millis)
        contentValues.put(KEY_DECLINED, if (transferSubmission.declined) 1 else 0)
        contentValues.put(KEY_DECLINED_BY_USER_ID, transferSubmission.declinedByUser?.id ?: -1)
        contentValues.put(KEY_DECLINED_BY_USER_NAME, transferSubmission.declinedByUser?.name ?: "")
        contentValues.put(KEY_DECLINED_NOTES, transferSubmission.declineNotes ?: "")
        contentValues.put(KEY_PAGES, transferSubmission.pages.joinToString(","))
        contentValues.put(KEY_FIELDS_VALUES, gson.toJson(transferSubmission.fieldValues))

        // With CONFLICT_IGNORE, a row that clashes with an existing key is skipped without an
        // exception, and the existing row is kept unchanged.
        database.get().insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Each submission is a separate insert, so conflicts are ignored row by row.
     */
    fun save(formHeaderId: Long, submissions: List<TransferSubmission>) {
        val gson = BaseModel.getGson()
        submissions.forEach {
            save(formHeaderId, it, gson)
        }
    }

    fun deleteByFormHeaderId(formHeaderId: Long) {
        // Formatting with Locale.US keeps the %d digits in ASCII, so SQLite can parse the number.
        val delete = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        database.get().execSQL(delete)
    }

    /**
     * formHeaderIds is placed verbatim inside the parentheses, so it is expected to be
     * comma-separated numbers such as "3,7". Rows for all other header ids are deleted.
     */
    fun deleteNotInCsv(formHeaderIds: String) {
        val delete = String.format(Locale.US, "delete from %s where %s not in (%s)", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderIds)
        database.get().execSQL(delete)
    }

    fun getList(formHeaderId: Long): List<TransferSubmission> {
        val results = mutableListOf<TransferSubmission>()
        // Ordering by rowid returns rows in the order they were inserted.
        val sql = String.format(Locale.US, "select * from %s where %s=%d order by %s", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId, "rowid")
        val cursor = checkCursor(database.get().rawQuery(sql, null))
        cursor?.let {
            try {
                // The do/while reads the current row before advancing, so it assumes a non-null
                // cursor already sits on a row.
                do {
                    results.add(createTransferSubmission(it))
                } while (it.moveToNext())
            } finally {
                // Closing in finally releases the cursor even if parsing a row throws.
                it.close()
            }
        }
        return results
    }

    init
    {
        // Runs open at construction so the table exists before save, getList or delete is called.
        open()
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }
}
