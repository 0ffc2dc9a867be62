/*
 * Stores order definitions, each keyed by its type and version text, and gives callers SQLite's
 * rowid as the order definition id. Each row holds an engine version plus the form, status
 * definitions and client custom fields as JSON. createOrder turns a row into an Order, and the get
 * methods each read one column and parse it. saveOrderDefinition inserts a row. If a row with the
 * same type and version already exists, it falls back to getOrderDefinitionId and returns that
 * row's id without changing the stored data. getCustomListIdsFromStatusForms walks every row's
 * status forms so the caller's set collects custom list ids.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteConstraintException;

public class OrderDefinitionsTable extends Table {
  public static final String TABLE_NAME = "order_definitions";

  private static final int TABLE_VERSION = 3;

  /**
   * NOTE: These columns don't map directly to Order's fields.
   */
  public static final String KEY_TYPE = "type";
  /**
   * Together with KEY_TYPE this forms the primary key, so the same type can be stored once per
   * version.
   */
  public static final String KEY_VERSION = "version";
  public static final String KEY_ENGINE_VERSION = "engine_version";
  public static final String _KEY_FORM_DEFINITION = "form_definition";
  public static final String KEY_STATUS_DEFINITIONS = "status_definitions";
  // Version 2:
  public static final String KEY_FORM = "form";
  // Version 3:
  public static final String KEY_CLIENT_CUSTOM_FIELDS = "client_custom_fields";

  /**
   * Version-1 form_definition is marked Delete.TRUE and carries no type, while form and
   * client_custom_fields are nullable columns added at versions 2 and 3.
   */
  private TableRow[] tableDef = {
      new TableRow(1, KEY_TYPE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
      new TableRow(1, KEY_ENGINE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
      new TableRow(1, _KEY_FORM_DEFINITION, TableRow.Delete.TRUE),
      new TableRow(1, KEY_STATUS_DEFINITIONS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
      // Version 2:
      new TableRow(2, KEY_FORM, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
      // Version 3:
      new TableRow(3, KEY_CLIENT_CUSTOM_FIELDS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE)
  };

  public OrderDefinitionsTable(Database database) {
    super(database);

    open();
  }

  private Order createOrder(Cursor cursor) {
    Order order = new Order();

    // The id comes from rowid, so every query that feeds this method must select rowid explicitly;
    // a missing value gives -1.
    order.setOrderDefinitionId(getLong(cursor, "rowid", -1));
    order.setCaption(getString(cursor, KEY_TYPE, ""));
    order.setVersion(getString(cursor, KEY_VERSION, ""));
    order.setEngineVersion(getInt(cursor, KEY_ENGINE_VERSION, -1));
    // Each JSON column is parsed only when present, so a query that leaves these columns out
    // produces an Order whose form, statuses or custom fields stay unset.
    String jsonForm = getString(cursor, KEY_FORM, "");
    if (!TextUtils.isEmpty(jsonForm)) {
      order.setForm(BaseModel.fromJson(jsonForm, Form.class));
    }
    String jsonStatusDefinitions = getString(cursor, KEY_STATUS_DEFINITIONS, "");
    if (!TextUtils.isEmpty(jsonStatusDefinitions)) {
      order.setStatusDefinitions(
          Arrays.asList(BaseModel.getGson().fromJson(jsonStatusDefinitions, OrderStatus[].class)));
    }
    String jsonClientCustomFields = getString(cursor, KEY_CLIENT_CUSTOM_FIELDS, "");
    if (!TextUtils.isEmpty(jsonClientCustomFields)) {
      order.setClientCustomFieldsDefinition(
          BaseModel.fromJson(jsonClientCustomFields, ClientCustomFieldsDefinition.class));
    }

    return order;
  }

  /**
   * Adds to the caller's set instead of returning a new one, so ids gathered from other tables can
   * be merged into the same set.
   */
  void getCustomListIdsFromStatusForms(Set<Long> setCustomListIds) {
    String sql = String.format(Locale.US, "select %s from %s",
        KEY_STATUS_DEFINITIONS, TABLE_NAME);
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        do {
          // status_definitions is declared NOT NULL, so every row should yield JSON to parse here.
          String jsonStatusDefinitions = cursor.getString(0);
          OrderStatus[] orderStatusDefinitions =
              BaseModel.getGson().fromJson(jsonStatusDefinitions, OrderStatus[].class);
          for (OrderStatus orderStatusDefinition : orderStatusDefinitions) {
            if (orderStatusDefinition.getForm() != null) {
              // Each status form gets a label such as "Order status: " followed by the status
              // label, which identifies where the ids were found.
              orderStatusDefinition.getForm()
                  .getCustomListIds("Order status: " + orderStatusDefinition.getLabel(),
                      setCustomListIds);
            }
          }
        }
        while (cursor.moveToNext());
      }
      finally {
        cursor.close();
      }
    }
  }

  public long getOrderDefinitionId(String type, String version) {
    String sql = String.format(Locale.US, "select %s from %s where %s=? and %s=?",
        "rowid", TABLE_NAME, KEY_TYPE, KEY_VERSION);
    Cursor cursor = checkCursor(
        database.get().rawQuery(sql, new String[]{type, version}));
    if (cursor != null) {
      try {
        // Returns the first match; since type and version form the key, at most one row can match,
        // and no match gives -1.
        return getLong(cursor, "rowid", -1);
      }
      finally {
        cursor.close();
      }
    }
    else {
      return -1;
    }
  }

  public List<Order> getOrderDefinitions(List<Long> orderDefinitionIdList,
                                         boolean includeBlobColumns) {
    // Without blob columns, the three JSON columns are dropped from the select list, and
    // createOrder relies on its "" fallbacks for them.
    String columns = "rowid, " + (includeBlobColumns ?
        "*" : getColumnNames(tableDef, new String[]{KEY_FORM, KEY_STATUS_DEFINITIONS, KEY_CLIENT_CUSTOM_FIELDS}));
    // The ids are joined into the in (...) list; if no row matches, the cursor is null and the
    // result is an empty list.
    String ids = Table.idsToCsv(orderDefinitionIdList);
    String sql = String.format(Locale.US, "select %s from %s where %s in (%s)",
        columns, TABLE_NAME, "rowid", ids);
    List<Order> orderDefinitions = new ArrayList<>();
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor != null) {
      try {
        do {
          orderDefinitions.add(createOrder(cursor));
        }
        while (cursor.moveToNext());
      }
      finally {
        cursor.close();
      }
    }
    return orderDefinitions;
  }

  public Form getOrderForm(long orderDefinitionId) {
    String sql = String.format(Locale.US, "select %s from %s where %s=%d",
        KEY_FORM, TABLE_NAME, "rowid", orderDefinitionId);
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor == null) {
      return null;
    }
    try {
      // A row whose form is null still reaches fromJson with the "" fallback, because there is no
      // empty check here.
      return BaseModel.fromJson(getString(cursor, KEY_FORM, ""), Form.class);
    }
    finally {
      cursor.close();
    }
  }

  /**
   * Returns null when no row has this id or the definition has no client custom fields.
   */
  public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long orderDefinitionId) {
    String sql = String.format(Locale.US, "select %s from %s where %s=?",
        KEY_CLIENT_CUSTOM_FIELDS, TABLE_NAME, "rowid");
    Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{String.valueOf(orderDefinitionId)}));
    if (cursor == null) {
      return null;
    }
    try {
      String json = getString(cursor, KEY_CLIENT_CUSTOM_FIELDS, "");
      return TextUtils.isEmpty(json) ? null : BaseModel.fromJson(json, ClientCustomFieldsDefinition.class);
    }
    finally {
      cursor.close();
    }
  }

  public List<OrderStatus> getOrderStatusList(long orderDefinitionId) {
    String sql = String.format(Locale.US, "select %s from %s where %s=%d",
        KEY_STATUS_DEFINITIONS, TABLE_NAME, "rowid", orderDefinitionId);
    Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
    if (cursor == null) {
      return null;
    }
    try {
      String statusDefinitions = getString(cursor, KEY_STATUS_DEFINITIONS, "");
      OrderStatus[] orderStatusDefinitions =
          BaseModel.getGson().fromJson(statusDefinitions, OrderStatus[].class);
      // A missing row returns null, while a present row returns a fixed-size list backed by the
      // parsed array.
      return Arrays.asList(orderStatusDefinitions);
    }
    finally {
      cursor.close();
    }
  }

  @Override
  public void open() {
    open(TABLE_NAME, TABLE_VERSION, tableDef);
  }

  public long saveOrderDefinition(Order orderDefinition) {
    ContentValues values = new ContentValues();

    values.put(KEY_TYPE, orderDefinition.getCaption());
    values.put(KEY_VERSION, orderDefinition.getVersion());
    values.put(KEY_ENGINE_VERSION, orderDefinition.getEngineVersion());
    if (orderDefinition.getForm() != null) {
      values.put(KEY_FORM, orderDefinition.getForm().toJson());
    }
    if (orderDefinition.getStatusDefinitions() != null) {
      // The list's own runtime class is given to Gson as the type to serialize with.
      values.put(KEY_STATUS_DEFINITIONS, BaseModel.getGson()
              .toJson(orderDefinition.getStatusDefinitions(),
                  orderDefinition.getStatusDefinitions().getClass()));
    }
    if (orderDefinition.getClientCustomFieldsDefinition() != null) {
      values.put(KEY_CLIENT_CUSTOM_FIELDS, orderDefinition.getClientCustomFieldsDefinition().toJson());
    }
    // A null status list leaves the NOT NULL column unset, so the insert also raises a constraint
    // error, and the lookup below returns -1 unless that type and version already exist.
    try {
      // For example, saving caption "A" version "1" twice returns the same rowid both times, and
      // the second call's form and statuses are not written.
      return database.get().insertOrThrow(TABLE_NAME, null, values);
    }
    catch (SQLiteConstraintException e) {
      // The definition already exists; return the id of the existing row.
      return getOrderDefinitionId(orderDefinition.getCaption(), orderDefinition.getVersion());
    }
  }
}
