/*
 * Persists timekeeping events in one SQLite table through the shared Database handle and turns
 * rows back into TimekeepingEvent objects. The constructor opens the table, which also ensures an
 * index on the user id column. Writes go through addEvent or through update and delete statements
 * built with String.format. List reads build a SELECT, pass it to getEvents, and map each row with
 * createTimekeepingEvent. List queries can leave out the form data and form preview text, so the
 * row mapper reads those two columns only when present and takes the has-flags from their own
 * columns.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.provider.BaseColumns
import android.text.TextUtils
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.Position
import com.sollaren.customappbuilder.models.TimekeepingEvent
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import net.sqlcipher.Cursor
import org.joda.time.DateTime

/**
 * Table to keep crew timekeeping events on the device
 */
class CrewTimekeepingTable(database: Database) : Table(database) {
	companion object {
		const val TABLE_NAME = "crew_timekeeping"
		const val TABLE_VERSION = 1
		const val KEY_USER_ID = "user_id"
		const val KEY_COMPANY_MODULE_ID = "company_module_id"
		const val KEY_MODULE_VERSION = "module_version"
		const val KEY_STATUS_ID = "status_id"
		const val KEY_SESSION_ID = "session_id"
		const val KEY_ROOT = "root"
		const val KEY_PAID = "paid"
		const val KEY_START = "start"
		const val KEY_TIMESTAMP = "timestamp"
		const val KEY_DURATION = "duration"
		const val KEY_LOCATION = "location"
		const val KEY_FORM_DATA = "form_data"
		const val KEY_HAS_FORM_DATA = "has_form_data"
		const val KEY_FORM_PREVIEW = "form_preview"
		const val KEY_HAS_FORM_PREVIEW = "has_form_preview"
		const val KEY_SUBMITTED_STATUS_ID = "submitted_status_id"
		const val KEY_TRANSPORT_ENTITY_ID = "transport_entity_id"
		const val KEY_SESSION_CLOSED = "session_closed"
	}

