/*
 * Keeps form definitions as JSON per company module id and form version in an encrypted SQLite
 * table. saveModuleForm always tags rows with the module form type, and getModuleForm and
 * getModuleFormCount read only rows of that type. getCustomListIdsFromForms scans every stored
 * definition and adds the custom list ids each Form reports into a caller-supplied set. The
 * constructor calls open before any query runs.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Locale;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class ModuleFormsTable extends Table
{
	static public final String TABLE_NAME = "moduleForms";
	static private final int TABLE_VERSION = 1;

	static public final String KEY_COMPANY_MODULE_ID = "company_module_id";
	static public final String KEY_FORM_VERSION = "form_version";
	static public final String KEY_FORM_TYPE = "form_type";
	static public final String KEY_FORM_DEFINITION = "form_definition";
	static public final String KEY_SAMPLE = "col_sample";

	static private final int MODULE_FORM_TYPE = 0;
	
	static private final int TIMEKEEPING_FORM_TYPE = 1;
	
	/**
	 * company_module_id and form_version are the PRIMARY_KEY columns, so a save for an existing
	 * pair replaces that row.
	 */
	private TableRow[] tableDef =
	{
		new TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_FORM_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_FORM_TYPE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_FORM_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		};

	public ModuleFormsTable(Database db)
	{
		super(db);

		open();
	}

	/**
	 * With a null or empty formVersion, every form row of the module is deleted. Otherwise only
	 * that version goes; for example, id 5 and version "2" give "delete from moduleForms where
	 * company_module_id=5 and form_version=?". Form type is not tested.
	 */
	public void deleteModuleForm(long companyModuleId, String formVersion)
	{
		String query = String.format(Locale.US, "delete from %s where %s=%d",
				TABLE_NAME,
				KEY_COMPANY_MODULE_ID, companyModuleId);
		
		Object[] bindArgs = new Object[0];
		if (!Utilities.isNullOrEmpty(formVersion))
		{
			String comparison = String.format(Locale.US, " and %s=?",
					KEY_FORM_VERSION);
			query = query + comparison;
			bindArgs = new Object[] { formVersion };
		}
		
		SQLiteDatabase db = database.get();
		db.execSQL(query, bindArgs);
	}

	/**
	 * Adds ids to the given set instead of returning them, so ids repeated across forms collapse.
	 * Rows with an empty definition, or for which fromJson returns null, are skipped. tableName
	 * comes from Table and is passed to each Form alongside the set.
	 */
	void getCustomListIdsFromForms(Set<Long> customListIds)
	{
		String query = String.format(Locale.US, "select %s from %s",
				KEY_FORM_DEFINITION,
				TABLE_NAME);

		SQLiteDatabase db = database.get();
		
		Cursor cursor = checkCursor(db.rawQuery(query, null));

		if (cursor != null)
		{
			try
			{
				do
				{
					String formDefinition = cursor.getString(0);
					if (!TextUtils.isEmpty(formDefinition))
					{
						Form form = BaseModel.fromJson(formDefinition, Form.class);
						if (form != null)
						{
							form.getCustomListIds(tableName, customListIds);
						}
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
	 * Returns null when there is no matching module-type row for the module and version, or when
	 * its definition is empty.
	 */
	public Form getModuleForm(long companyModuleId, String formVersion)
	{
		Form form = null;
		String json = "";
		
		String query = String.format(Locale.US, "select %s from %s where %s=%d and %s=? and %s=%d",
			KEY_FORM_DEFINITION, TABLE_NAME,
			KEY_COMPANY_MODULE_ID, companyModuleId,
			KEY_FORM_VERSION,
			KEY_FORM_TYPE, MODULE_FORM_TYPE);

		SQLiteDatabase db = database.get();

		net.sqlcipher.Cursor cursor = db.rawQuery(query, new String[] { formVersion });
		cursor = checkCursor(cursor);

		if (cursor != null)
		{
			try
			{
				json = getString(cursor, KEY_FORM_DEFINITION, "");
				if (!Utilities.isNullOrEmpty(json))
				{
					form = BaseModel.fromJson(json, Form.class);
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return (form);
	}

	/**
	 * Counts module-type rows for the module across all versions. Returns 0 when checkCursor
	 * yields no cursor.
	 */
	public int getModuleFormCount(long companyModuleId)
	{
		int recordCount = 0;
		
		String query = String.format(Locale.US, "select count(*) from %s where %s=%d and %s=%d", TABLE_NAME,
			KEY_COMPANY_MODULE_ID, companyModuleId,
			KEY_FORM_TYPE, MODULE_FORM_TYPE);

		SQLiteDatabase db = database.get();

		Cursor cursor = checkCursor(db.rawQuery(query, null));

		if (cursor != null)
		{
			try
			{
				recordCount = cursor.getInt(0);
			}
			finally
			{
				cursor.close();
			}
		}

		return (recordCount);
	}

	@Override
	public void open()
	{
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Replaces the row for the module and version. The return value is the full JSON length even
	 * when it was not stored, so a result above 2,097,152 tells the caller a placeholder was
	 * written instead.
	 */
	public int saveModuleForm(long companyModuleId, String formVersion, Form form)
	{
		ContentValues values = new ContentValues();

		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_FORM_VERSION, formVersion);
		values.put(KEY_FORM_TYPE, MODULE_FORM_TYPE);
		
		// 2 * 1024 * 1024 = 2,097,152, so JSON of exactly 2,097,152 characters is stored and
		// 2,097,153 is not.
		final int MAX_FIELD_SIZE = 2 * 1024 * 1024; // characters
		String json = form.toJson();
		// Oversized definitions are stored as a single space
		String definition = json.length() <= MAX_FIELD_SIZE ? json : " ";
		
		values.put(KEY_FORM_DEFINITION, definition);
		
		SQLiteDatabase db = database.get();

		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		
		return (json.length());
	}
}
