/*
 * Stores one timekeeping module definition as JSON per company module id and version in an
 * encrypted SQLite table. Saves replace the row with the same key, and reads parse the JSON back
 * into a TimekeepingModuleDefinition. deleteTimekeepingDefinition removes either one version or
 * every version but one. getCustomListIdsFromStatusForms parses each row and collects the custom
 * list ids of its start and end forms into a caller's set. The constructor calls open first.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Locale;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class ModuleTimekeepingTable extends Table
{
	static public final String TABLE_NAME = "moduleTimekeeping";
	static private final int TABLE_VERSION = 1;

	static public final String KEY_COMPANY_MODULE_ID = "company_module_id";
	static public final String KEY_VERSION = "version";
	static public final String KEY_TIMEKEEPING_DEFINITION = "timekeeping_definition";

	/**
	 * company_module_id and version are the PRIMARY_KEY columns, so a save for an existing pair
	 * replaces it.
	 */
	private TableRow[] tableDef =
	{
		new TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_TIMEKEEPING_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		};

	public ModuleTimekeepingTable(Database db)
	{
		super(db);

		open();
	}

	/**
	 * Delete the Timekeeping definition for a module, either the -only- or -not-
	 * @param companyModuleId The module id
	 * @param version The version to be deleted or not deleted
	 * @param onlyVersion true to delete on a match, false to not delete on a match
	 */
	public void deleteTimekeepingDefinition(long companyModuleId, String version, boolean onlyVersion)
	{
		String query = String.format(Locale.US, "delete from %s where %s=%d",
			TABLE_NAME,
			KEY_COMPANY_MODULE_ID, companyModuleId);
		
		Object[] bindArgs = new Object[0];
		// A null or empty version ignores onlyVersion and deletes every definition of the module.
		// For example, version "3" with onlyVersion false builds "... company_module_id=7 and
		// version<>?", which keeps only version 3.
		if (!Utilities.isNullOrEmpty(version))
		{
			String comparison = String.format(Locale.US, " and %s%s?",
					KEY_VERSION, onlyVersion ? "=" : "<>");
			query = query + comparison;
			bindArgs = new Object[] { version };
		}
		
		SQLiteDatabase db = database.get();
		db.execSQL(query, bindArgs);
	}

	/**
	 * Each row is parsed without an empty check, and the parsed definition and its getRoot() are
	 * both dereferenced. Every stored definition must therefore yield a non-null root. A null
	 * start or end form is skipped, and the label passed with each form tells which of the two the
	 * ids came from.
	 */
	void getCustomListIdsFromStatusForms(Set<Long> customListIds)
	{
		String query = String.format(Locale.US, "select %s from %s",
				KEY_TIMEKEEPING_DEFINITION,
				TABLE_NAME);

		SQLiteDatabase db = database.get();

		Cursor cursor = checkCursor(db.rawQuery(query, null));

		if (cursor != null)
		{
			try
			{
				do
				{
					TimekeepingModuleDefinition mod = BaseModel.fromJson(cursor.getString(0),
							TimekeepingModuleDefinition.class);
					
					Form start = mod.getRoot().getStartForm();
					if (start != null)
					{
						start.getCustomListIds("Timekeeping start", customListIds);
					}
						
					Form stop = mod.getRoot().getEndForm();
					if (stop != null)
					{
						stop.getCustomListIds("Timekeeping stop", customListIds);
					}
				}
				while (cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}
		}
	}

	/**
	 * Returns null when no row exists for the module and version, or when its JSON is empty.
	 */
	public TimekeepingModuleDefinition getTimekeepingDefinition(long companyModuleId, String version)
	{
		TimekeepingModuleDefinition tkDef = null;
		String json = "";

		String query = String.format(Locale.US, "select %s from %s where %s=%d and %s=?",
				KEY_TIMEKEEPING_DEFINITION, TABLE_NAME,
				KEY_COMPANY_MODULE_ID, companyModuleId,
				KEY_VERSION);

		SQLiteDatabase db = database.get();

		net.sqlcipher.Cursor cursor = db.rawQuery(query, new String[] { version });
		cursor = checkCursor(cursor);

		if (cursor != null)
		{
			try
			{
				json = getString(cursor, KEY_TIMEKEEPING_DEFINITION, "");
				if (!Utilities.isNullOrEmpty(json))
				{
					tkDef = BaseModel.fromJson(json, TimekeepingModuleDefinition.class);
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return (tkDef);
	}

	@Override
	public void open()
	{
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Inserts or replaces the row for the module and version. module must be non-null, since
	 * toJson is called on it.
	 */
	public void saveTimekeepingDefinition(long companyModuleId, String version, TimekeepingModuleDefinition module)
	{
		ContentValues values = new ContentValues();

		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_VERSION, version);

		values.put(KEY_TIMEKEEPING_DEFINITION, module.toJson());

		SQLiteDatabase db = database.get();

		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