	/**
	 * Column definitions used both to create the table in open and to build select lists through
	 * getColumnNames, so a column added here is selected by every list query unless it is
	 * excluded.
	 */
	private val tableDef = arrayOf(
		TableRow(TABLE_VERSION, BaseColumns._ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_USER_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
		TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_MODULE_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_STATUS_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_SESSION_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_ROOT, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_PAID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_START, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
		TableRow(TABLE_VERSION, KEY_DURATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
		TableRow(TABLE_VERSION, KEY_LOCATION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		TableRow(TABLE_VERSION, KEY_SESSION_CLOSED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0), //will set to 1 when session is closed
		TableRow(TABLE_VERSION, KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		TableRow(TABLE_VERSION, KEY_HAS_FORM_DATA, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
		TableRow(TABLE_VERSION, KEY_FORM_PREVIEW, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		TableRow(TABLE_VERSION, KEY_HAS_FORM_PREVIEW, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0), //indicates whether this event has an associated preview
		TableRow(TABLE_VERSION, KEY_SUBMITTED_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
		TableRow(TABLE_VERSION, KEY_TRANSPORT_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0)
	)

	/**
	 * Properties and init blocks run in source order, so tableDef is already built when open is
	 * called here; every method can assume the table and index exist.
	 */
	init {
		open()
	}

	/**
	 * Maps the cursor's current row, which the caller has already positioned. Core columns are
	 * read with a bare getColumnIndex, so the query must select them all; only form data and form
	 * preview may be left out, because those two are checked for a -1 index first.
	 */
	private fun createTimekeepingEvent(cursor: Cursor): TimekeepingEvent {
		val timekeepingEvent = TimekeepingEvent().apply {
			id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
			crewUserId = cursor.getLong(cursor.getColumnIndex(KEY_USER_ID))
			companyModuleId = cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID))
			moduleVersion = cursor.getString(cursor.getColumnIndex(KEY_MODULE_VERSION))
			statusId = cursor.getInt(cursor.getColumnIndex(KEY_STATUS_ID))
			sessionId = cursor.getLong(cursor.getColumnIndex(KEY_SESSION_ID))
			isRoot = cursor.getInt(cursor.getColumnIndex(KEY_ROOT)) == 1
			isPaid = cursor.getInt(cursor.getColumnIndex(KEY_PAID)) == 1
			isStart = cursor.getInt(cursor.getColumnIndex(KEY_START)) == 1
			timestamp = DateTime(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP)))
			duration = cursor.getLong(cursor.getColumnIndex(KEY_DURATION))
			location = BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(KEY_LOCATION)), Position::class.java)
		}

		cursor.getColumnIndex(KEY_FORM_DATA).apply {
			if (this != -1) {
				timekeepingEvent.formData = BaseModel.fromJson(cursor.getString(this), FormData::class.java)
			}
		}

		// The flag is read from its own column, so it is set even when the form data text was not
		// selected.
		timekeepingEvent.setHasFormData(getInt(cursor, KEY_HAS_FORM_DATA, 0) == 1)

		cursor.getColumnIndex(KEY_FORM_PREVIEW).apply {
			if (this != -1) {
				timekeepingEvent.formPreview = cursor.getString(this)
			}
		}

		timekeepingEvent.hasFormPreview = getInt(cursor, KEY_HAS_FORM_PREVIEW, 0) == 1
		timekeepingEvent.submittedStatusId = getLong(cursor, KEY_SUBMITTED_STATUS_ID, 0)
		// A submitted status id of 0, the column default, marks the event as legacy.
		if (timekeepingEvent.submittedStatusId == 0L) {
			timekeepingEvent.setLegacyEvent()
		}
		timekeepingEvent.transportEntityId = getLong(cursor, KEY_TRANSPORT_ENTITY_ID, 0)
		timekeepingEvent.isSessionClosed = getInt(cursor, KEY_SESSION_CLOSED, 0) == 1

		return timekeepingEvent
	}

	/**
	 * Inserts one event and returns the new row id from insert. Duration and session_closed are
	 * not written here, so a new row starts with a null duration and session_closed 0 until
	 * updateDuration sets them.
	 */
	fun addEvent(event: TimekeepingEvent): Long {
		return ContentValues().apply {
			put(KEY_USER_ID, event.crewUserId)
			put(KEY_COMPANY_MODULE_ID, event.companyModuleId)
			put(KEY_MODULE_VERSION, event.moduleVersion)
			put(KEY_STATUS_ID, event.statusId)
			put(KEY_SESSION_ID, event.sessionId)
			put(KEY_ROOT, event.isRoot)
			put(KEY_PAID, event.isPaid)
			put(KEY_START, event.isStart)
			put(KEY_TIMESTAMP, event.timestamp.millis)
			put(KEY_LOCATION, event.location?.toJson())

			// The has-flags are written as 1 only when content is stored; otherwise they keep the
			// column default of 0. An empty preview string counts as no preview.
			event.formData?.apply {
				put(KEY_FORM_DATA, this.toJson(false))
				put(KEY_HAS_FORM_DATA, 1)
			}

			if(!TextUtils.isEmpty(event.formPreview)) {
				put(KEY_FORM_PREVIEW, event.formPreview)
				put(KEY_HAS_FORM_PREVIEW, 1)
			}

			put(KEY_SUBMITTED_STATUS_ID, event.submittedStatusId)
			put(KEY_TRANSPORT_ENTITY_ID, event.transportEntityId)
		}.run {
			database.get().insert(TABLE_NAME, null, this)
		}
	}

	// Adds multiple timekeeping events to the Crew Timekeeping DB table
	fun addEvents(mapOfTimekeepingEvents: HashMap<Long, TimekeepingEvent>) {
		// Map keys are not used; each value is inserted by its own addEvent call and the returned
		// ids are discarded.
		for (event in mapOfTimekeepingEvents.entries) {
			addEvent(event.value)
		}
	}

	/**
	 * True when at least one row still has user id -1. COUNT(*) yields a single row, so the loop
	 * body runs once, and the elvis returns false when checkCursor gives null.
	 */
	fun crewLeaderNeedsUpdate(): Boolean {
		val sql = String.format(
			Locale.US,
			"select COUNT(*) from %s where %s=%d",
			TABLE_NAME, KEY_USER_ID, -1
		)

		return database.get().rawQuery(sql, null).checkCursor()?.use {
			var result = false

			do {
				result = it.getInt(0) >= 1
			} while (it.moveToNext())

			return@use result
		}?: false
	}

	fun deleteAllExceptCrewLeaderRecords(crewLeaderId: Long) {
		// Rows with user id -1 are also deleted unless crewLeaderId is -1.
		val sql = String.format(Locale.US, "delete from %s where %s <> %d", TABLE_NAME, KEY_USER_ID, crewLeaderId)
		database.get().execSQL(sql)
	}

	fun getActiveModuleVersions(): List<String> {
		val activeModuleVersions = ArrayList<String>()

		// Distinct module versions among rows whose session is not yet closed, as set by
		// updateDuration.
		val sql = String.format(
			Locale.US,
			"select distinct %s from %s where %s=%d",
			KEY_MODULE_VERSION, TABLE_NAME, KEY_SESSION_CLOSED, 0
		)

		database.get().rawQuery(sql, null).checkCursor()?.use { cursor ->
			do {
				activeModuleVersions.add(cursor.getString(cursor.getColumnIndex(KEY_MODULE_VERSION)))
			} while (cursor.moveToNext())
		}

		return activeModuleVersions
	}

	/**
	 * _ID is the primary key, so at most one row matches and only that row is mapped.
	 */
	fun getEventById(id: Long): TimekeepingEvent? {
		val sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, BaseColumns._ID, id)

		database.get().rawQuery(sql, null).checkCursor()?.use { cursor ->
			return createTimekeepingEvent(cursor)
		}

		return null
	}

