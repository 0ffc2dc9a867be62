/*
 * Stores localized language packs in an encrypted SQLite table (net.sqlcipher), one row per
 * company module id, culture and version. Every read goes through createLanguagePack. It rebuilds
 * a LanguagePack from the stored JSON when there is some, and otherwise from the caption and
 * description columns. It then overwrites the key and status fields from their own columns.
 * Passing loadAllData false leaves the JSON column out of the query, so the pack holds only
 * caption and description. saveLanguagePack replaces any row with the same key, and the
 * constructor calls open before any query can run.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.LanguagePack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class LanguagePacksTable extends Table
{
	static public final String TABLE_NAME = "language_packs";
	static private final int TABLE_VERSION = 1;
	
	static public final String KEY_COMPANY_MODULE_ID = "company_module_id";
	static public final String KEY_CULTURE = "culture";
	static public final String KEY_VERSION = "version";
	static public final String KEY_MODULE_CAPTION = "module_caption";
	static public final String KEY_MODULE_DESCRIPTION = "module_description";
	static public final String KEY_LANGUAGE_PACK = "language_pack";
	static public final String KEY_MODIFIED_TIMESTAMP = "modified_timestamp";
	static public final String KEY_NOT_DOWNLOADED = "not_downloaded";

	/**
	 * Column definitions handed to Table.open. The three PRIMARY_KEY rows together form the row
	 * key, so a second save for the same module, culture and version replaces the first. The two
	 * status columns are non-null.
	 */
	private TableRow[] tableDef =
	{
		new TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_CULTURE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),

		new TableRow(TABLE_VERSION, KEY_MODULE_CAPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(TABLE_VERSION, KEY_MODULE_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(TABLE_VERSION, KEY_LANGUAGE_PACK, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		
		new TableRow(TABLE_VERSION, KEY_MODIFIED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
		new TableRow(TABLE_VERSION, KEY_NOT_DOWNLOADED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
	};
	
	public LanguagePacksTable(Database db)
	{
		super(db);

		open();
	}

	/**
	 * Builds a pack from the row the cursor is currently on. When the JSON text comes back empty,
	 * a bare pack is filled from the caption and description columns instead.
	 */
	private LanguagePack createLanguagePack(Cursor cursor)
	{
		LanguagePack newPack;
		
		String languagePackJson = getString(cursor, KEY_LANGUAGE_PACK, "");
		if (!TextUtils.isEmpty(languagePackJson))
		{
			newPack = BaseModel.fromJson(languagePackJson, LanguagePack.class);
		}
		else
		{
			newPack = new LanguagePack();
			newPack.setCaption(getString(cursor, KEY_MODULE_CAPTION, ""));
			newPack.setDescription(getString(cursor, KEY_MODULE_DESCRIPTION, ""));
		}
		
		// The key and status columns are set after parsing, so the row's own values win over
		// anything held in the serialized JSON.
		newPack.setCompanyModuleId(getLong(cursor, KEY_COMPANY_MODULE_ID, 0L));
		newPack.setCulture(getString(cursor, KEY_CULTURE, ""));
		newPack.setVersion(getString(cursor, KEY_VERSION, ""));
		newPack.setModifiedTimestamp(getLong(cursor, KEY_MODIFIED_TIMESTAMP, 0L));
		// A stored 1 gives true; 0 or any other value gives false.
		newPack.setNotDownloaded(getInt(cursor, KEY_NOT_DOWNLOADED, 0) == 1);
		
		return (newPack);
	}
	
	public void deleteLanguagePack(long companyModuleId, String culture, String version)
	{
		// The module id is formatted into the SQL as a number, while culture and version are bound
		// as arguments.
		String query = String.format(Locale.US, "delete from %s where %s=%d and %s=? and %s=?",
				TABLE_NAME,
				KEY_COMPANY_MODULE_ID, companyModuleId,
				KEY_CULTURE,
				KEY_VERSION);
		
		SQLiteDatabase db = database.get();
		db.execSQL(query, new Object[] { culture, version });
	}
	
	/**
	 * Removes every pack whose company_module_id equals the argument, across all cultures and
	 * versions.
	 */
	public void deleteLanguagePacks(long customerId)
	{
		String query = String.format(Locale.US, "delete from %s where %s=%d",
				TABLE_NAME,
				KEY_COMPANY_MODULE_ID, customerId);
		
		SQLiteDatabase db = database.get();
		db.execSQL(query);
	}
	
	/**
	 * Returns null when checkCursor yields no cursor; otherwise it builds one pack and closes the
	 * cursor in finally. additionalSelectionCriteria is appended verbatim right after the version
	 * test, so it must begin with its own connector such as " and ...". Null means no extra
	 * criteria.
	 */
	private LanguagePack getLanguagePack(long companyModuleId, String culture, String version, String additionalSelectionCriteria, boolean loadAllData)
	{
		LanguagePack pack = null;

		String columns;
		if (loadAllData)
		{
			columns = "*";
		}
		else
		{
			// Every column except the JSON one, which makes createLanguagePack take its
			// caption-and-description path.
			columns = getColumnNames(tableDef, new String[] { KEY_LANGUAGE_PACK });
		}

		if (additionalSelectionCriteria == null)
		{
			additionalSelectionCriteria = "";
		}
		
		// Example: module 42 gives "select ... from language_packs where company_module_id=42 and
		// culture=? and version=?" plus the extra criteria.
		String query = String.format(Locale.US, "select %s from %s where %s=%d and %s=? and %s=?%s",
				columns, TABLE_NAME,
				KEY_COMPANY_MODULE_ID, companyModuleId,
				KEY_CULTURE,
				KEY_VERSION,
				additionalSelectionCriteria);

		SQLiteDatabase db = database.get();

		Cursor cursor = db.rawQuery(query, new String[] { culture, version });
		cursor = checkCursor(cursor);

		if (cursor != null)
		{
			try
			{
				pack = createLanguagePack(cursor);
			}
			finally
			{
				cursor.close();
			}
		}

		return (pack);
	}

	public LanguagePack getLanguagePack(long companyModuleId, String culture, String version, boolean loadAllData)
	{
		return (getLanguagePack(companyModuleId, culture, version, null, loadAllData));
	}

	/**
	 * Returns the packs for one culture across all modules and versions. The list is empty, never
	 * null, when checkCursor yields nothing.
	 */
	public List<LanguagePack> getLanguagePacks(String culture, boolean loadAllData)
	{
		List<LanguagePack> list = new ArrayList<LanguagePack>();
		
		String columns;
		if (loadAllData)
		{
			columns = "*";
		}
		else
		{
			columns = getColumnNames(tableDef, new String[] { KEY_LANGUAGE_PACK });
		}
		
		String query = String.format(Locale.US, "select %s from %s where %s=?",
				columns,
				TABLE_NAME,
				KEY_CULTURE);

		SQLiteDatabase db = database.get();

		Cursor cursor = db.rawQuery(query, new String[] { culture });
		cursor = checkCursor(cursor);

		if (cursor != null)
		{
			try
			{
				// The current row is read before the first moveToNext, so the row the cursor
				// arrives on is included.
				do
				{
					LanguagePack theme = createLanguagePack(cursor);
					list.add(theme);
				}
				while (cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}
		}

		return (list);
	}

	@Override
	public void open()
	{
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Inserts the row or replaces an existing one with the same key. With a null pack, caption,
	 * description and JSON are not put, so the replacement row leaves those columns at their
	 * defaults. A later read then takes the fallback path.
	 */
	public void saveLanguagePack(long companyModuleId, String culture, String version, LanguagePack languagePack, boolean notDownloaded, long modifiedTimestamp)
	{
		ContentValues values = new ContentValues();

		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_CULTURE, culture);
		values.put(KEY_VERSION, version);

		if (languagePack != null)
		{
			values.put(KEY_MODULE_CAPTION, languagePack.getCaption());
			values.put(KEY_MODULE_DESCRIPTION, languagePack.getDescription());
			values.put(KEY_LANGUAGE_PACK, languagePack.toJson());
		}
		
		// ContentValues binds the boolean as 1 or 0, which createLanguagePack turns back into a
		// boolean by comparing with 1.
		values.put(KEY_NOT_DOWNLOADED, notDownloaded);
		values.put(KEY_MODIFIED_TIMESTAMP, modifiedTimestamp);
		
		SQLiteDatabase db = database.get();

		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
