/*
 * Stores crew members in one encrypted SQLCipher table and reads them back as CrewMember objects.
 * Write methods build ContentValues or SQL strings and run them through database.get(). Read
 * methods run a query, pass the cursor through checkCursor, and turn each row into a CrewMember
 * with createCrewMember. The bulk add methods look up the stored crew leader first and never
 * insert a row with that leader's id. Updates delete the row and then insert it again.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.text.TextUtils
import com.sollaren.customappbuilder.models.CrewMember
import com.sollaren.customappbuilder.models.CrewPermissions
import java.util.Locale
import net.sqlcipher.Cursor

class CrewMemberTable(database: Database) : Table(database){

    /**
     * Column layout passed to Table.open; every column is declared at version 1.
     */
    private val tableDef: Array<TableRow>

    init {
        tableDef = arrayOf(
            TableRow(1, KEY_USER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(
                1, KEY_CREW_LEADER,
                TableRow.DbType.INT, TableRow.Nullable.FALSE, 0
            ),
            TableRow(1, KEY_PERMISSION_ADD, TableRow.DbType.INT, TableRow.Nullable.TRUE, null),
            TableRow(1, KEY_PERMISSION_REMOVE, TableRow.DbType.INT, TableRow.Nullable.TRUE, null)
        )
        // Must run after tableDef is assigned, because open() passes tableDef to super.open.
        open()
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    fun deleteAll() {
        val deleteAll = String.format(Locale.US, "delete from %s", TABLE_NAME)
        database.get().execSQL(deleteAll)
    }

    fun add(crewMember: CrewMember) {
        val values = ContentValues()
        values.put(KEY_USER_ID, crewMember.id)
        values.put(KEY_NAME, crewMember.name)
        values.put(KEY_CREW_LEADER, crewMember.isCrewLeader)
        // When permissions is null, both permission columns are left out of the insert and keep
        // their nullable default.
        if (crewMember.permissions != null) {
            values.put(KEY_PERMISSION_ADD, crewMember.permissions?.addMembers)
            values.put(KEY_PERMISSION_REMOVE, crewMember.permissions?.removeMembers)
        }
        // The row id returned by insert is not checked here.
        database.get().insert(TABLE_NAME, null, values)
    }

    fun add(crewMembers: List<CrewMember>) {
        if (crewMembers.isEmpty()) return
        // The leader is read once before the loop, so each incoming member is compared against the
        // leader stored before this call.
        val crewLeader = getCrewLeader()
        var leaderId: Long? = null
        if (crewLeader != null) leaderId = crewLeader.id
        for (crewMember in crewMembers) {
            val memberId = crewMember.id
            // With no stored leader every member is inserted; otherwise a member with the leader's
            // id is skipped.
            if (leaderId == null || leaderId != memberId) add(crewMember)
        }
    }

    /**
     * Replaces the stored row with exactly the given fields, so a member whose permissions is null
     * comes back with no stored permissions.
     */
    fun update(crewMember: CrewMember) {
        delete(crewMember)
        add(crewMember)
    }

    fun update(crewMembers: HashMap<Long, CrewMember>) {
        if (crewMembers.isEmpty()) return
        // The map keys are not used; each value's own id decides which row is replaced.
        for (crewMember in crewMembers.values) update(crewMember)
    }

    fun add(crewMembers: HashMap<Long, CrewMember>) {
        if (crewMembers.isEmpty()) return
        val crewLeader = getCrewLeader()
        var leaderId: Long? = null
        if (crewLeader != null) leaderId = crewLeader.id
        for (crewMember in crewMembers.values) {
            val memberId = crewMember.id
            if (leaderId == null || leaderId != memberId) add(crewMember)
        }
    }

    fun getCrewMember(crewUserId: Long): CrewMember? {
        val getQuery = String.format(
            Locale.US,
            "select * from %s where %s=%d",
            TABLE_NAME,
            KEY_USER_ID,
            crewUserId
        )
        // createCrewMember reads the cursor's current row without moving it first, as the do/while
        // in getCrewMembers also does, so a non-null result from checkCursor is treated as already
        // positioned on a row.
        val cursor = checkCursor(
            database.get().rawQuery(
                getQuery,
                null
            )
        )
        return cursor?.use {
            createCrewMember(
                it
            )
        }
    }

    fun delete(crewMember: CrewMember) {
        val deleteQuery = String.format(
            Locale.US,
            "delete from %s where %s in (%s)",
            TABLE_NAME,
            KEY_USER_ID,
            crewMember.id
        )
        database.get().execSQL(deleteQuery)
    }

    fun delete(crewUserId: Long) {
        val deleteQuery = String.format(
            Locale.US,
            "delete from %s where %s in (%s)",
            TABLE_NAME,
            KEY_USER_ID,
            crewUserId.toString()
        )
        database.get().execSQL(deleteQuery)
    }

    fun getCrewMembers(
        nameFilter: String = "",
        sortOrder: SortOrder = SortOrder.Ascending
    ): HashMap<Long, CrewMember> {
        val crewMemberHashMap: HashMap<Long, CrewMember> = HashMap()
        // The filter text is bound as a query argument rather than spliced into the SQL
        val where =
            if (!TextUtils.isEmpty(nameFilter)) String.format(
                Locale.US,
                " where %s like ?",
                KEY_NAME
            )
            else ""
        // The filter becomes a substring match: "ann" is bound as "%ann%".
        val whereArgs: Array<String>? =
            if (!TextUtils.isEmpty(nameFilter)) arrayOf("%$nameFilter%") else null
        val order = String.format(
            Locale.US, "order by %s %s",
            KEY_NAME,
            if (sortOrder == SortOrder.Descending) "desc" else "asc"
        )
        // The where part starts with its own space. For "ann" and Ascending this gives "select *
        // from crew_members where name like ? order by name asc". With an empty filter it gives
        // "select * from crew_members order by name asc".
        val getQuery = String.format(
            Locale.US,
            "select * from %s%s %s",
            TABLE_NAME,
            where,
            order
        )
        val cursor = checkCursor(
            database.get().rawQuery(
                getQuery,
                whereArgs
            )
        )
        if (cursor != null) {
            cursor.use {
                // The first row is read before moveToNext, so each row, including the first, goes
                // into the map once, keyed by id. A later row with the same id would overwrite an
                // earlier one.
                do {
                    val crewMember = createCrewMember(it)
                    crewMemberHashMap[crewMember.id] = crewMember
                } while (it.moveToNext())
            }
        }
        return crewMemberHashMap
    }

    fun getCrewLeader(): CrewMember? {
        val getQuery = String.format(
            Locale.US,
            "select * from %s where %s=1", TABLE_NAME,
            KEY_CREW_LEADER
        )
        // If several rows are flagged as leader, only the row the cursor is on is returned.
        val cursor = checkCursor(database.get().rawQuery(getQuery, null))
        return if (cursor != null) {
            cursor.use { createCrewMember(it) }
        } else {
            null
        }
    }

    private fun createCrewMember(cursor: Cursor): CrewMember {
        val crewMember = CrewMember()
        crewMember.id = cursor.getLong(cursor.getColumnIndex(KEY_USER_ID))
        crewMember.name = cursor.getString(cursor.getColumnIndex(KEY_NAME))
        crewMember.isCrewLeader = cursor.getInt(cursor.getColumnIndex(KEY_CREW_LEADER)) == 1
        // Permissions are rebuilt only for leaders. A NULL permission column reads as 0, so it
        // becomes false.
        if (crewMember.isCrewLeader) {
            val permissions = CrewPermissions()
            permissions.addMembers =
                cursor.getInt(cursor.getColumnIndex(KEY_PERMISSION_ADD)) == 1
            permissions.removeMembers =
                cursor.getInt(cursor.getColumnIndex(KEY_PERMISSION_REMOVE)) == 1
            crewMember.permissions = permissions
        }
        return crewMember
    }

    companion object {
        const val TABLE_NAME = "crew_members"
        /**
         * Passed to Table.open together with tableDef.
         */
        const val TABLE_VERSION = 1
        const val KEY_USER_ID = "user_id"
        const val KEY_NAME = "name"
        const val KEY_CREW_LEADER = "is_crew_leader"
        const val KEY_PERMISSION_ADD = "permission_add_member"
        const val KEY_PERMISSION_REMOVE = "permission_remove_member"
    }
}