	/**
	 * Runs caller-supplied SQL whose select list must include every column createTimekeepingEvent
	 * reads without checking. The do-while reads before advancing, so it needs checkCursor to hand
	 * back a cursor already on its first row.
	 */
	fun getEvents(sql: String): ArrayList<TimekeepingEvent> {
		val timekeepingEvents = arrayListOf<TimekeepingEvent>()

		database.get().rawQuery(sql, null).checkCursor()?.use { cursor ->
			do {
				timekeepingEvents.add(createTimekeepingEvent(cursor))
			} while (cursor.moveToNext())
		}

		return timekeepingEvents
	}

	// Gets all events for the given session associated with the specified crew user
	fun getEventsBySessionId(
		userId: Long,
		sessionId: Long,
		includeFormData: Boolean,
		includeFormPreview: Boolean
	): ArrayList<TimekeepingEvent> {
		// Leaving a text column out of the select list avoids loading it; the matching has-flag is
		// still selected.
		val columnsToExclude = arrayListOf<String>().apply {
			if (!includeFormData) {
				this.add(KEY_FORM_DATA)
			}

			if (!includeFormPreview) {
				this.add(KEY_FORM_PREVIEW)
			}
		}

		// Ordering by _ID ascending returns events in insertion order.
		val sql = String.format(
			Locale.US,
			"select %s from %s where %s=%d AND %s=%d order by %s asc",
			getColumnNames(tableDef, columnsToExclude.toTypedArray()),
			TABLE_NAME,
			KEY_SESSION_ID,
			sessionId,
			KEY_USER_ID,
			userId,
			BaseColumns._ID
		)

		return getEvents(sql)
	}

	// Gets list of EVERY timekeeping event ever associated with the given user
	fun getEventsByUserId(
		userId: Long,
		includeFormData: Boolean = false,
		includeFormPreview: Boolean = false
	): ArrayList<TimekeepingEvent> {
		// With the default arguments both form columns are excluded.
		val columnsToExclude = arrayListOf<String>().apply {
			if (!includeFormData) {
				this.add(KEY_FORM_DATA)
			}

			if (!includeFormPreview) {
				this.add(KEY_FORM_PREVIEW)
			}
		}

		val sql = String.format(
			Locale.US,
			"select %s from %s where %s=%d order by %s asc",
			getColumnNames(tableDef, columnsToExclude.toTypedArray()),
			TABLE_NAME,
			KEY_USER_ID,
			userId,
			BaseColumns._ID
		)

		return getEvents(sql)
	}

	// Returns the session id of the user's latest event, or -1 if there is none
	fun getLastSessionId(userId: Long): Long {
		// Descending _ID with limit 1 picks the most recently inserted row for the user.
		val sql = String.format(
			Locale.US,
			"select %s from %s where %s=%d order by %s desc limit 1",
			KEY_SESSION_ID,
			TABLE_NAME,
			KEY_USER_ID,
			userId,
			BaseColumns._ID
		)
		database.get().rawQuery(sql, null).checkCursor()?.use {
			return it.getLong(0)
		}

		return -1
	}

