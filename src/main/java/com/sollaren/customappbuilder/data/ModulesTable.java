/*
 * Stores one row per module in the encrypted modules table and maps rows to and from Module
 * objects. The constructor calls open(), which hands the column list in tableDef to the base Table
 * so the table exists before any query runs. Every read goes through createModule, which copies
 * each column into a Module and parses the language-pack JSON. Writes come in three kinds:
 * saveModule replaces a whole row, while saveIcon, updateModule and setModulesModifiedTime change
 * only some columns and leave the others as stored.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;

import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ModulesTable extends Table {
  public static final String TABLE_NAME = "modules";

  private static final int TABLE_VERSION = 2;

  public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
  public static final String KEY_MODULE_ID = "module_id";
  public static final String KEY_POSITION = "position";
  public static final String KEY_NAME = "name";
  public static final String KEY_DESCRIPTION = "description";
  public static final String KEY_SMALL_ICON_URL = "small_icon_url";
  public static final String KEY_MEDIUM_ICON_URL = "medium_icon_url";
  public static final String KEY_LARGE_ICON_URL = "large_icon_url";
  public static final String KEY_SVG_ICON = "svg_icon";
  public static final String KEY_TYPE = "type";
  public static final String KEY_VERSION = "version";
  public static final String KEY_NEEDS_MODULE_UPDATE = "needs_module_update";
  public static final String KEY_NEEDS_ICON_UPDATE = "needs_icon_update";
  public static final String KEY_ICON_URI = "icon_uri";
  public static final String KEY_MODIFIED = "modified";
  public static final String KEY_DEFAULT_LANGUAGE_PACK = "default_language_pack";
  public static final String KEY_LANGUAGE_PACKS = "language_packs";

  /**
   * Column list passed to the base Table; the first argument of each row matches the version it
   * belongs to, and the two language-pack columns carry 2, equal to TABLE_VERSION.
   */
  private TableRow[] tableDef = {
      new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_POSITION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_SMALL_ICON_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_MEDIUM_ICON_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_LARGE_ICON_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_SVG_ICON, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(1, KEY_TYPE, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_NEEDS_MODULE_UPDATE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 1),
      new TableRow(1, KEY_NEEDS_ICON_UPDATE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 1),
      new TableRow(1, KEY_ICON_URI, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
      new TableRow(1, KEY_MODIFIED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
      new TableRow(2, KEY_DEFAULT_LANGUAGE_PACK, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      new TableRow(2, KEY_LANGUAGE_PACKS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE)
  };

  public ModulesTable(Database database) {
    super(database);

    // Field initializers run once super(database) returns, so tableDef is filled by the time
    // open() uses it.
    open();
  }

  /**
   * Reads the row the cursor is on now and never moves it, so callers must position it first;
   * reading and returning are left to the caller's loop.
   */
  private Module createModule(Cursor cursor) {
    Module module = new Module();

    module.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
    module.setModuleId(cursor.getLong(cursor.getColumnIndex(KEY_MODULE_ID)));
    module.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_POSITION)));
    module.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
    module.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
    module.setSmallIconUrl(cursor.getString(cursor.getColumnIndex(KEY_SMALL_ICON_URL)));
    module.setMediumIconUrl(cursor.getString(cursor.getColumnIndex(KEY_MEDIUM_ICON_URL)));
    module.setLargeIconUrl(cursor.getString(cursor.getColumnIndex(KEY_LARGE_ICON_URL)));
    module.setSvgIcon(cursor.getString(cursor.getColumnIndex(KEY_SVG_ICON)));
    // valueOf throws IllegalArgumentException if the stored text is not an exact ModuleType
    // constant name, so renaming a constant breaks rows already saved with the old name.
    module.setType(ModuleType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_TYPE))));
    module.setVersion(cursor.getString(cursor.getColumnIndex(KEY_VERSION)));
    module.setModifiedDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_MODIFIED))));
    // The flags are saved from booleans and read back as ints, where any value above 0 counts as
    // true.
    module.setNeedsModuleUpdate(
        cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_MODULE_UPDATE)) > 0);
    module.setNeedsIconUpdate(
        cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_ICON_UPDATE)) > 0);
    module.setIconUri(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
    module.setDefaultLangPack(cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_LANGUAGE_PACK)));
    String json = cursor.getString(cursor.getColumnIndex(KEY_LANGUAGE_PACKS));
    // Null or empty JSON leaves the module's language packs unset instead of parsing nothing.
    if (!TextUtils.isEmpty(json)) {
      module.setLangPacks(BaseModel.fromJson(json, String[].class));
    }

    return module;
  }

  public void deleteModule(long companyModuleId) {
    String sql = String.format(Locale.US, "delete from %s where %s=%d",
        TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId);
    database.get().execSQL(sql);
  }

  public Date getModified() {
    // max(modified) is 0 on an empty table and also when every row was saved without a date,
    // because saveModule writes 0 then; both cases give null.
    long modified = getLong(String.format(Locale.US, "max(%s)", KEY_MODIFIED), 0, null);
    return (modified == 0 ? null : new Date(modified));
  }

  public Module getModule(long companyModuleId) {
    String sql = String.format(Locale.US, "select * from %s where %s=%d",
        TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId);
    // createModule is called with no move first, so checkCursor must return a cursor already on a
    // row, or null, which makes this method return null.
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    Module module = null;
    if (cursor != null) {
      try {
        module = createModule(cursor);
      }
      finally {
        cursor.close();
      }
    }
    return module;
  }

  /**
   * Finds a module by module_id, the id the server API uses. Returns null when none has it.
   */
  public Module getModuleByModuleId(String moduleId) {
    // The limit and order by company_module_id pick the lowest company id when several rows share
    // a module_id.
    String sql = String.format(Locale.US, "select * from %s where %s=? order by %s limit 1",
        TABLE_NAME, KEY_MODULE_ID, KEY_COMPANY_MODULE_ID);
    Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{moduleId}));
    Module module = null;
    if (cursor != null) {
      try {
        module = createModule(cursor);
      }
      finally {
        cursor.close();
      }
    }
    return module;
  }

  public Module getModule(ModuleType type) {
    // The enum name is written straight into the SQL in quotes; ties between modules of one type
    // go to the lowest company_module_id.
    String sql = String.format(Locale.US, "select * from %s where %s='%s' order by %s limit 1",
        TABLE_NAME, KEY_TYPE, type.name(), KEY_COMPANY_MODULE_ID);
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    Module module = null;
    if (cursor != null) {
      try {
        module = createModule(cursor);
      }
      finally {
        cursor.close();
      }
    }
    return module;
  }

  public String getModuleVersion(long companyModuleId) {
    // Passes "" as the fallback value, together with a where clause on the company module id.
    return getString(KEY_VERSION, "", String.format(Locale.US, "%s=%d",
        KEY_COMPANY_MODULE_ID, companyModuleId));
  }

  public ModuleList getModules() {
    ModuleList list = new ModuleList();
    String sql = String.format(Locale.US, "select * from %s order by %s asc",
        TABLE_NAME, KEY_POSITION);
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        // A do-while is used because the cursor from checkCursor already sits on the first row; an
        // empty table gives a null cursor and an empty list.
        do {
          Module module = createModule(cursor);
          list.getModules().add(module);
        }
        while (cursor.moveToNext());
      }
      finally {
        cursor.close();
      }
    }
    return list;
  }

  @Override
  public void open() {
    open(TABLE_NAME, TABLE_VERSION, tableDef);
  }

  public void saveIcon(String iconUri, long companyModuleId) {
    ContentValues values = new ContentValues();
    String where = KEY_COMPANY_MODULE_ID + "=" + companyModuleId;

    values.put(KEY_ICON_URI, iconUri);
    // Clearing the flag along with storing the URI marks this module's icon as downloaded.
    values.put(KEY_NEEDS_ICON_UPDATE, 0);

    database.get().update(TABLE_NAME, values, where, null);
  }

  public void saveModule(Module module) {
    ContentValues values = new ContentValues();

    values.put(KEY_COMPANY_MODULE_ID, module.getCompanyModuleId());
    values.put(KEY_MODULE_ID, module.getModuleId());
    values.put(KEY_POSITION, module.getPosition());
    values.put(KEY_NAME, module.getName());
    values.put(KEY_DESCRIPTION, module.getDescription());
    values.put(KEY_SMALL_ICON_URL, module.getSmallIconUrl());
    values.put(KEY_MEDIUM_ICON_URL, module.getMediumIconUrl());
    values.put(KEY_LARGE_ICON_URL, module.getLargeIconUrl());
    values.put(KEY_SVG_ICON, module.getSvgIcon());
    values.put(KEY_TYPE, module.getType().name());
    values.put(KEY_VERSION, module.getVersion());
    // A missing date is written as 0, which getModified then treats the same as an empty table.
    values.put(KEY_MODIFIED, module.getModifiedDate() != null ?
        module.getModifiedDate().getTime() : 0);
    values.put(KEY_NEEDS_MODULE_UPDATE, module.isNeedsModuleUpdate());
    values.put(KEY_NEEDS_ICON_UPDATE, module.isNeedsIconUpdate());
    // The icon URI is always reset to empty, so re-saving a module drops any icon saved earlier
    // through saveIcon.
    values.put(KEY_ICON_URI, "");
    values.put(KEY_DEFAULT_LANGUAGE_PACK, module.getDefaultLangPack());
    // With no language packs the column is left out; under CONFLICT_REPLACE the old row is deleted
    // first, so any earlier value is lost.
    if (module.getLangPacks() != null) {
      values.put(KEY_LANGUAGE_PACKS, BaseModel.getGson().toJson(module.getLangPacks()));
    }

    // CONFLICT_REPLACE turns a clash on company_module_id into delete-then-insert, so this call
    // both adds new modules and overwrites existing ones.
    database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public void saveModules(ModuleList moduleList) {
    // Saves one row per module with no transaction around the loop, so a failure partway leaves
    // the earlier modules saved.
    for (Module module : moduleList.getModules()) {
      saveModule(module);
    }
  }

  public void setModulesModifiedTime(long modified) {
    // No where clause: every module row gets the same modified time.
    String sql = String.format(Locale.US, "update %s set %s=%d",
        TABLE_NAME, KEY_MODIFIED, modified);
    database.get().execSQL(sql);
  }

  public void updateModule(Module module) {
    ContentValues values = new ContentValues();

    values.put(KEY_NAME, module.getName());
    values.put(KEY_DESCRIPTION, module.getDescription());
    values.put(KEY_SMALL_ICON_URL, module.getSmallIconUrl());
    values.put(KEY_MEDIUM_ICON_URL, module.getMediumIconUrl());
    values.put(KEY_LARGE_ICON_URL, module.getLargeIconUrl());
    values.put(KEY_VERSION, module.getVersion());
    // Only name, description, icon URLs and version are written here; position, type, flags for
    // the icon and stored icon URI keep their values, and the module-update flag is cleared.
    values.put(KEY_NEEDS_MODULE_UPDATE, 0);

    database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d",
        KEY_COMPANY_MODULE_ID, module.getCompanyModuleId()), null);
  }
}
