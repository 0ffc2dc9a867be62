/*
 * Keeps transfer forms in a SQLCipher table, keyed by form header id. The constructor opens the
 * table and builds a unique index on form_header_id, plus indexes on last_submitted and name. save
 * uses CONFLICT_REPLACE, so saving the same header id again overwrites that form's row. Deletion
 * has two paths. delete removes a row at once. updateDeleted only marks it, getList then hides
 * marked rows unless asked not to, and purgeMarkedDeleted later removes marked rows whose deleted
 * time is at or before a cutoff. createTransferData turns each cursor row back into a
 * TransferForm, mapping millis to DateTime and 0/1 integers to Booleans.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferListSortOptions
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.joda.time.DateTime
import java.util.Locale

class TransferFormsTable(database: Database) : Table(database) {

    companion object {

        const val KEY_FORM_HEADER_ID = "form_header_id"
        const val KEY_COMPANY_MODULE_ID = "company_module_id"
        const val KEY_VERSION = "version"
        const val KEY_CREATED = "created"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_SYNC_STATUS = "sync_status"
        const val KEY_DELETED = "deleted"
        const val KEY_DELETED_TIMESTAMP = "deleted_timestamp"
        const val KEY_LAST_USER_ID = "last_user_id"
        const val KEY_LAST_USER_NAME = "last_user_name"
        const val KEY_LAST_SUBMITTED = "last_submitted"
        const val KEY_LAST_FORM_STATUS_ID = "last_form_status_id"
        const val KEY_DECLINED = "declined"
        const val KEY_DRAFT_SAVED = "draft_saved"

        const val TABLE_NAME = "transfer_form"
        const val TABLE_VERSION = 1
    }

    /**
     * Every column is non-null. Flags are stored as 0/1 INT, times as epoch millis LONG and sync
     * status as the enum name.
     */
    private val tableDef: Array<TableRow> = arrayOf(
        TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(1, KEY_FORM_HEADER_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_CREATED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_SYNC_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_DELETED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_DELETED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_LAST_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_LAST_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_LAST_SUBMITTED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_LAST_FORM_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_DECLINED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_DRAFT_SAVED, TableRow.DbType.INT, TableRow.Nullable.FALSE)
    )

    init {
        this.open()
        // This unique index is what lets CONFLICT_REPLACE in save find the old row. SQLite deletes
        // that row and inserts a new one, so _id changes on each re-save.
        var sql = String.format(Locale.US, "create unique index if not exists form_header_id_index on %s(%s)", TABLE_NAME, KEY_FORM_HEADER_ID)
        database.get().execSQL(sql)
        sql = String.format(Locale.US, "create index if not exists last_submitted_index on %s(%s)", TABLE_NAME, KEY_LAST_SUBMITTED)
        database.get().execSQL(sql)
        sql = String.format(Locale.US, "create index if not exists name_index on %s(%s)", TABLE_NAME, KEY_NAME)
        database.get().execSQL(sql)
    }

    /**
     * Removes the row immediately, without the deleted flag and timestamp that updateDeleted sets.
     * A header id that is not present changes nothing.
     */
    fun delete(formHeaderId: Long) {
        val sql = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        database.get().execSQL(sql)
    }

    /**
     * Header ids are unique, so at most one row matches. Returns null when checkCursor yields no
     * cursor.
     */
    operator fun get(formHeaderId: Long): TransferForm? {
        val sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        val cursor = checkCursor(database.get().rawQuery(sql, null))
        if (cursor != null) {
            cursor.use { cur ->
                return createTransferData(cur)
            }
        }
        return null
    }

    val formHeaderIdsAsCsv: String
        get() = getLongColumnAsCsv(TABLE_NAME, KEY_FORM_HEADER_ID, null)!!

    fun getList(includeDeleted: Boolean, sortOptions:TransferListSortOptions): List<TransferForm> {
        val list: MutableList<TransferForm> = ArrayList()
        // Unless includeDeleted is true, rows flagged deleted=1 are left out.
        val whereClause: String = if (!includeDeleted) {
            String.format(Locale.US, " where %s=0", KEY_DELETED)
        } else{
            ""
        }
        val sortDir = if (sortOptions.sortOrder == SortOrder.Descending) "desc" else "asc"
        // sortKey is placed into the SQL as given, so it must be a column of this table. Example:
        // sortKey "name" with Descending builds "select * from transfer_form where deleted=0 order
        // by name desc".
        val sql = String.format(Locale.US, "select * from %s%s order by %s %s", TABLE_NAME, whereClause, sortOptions.sortKey, sortDir)
        val cursor = checkCursor(database.get().rawQuery(sql, null))
        if (cursor != null) {
            cursor.use { cur ->
                do {
                    val transferFormData = createTransferData(cur)
                    list.add(transferFormData)
                } while (cur.moveToNext())
            }
        }
        return list
    }

    // get the number of non-deleted listItems whose Sync Status is neither Read nor UpdatedSilent
    fun getUnreadCount(): Int{
        // count(*) always yields exactly one row. Example: three non-deleted rows with statuses
        // New, Read and UpdatedSilent give 1.
        val sql = String.format(Locale.US, "select count(*) from %s where %s not in ('%s','%s') and %s=0", TABLE_NAME, KEY_SYNC_STATUS, SyncStatusType.Read.name, SyncStatusType.UpdatedSilent.name, KEY_DELETED)
        val cursor = checkCursor(database.get().rawQuery(sql, null))
        if(cursor != null){
            cursor.use { cur ->
                return cur.getInt(0)
            }
        }
        return 0
    }

    public override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    fun purgeMarkedDeleted(forgetSpan: Long) {
        // Only rows both flagged deleted and stamped at or before the cutoff go. Rows that were
        // never marked stay no matter how old they are.
        val sql = String.format(Locale.US, "delete from %s where %s=1 and %s <= %d", TABLE_NAME, KEY_DELETED, KEY_DELETED_TIMESTAMP, forgetSpan)
        database.get().execSQL(sql)
    }

    /**
     * Missing columns fall back to defaults: -1 ids, empty text, epoch-zero dates and New status.
     * valueOf throws IllegalArgumentException if the stored status text matches no SyncStatusType
     * name.
     */
    private fun createTransferData(cursor: Cursor): TransferForm {

        val transferFormData = TransferForm()
        transferFormData.formHeaderId = getLong(cursor, KEY_FORM_HEADER_ID, -1)

        transferFormData.companyModuleId = getLong(cursor, KEY_COMPANY_MODULE_ID, -1)
        transferFormData.version = getString(cursor, KEY_VERSION, "")
        transferFormData.created = DateTime(getLong(cursor, KEY_CREATED, 0))
        transferFormData.name = getString(cursor, KEY_NAME, "")
        transferFormData.description = getString(cursor, KEY_DESCRIPTION, "")
        val cvtSyncStatus = getString(cursor, KEY_SYNC_STATUS, SyncStatusType.New.name)
        transferFormData.syncStatus = SyncStatusType.valueOf(cvtSyncStatus)
        // Only a stored value of exactly 1 reads as true; any other number is false.
        transferFormData.deleted =  getInt(cursor, KEY_DELETED, 0) == 1
        transferFormData.deletedTimestamp = DateTime(getLong(cursor, KEY_DELETED_TIMESTAMP, 0))
        transferFormData.lastUserId = getInt(cursor, KEY_LAST_USER_ID, -1)
        transferFormData.lastUserName = getString(cursor, KEY_LAST_USER_NAME, "")
        transferFormData.lastSubmitted = DateTime(getLong(cursor, KEY_LAST_SUBMITTED, 0))
        transferFormData.lastFormStatusId = getLong(cursor, KEY_LAST_FORM_STATUS_ID, 0)
        transferFormData.declined = getInt(cursor, KEY_DECLINED, 0) == 1
        transferFormData.draftSaved = getInt(cursor, KEY_DRAFT_SAVED, 0) == 1

        return transferFormData
    }

    /**
     * Set or clear the draft saved flag for the given form header id
     */
    fun updateDraftSaved(formHeaderId: Long, setFlag: Boolean) {
        // Update only. If no row has this header id, nothing is written and no row is created.
        val contentValues = ContentValues()
        contentValues.put(KEY_DRAFT_SAVED, if (setFlag) 1 else 0)
        val where = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, contentValues, where, null)
    }

    fun updateDeleted(formHeaderId: Long, isDeleted: Boolean, timeStamp: Long) {
        val contentValues = ContentValues()
        // The flag and its timestamp are written together, because purgeMarkedDeleted filters on
        // both.
        contentValues.put(KEY_DELETED, isDeleted)
        contentValues.put(KEY_DELETED_TIMESTAMP, timeStamp)
        val where = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, contentValues, where, null)
    }

    fun updateSyncStatus(formHeaderId: Long, syncStatusType: SyncStatusType) {
        val contentValues = ContentValues()
        // Stored by enum name, which matches valueOf in createTransferData and the literal names
        // in getUnreadCount.
        contentValues.put(KEY_SYNC_STATUS, syncStatusType.name)
        val where = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, contentValues, where, null)
    }

    fun save(transferForm: TransferForm) {
        val values = ContentValues()
        values.put(KEY_FORM_HEADER_ID, transferForm.formHeaderId)
        values.put(KEY_COMPANY_MODULE_ID, transferForm.companyModuleId)
        values.put(KEY_VERSION, transferForm.version)
        // DateTime fields are stored as epoch millis and rebuilt with DateTime(millis) when read.
        values.put(KEY_CREATED, transferForm.created.millis)
        values.put(KEY_NAME, transferForm.name)
        values.put(KEY_DESCRIPTION, transferForm.description)
        values.put(KEY_SYNC_STATUS, transferForm.syncStatus.name)
        values.put(KEY_DELETED, if (transferForm.deleted) 1 else 0)
        values.put(KEY_DELETED_TIMESTAMP, transferForm.deletedTimestamp.millis)
        values.put(KEY_LAST_USER_ID, transferForm.lastUserId)
        values.put(KEY_LAST_USER_NAME, transferForm.lastUserName)
        values.put(KEY_LAST_SUBMITTED, transferForm.lastSubmitted.millis)
        values.put(KEY_LAST_FORM_STATUS_ID, transferForm.lastFormStatusId)
        values.put(KEY_DECLINED, if (transferForm.declined) 1 else 0)
        values.put(KEY_DRAFT_SAVED, if (transferForm.draftSaved) 1 else 0)
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    /**
     * Each form is saved by its own insert. Every one replaces any existing row with the same
     * header id.
     */
    fun save(transferForms: List<TransferForm>){
        transferForms.forEach{
            save(it)
        }
    }
}