	// Returns root start events, newest first, without form data or form preview
	fun getSubmissionHistory(): ArrayList<TimekeepingEvent> {
		val columnsToExclude = arrayListOf<String>().apply {
			this.add(KEY_FORM_DATA)
			this.add(KEY_FORM_PREVIEW)
		}

		val sql = String.format(
			Locale.US,
			"select %s from %s where %s=%d and %s=%d order by %s desc",
			getColumnNames(tableDef, columnsToExclude.toTypedArray()),
			TABLE_NAME,
			KEY_ROOT,
			1,
			KEY_START,
			1,
			BaseColumns._ID
		)

		return getEvents(sql)
	}

	/**
	 * After the base table is opened, an index named user_id is created if it is missing.
	 */
	override fun open() = super.open(TABLE_NAME, TABLE_VERSION, tableDef).run {
		val sqlIndex = String.format(Locale.US, "create index if not exists user_id on %s(%s)", TABLE_NAME, KEY_USER_ID)
		database.get().execSQL(sqlIndex)
	}

	// For each user with a non-zero id, deletes the events up to and including the first root, non-start event
	// recorded at or before the given time
	fun purgeSubmissionHistory(timestamp: Long) {
		// A user id of 0 is the column default and is skipped, so those rows are never purged.
		val sql = String.format(Locale.US, "select distinct %s from %s", KEY_USER_ID, TABLE_NAME)
		val userIdList = ArrayList<Long>()

		database.get().rawQuery(sql, null).checkCursor()?.use {
			do {
				val userId = it.getLong(0)
				if (userId != 0L) {
					userIdList.add(userId)
				}
			} while (it.moveToNext())
		}

		for (userId in userIdList) {
			// Example: user 5 has rows 10 to 15, and rows 12 and 14 are root, non-start and
			// stamped at or before the given time; the subquery takes the lowest id, 12, so rows
			// 10, 11 and 12 are deleted. With no match the subquery is NULL, the comparison is
			// never true, and nothing is deleted.
			val sql =
				String.format(
					Locale.US,
					"delete from %s where %s=%d and %s<=(select %s from %s where %s=%d and %s=%d and %s=%d and %s<=%d order by %s limit 1)",
					TABLE_NAME, KEY_USER_ID, userId, BaseColumns._ID, BaseColumns._ID, TABLE_NAME, KEY_USER_ID, userId, KEY_ROOT, 1, KEY_START, 0, KEY_TIMESTAMP, timestamp, BaseColumns._ID
				)
			database.get().execSQL(sql)
		}
	}

	/**
	 * Rewrites every row with user id -1 to the given id, after which crewLeaderNeedsUpdate
	 * returns false.
	 */
	fun updateCrewLeaderTimekeeping(userId: Long) {
		val sql = String.format(
			Locale.US,
			"update %s set %s=%d where %s=%d",
			TABLE_NAME, KEY_USER_ID, userId, KEY_USER_ID, -1
		)
		database.get().execSQL(sql)
	}

	/**
	 * Setting session_closed to 1 removes the row's module version from getActiveModuleVersions
	 * unless another open row has it.
	 */
	fun updateDuration(eventId: Long, duration: Long, sessionClosed: Boolean) {
		val sql = String.format(
			Locale.US,
			"update %s set %s=%d,%s=%d where %s=%d",
			TABLE_NAME,
			KEY_DURATION,
			duration,
			KEY_SESSION_CLOSED,
			if (sessionClosed) 1 else 0,
			BaseColumns._ID,
			eventId
		)
		database.get().execSQL(sql)
	}

	/**
	 * Only the submitted status and transport entity ids are written; if no row has the event's
	 * id, nothing changes.
	 */
	fun updateIds(timekeepingEvent: TimekeepingEvent) {
		ContentValues().apply {
			put(KEY_SUBMITTED_STATUS_ID, timekeepingEvent.submittedStatusId)
			put(KEY_TRANSPORT_ENTITY_ID, timekeepingEvent.transportEntityId)
		}.apply {
			val sql = String.format(Locale.US, "%s=%d", BaseColumns._ID, timekeepingEvent.id)
			database.get().update(TABLE_NAME, this, sql, null)
		}
	}
}
