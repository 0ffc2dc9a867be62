/*
 * Keeps a rolling log of latitude and longitude points keyed by their millisecond timestamp. save
 * first drops entries older than 24 hours before the current time, then inserts the new points,
 * all in one transaction. Points whose timestamp is already stored are skipped, and getLocations
 * returns what remains oldest first.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import com.sollaren.customappbuilder.models.LocationHistoryItem
import java.util.Locale
import net.sqlcipher.database.SQLiteDatabase

class LocationHistoryTable(database: Database) : Table(database) {
	companion object {
		const val TABLE_NAME = "location_history"
		const val KEY_TIMESTAMP = "timestamp"
		const val KEY_LATITUDE = "latitude"
		const val KEY_LONGITUDE = "longitude"
		private const val TABLE_VERSION = 1
		/**
		 * 24 hours in milliseconds, 86,400,000, which fits in an Int; subtracting it from a Long
		 * in purgeLocations works in Long arithmetic.
		 */
		private const val MAX_LOCATION_AGE_MS = 24 * 60 * 60 * 1000
	}

	private val tableDef by lazy {
		arrayOf(
				TableRow(TABLE_VERSION, KEY_TIMESTAMP, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
				TableRow(TABLE_VERSION, KEY_LATITUDE, TableRow.DbType.REAL, TableRow.Nullable.FALSE),
				TableRow(TABLE_VERSION, KEY_LONGITUDE, TableRow.DbType.REAL, TableRow.Nullable.FALSE)
		)
	}

	init {
		open()
	}

	fun getLocations(): List<LocationHistoryItem> {
		val locations = mutableListOf<LocationHistoryItem>()

		val sql = String.format(
				Locale.US,
				"select %s,%s,%s from %s order by %s asc",
				KEY_TIMESTAMP, KEY_LATITUDE, KEY_LONGITUDE, TABLE_NAME, KEY_TIMESTAMP
		)

		database.get().rawQuery(sql, null).checkCursor()?.use {
			do {
				locations.add(
						LocationHistoryItem(
								it.getLong(0),
								it.getDouble(1),
								it.getDouble(2)
						)
				)
			} while(it.moveToNext())
		}

		return locations
	}

	/**
	 * Deletes rows strictly older than timeMs minus 24 hours; for timeMs 100,000,000 that removes
	 * timestamps below 13,600,000.
	 */
	fun purgeLocations(timeMs: Long) {
		val sql = "delete from $TABLE_NAME where $KEY_TIMESTAMP<${timeMs - MAX_LOCATION_AGE_MS}"
		database.get().execSQL(sql)
	}

	fun save(locationHistory: List<LocationHistoryItem>) {
		with(ContentValues()) {
			database.get().beginTransaction()

			try {
				purgeLocations(System.currentTimeMillis())

				for (locationHistoryItem in locationHistory) {
					// The same ContentValues is reused for every item, so it is cleared first.
					clear()
					put(KEY_TIMESTAMP, locationHistoryItem.timestamp)
					put(KEY_LATITUDE, locationHistoryItem.latitude)
					put(KEY_LONGITUDE, locationHistoryItem.longitude)
					// The timestamp is the primary key, so an item with an already stored
					// timestamp is dropped and the earlier point is kept.
					database.get().insertWithOnConflict(
							TABLE_NAME,
							null,
							this,
							SQLiteDatabase.CONFLICT_IGNORE //Ignore duplicates
					)
				}

				database.get().setTransactionSuccessful()
			} finally {
				// If anything throws, setTransactionSuccessful is never reached and ending the
				// transaction rolls back both the purge and the inserts.
				database.get().endTransaction()
			}
		}
	}

	override fun open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef)
	}
}
