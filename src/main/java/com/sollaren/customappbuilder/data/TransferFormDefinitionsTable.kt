/*
 * Stores form definitions, one row per company module id and version, in a SQLCipher table. The
 * constructor creates the table from tableDef through Table.open and then adds a unique index on
 * those two columns. Because of that index, save's CONFLICT_IGNORE keeps the first row stored for
 * a pair and drops later saves of the same pair. The read methods query through rawQuery and
 * checkCursor, and they rely on a non-null cursor already sitting on its first row. getForm and
 * getCustomListIds parse the stored JSON back into Form. purgeDefinitions removes old definitions
 * that no transfer form in the given list uses.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferFormDefinition
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.util.Locale

class TransferFormDefinitionsTable(database: Database) : Table(database) {

    companion object {
        const val KEY_COMPANY_MODULE_ID = "company_module_id"
        const val KEY_VERSION = "version"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_FORM_DEFINITION = "form_definition"
        const val KEY_FORM_ENGINE_VERSION = "form_engine_version"
        const val KEY_CREATED = "created"

        const val TABLE_NAME = "transfer_form_definitions"
        const val TABLE_VERSION = 1
    }

    /**
     * Column layout passed to Table.open. Description is the only nullable column. form_definition
     * holds the JSON that save gets from Form.toJson.
     */
    private val tableDef: Array<TableRow> = arrayOf(
        TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        TableRow(1, KEY_FORM_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_FORM_ENGINE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(1, KEY_CREATED, TableRow.DbType.LONG, TableRow.Nullable.FALSE)
    )

    init {
        // The table must exist before the index below can be created on it, so open runs first.
        this.open()
        // One row per company module and version. With CONFLICT_IGNORE in save, saving an existing
        // pair again leaves its stored JSON and created time unchanged.
        val sql = String.format(Locale.US, "create unique index if not exists companymodid_version_index on %s(%s,%s)", TABLE_NAME, KEY_COMPANY_MODULE_ID, KEY_VERSION)
        database.get().execSQL(sql)
    }

    /**
     * Check whether any definition needs an engine version greater than the max engine version the user supports.
     * If so, return false, otherwise true
     */
    fun checkEngineVersionSupported(maxSupportedEngineVersion: Int): Boolean {
        // Only the existence of a row matters. For example, with max 3 and stored engine versions
        // 2 and 4, the row with 4 comes back, the cursor is non-null and the result is false.
        val getEngineVersions = "select $KEY_FORM_ENGINE_VERSION from $TABLE_NAME where $KEY_FORM_ENGINE_VERSION>$maxSupportedEngineVersion"
        val cursor = checkCursor(database.get().rawQuery(getEngineVersions, null))
        return if (cursor != null) {
            cursor.close()
            false
        } else true
    }

    /**
     * Adds ids into the caller's set rather than returning a new one. Because it is a set, an id
     * used by several forms appears once.
     */
    fun getCustomListIdsFromForms(listIds: MutableSet<Long>){
        val sql = String.format(Locale.US, "select %s from %s", KEY_FORM_DEFINITION, TABLE_NAME)
        val cursor = checkCursor(database.get().rawQuery(sql, null))

        cursor?.use { cur ->
            do {
                val formJson = cur.getString(0)
                // Rows with null or empty JSON are skipped. A form that parses to null adds
                // nothing.
                if(!formJson.isNullOrEmpty()) {
                    val form = Form.fromJson(formJson, Form::class.java)
                    form?.getCustomListIds(tableName, listIds)
                }
            } while (cur.moveToNext())
        }

    }

    fun getForm(companyModuleId: Long, version: String): Form{
        // companyModuleId is formatted into the SQL as a number, while version is bound through
        // the ? placeholder.
        val sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=?", KEY_FORM_DEFINITION, TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_VERSION)
        val cursor = checkCursor(database.get().rawQuery(sql, arrayOf(version)))

        cursor?.use { cur ->
            val formJson = cur.getString(0)
            if(!formJson.isNullOrEmpty())
                return Form.fromJson(formJson, Form::class.java)
        }
        // Falls back to a new empty Form when no row matches or the stored JSON is empty.
        return com.sollaren.customappbuilder.models.Form()
    }

    /**
     * Fills only the four descriptive fields and leaves settings untouched. A missing value
     * becomes -1 for the id and "" for text.
     */
    private fun createTransferFormDefinition(cursor: Cursor): TransferFormDefinition {
        val transferFormDefinition = TransferFormDefinition()
        transferFormDefinition.companyModuleId = getLong(cursor, KEY_COMPANY_MODULE_ID, -1)
        transferFormDefinition.version = getString(cursor, KEY_VERSION, "")
        transferFormDefinition.name = getString(cursor, KEY_NAME, "")
        transferFormDefinition.description = getString(cursor, KEY_DESCRIPTION, "")
        return transferFormDefinition
    }

    val list: List<TransferFormDefinition>
        get() {
            val list: MutableList<TransferFormDefinition> = ArrayList()
            // The second argument names form_definition, which createTransferFormDefinition never
            // reads. Rows come back in rowid order.
            val sql = String.format(Locale.US, "select %s from %s order by %s", getColumnNames(tableDef, arrayOf(KEY_FORM_DEFINITION)), TABLE_NAME, "rowid")
            val cursor = checkCursor(database.get().rawQuery(sql, null))
            if (cursor != null) {
                cursor.use { cur ->
                    do {
                        val transferFormDefinition = createTransferFormDefinition(cur)
                        list.add(transferFormDefinition)
                    } while (cur.moveToNext())
                }
            }
            return list
        }

    public override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    /**
     * forgetSpan is compared directly with created, so it acts as a cutoff in epoch millis, not as
     * a length of time. Example: with a cutoff of 1000, a row created at 900 for module 5, version
     * "2" is kept if some transfer form has module 5 and version "2", and is deleted otherwise.
     */
    fun purgeDefinitions(forgetSpan: Long, transferForms: List<TransferForm>) {
        val idsToDelete: MutableList<Long> = ArrayList()
        val sql = String.format(Locale.US, "select %s,%s,%s from %s where %s <= %d", "_id", KEY_COMPANY_MODULE_ID, KEY_VERSION, TABLE_NAME, KEY_CREATED, forgetSpan)
        val cursor = checkCursor(database.get().rawQuery(sql, null))
        if (cursor != null) {
            cursor.use { cur ->
                do {
                    val id = getLong(cur, "_id", -1)
                    val companyModuleId = getLong(cur, KEY_COMPANY_MODULE_ID, -1)
                    val version = getString(cur, KEY_VERSION, "")
                    val form = transferForms.firstOrNull { transferForm ->
                        (transferForm.companyModuleId == companyModuleId && transferForm.version == version)
                    }
                    if (form == null) idsToDelete.add(id)
                } while (cur.moveToNext())
            }
        }
        // All matched ids go into a single IN list, so the delete is one statement.
        if (idsToDelete.isNotEmpty()) {
            val csv =  idsToDelete.joinToString(",")
            val deleteSql = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, "_id", csv)
            database.get().execSQL(deleteSql)
        }
    }

    fun save(transferFormDefinition: TransferFormDefinition) {
        val values = ContentValues()
        values.put(KEY_COMPANY_MODULE_ID, transferFormDefinition.companyModuleId)
        values.put(KEY_VERSION, transferFormDefinition.version)
        values.put(KEY_NAME, transferFormDefinition.name)
        values.put(KEY_DESCRIPTION, transferFormDefinition.description)
        values.put(KEY_FORM_DEFINITION, transferFormDefinition.settings.form.toJson())
        values.put(KEY_FORM_ENGINE_VERSION, transferFormDefinition.settings.form.engineVersion)
        // created is the insert time, which purgeDefinitions later compares with its cutoff.
        values.put(KEY_CREATED, System.currentTimeMillis())
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun save(transferFormDefinitionList: List<TransferFormDefinition>){
        transferFormDefinitionList.forEach{
            save(it)
        }
    }

}
