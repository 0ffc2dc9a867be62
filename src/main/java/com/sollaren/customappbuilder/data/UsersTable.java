/*
 * Keeps a users table holding an id, a name and one 0/1 flag per routing module type, filled from
 * a JSON payload by save and read back by getList. save reads the payload with Jackson's streaming
 * parser and writes each user through one compiled replace statement inside a single transaction,
 * so a user sent again overwrites its earlier row. getList filters on the flag column named after
 * the module type, optionally narrows by name prefix, and can use the indexes the constructor
 * creates. delete and usersExistCount take ids as a ready-made comma-separated list.
 */
package com.sollaren.customappbuilder.data;

import android.text.TextUtils;

import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

public class UsersTable extends Table {
    private TableRow[] tableDef;

    public final static String TABLE_NAME = "users";
    private final static int TABLE_VERSION = 2;

    public final static String KEY_USER_ID = "user_id";
    public final static String KEY_NAME = "name";

    /**
     * Column names are the ModuleType constant names in lower case, so Messaging gives messaging.
     * getList builds the same names from the enum, so the two must stay in step.
     */
    public final static String KEY_MESSAGING = ModuleType.Messaging.name().toLowerCase();
    public final static String KEY_FORM = ModuleType.Form.name().toLowerCase();
    public final static String KEY_DISPATCHING = ModuleType.Dispatching.name().toLowerCase();

    public UsersTable(Database database) {
        super(database);

        // tableDef is assigned before open() because open() reads it. The flags default to
        // messaging 1, form 0 and dispatching 0.
        tableDef = new TableRow[] {
            // version 1
            new TableRow(1, KEY_USER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            // version 2
            new TableRow(2, KEY_MESSAGING, TableRow.DbType.INT, TableRow.Nullable.FALSE, Integer.valueOf(1)),
            new TableRow(2, KEY_FORM, TableRow.DbType.INT, TableRow.Nullable.FALSE, Integer.valueOf(0)),
            new TableRow(2, KEY_DISPATCHING, TableRow.DbType.INT, TableRow.Nullable.FALSE, Integer.valueOf(0))
        };

        open();

        // Six composite indexes pair each module flag with user_id (suffixes 1 to 3) and with name
        // (4 to 6), matching getList's filter on one flag ordered by name. The if not exists
        // clause makes repeat construction a no-op.
        String idIndexBase = String.format(Locale.US, "create index if not exists routingmoduletype%d on %s(%s,%s)",
                1, TABLE_NAME, KEY_MESSAGING, KEY_USER_ID);
        database.get().execSQL(idIndexBase);

        idIndexBase = String.format(Locale.US, "create index if not exists routingmoduletype%d on %s(%s,%s)",
                2, TABLE_NAME, KEY_FORM, KEY_USER_ID);
        database.get().execSQL(idIndexBase);

        idIndexBase = String.format(Locale.US, "create index if not exists routingmoduletype%d on %s(%s,%s)",
                3, TABLE_NAME, KEY_DISPATCHING, KEY_USER_ID);
        database.get().execSQL(idIndexBase);

        String nameIndexBase = String.format(Locale.US, "create index if not exists routingmoduletype%d on %s(%s,%s)",
                4, TABLE_NAME, KEY_MESSAGING, KEY_NAME);
        database.get().execSQL(nameIndexBase);

        nameIndexBase = String.format(Locale.US, "create index if not exists routingmoduletype%d on %s(%s,%s)",
                5, TABLE_NAME, KEY_FORM, KEY_NAME);
        database.get().execSQL(nameIndexBase);

        nameIndexBase = String.format(Locale.US, "create index if not exists routingmoduletype%d on %s(%s,%s)",
                6, TABLE_NAME, KEY_DISPATCHING, KEY_NAME);
        database.get().execSQL(nameIndexBase);
    }

    /**
     * Reads by position, so it depends on the select listing user_id first and name second, as
     * getList does. The id is read as an int.
     */
    private User createUser(Cursor cursor) {
        User newUser = new User();
        newUser.setId(cursor.getInt(0));
        newUser.setName(cursor.getString(1));
        return newUser;
    }

    /**
     * Makes an exact, case-sensitive match of moduleType.toString() against the parsed strings.
     * Null slots, left by clearing or by shorter lists, are skipped.
     */
    private boolean hasRoutingModuleType(String[] moduleTypes, ModuleType moduleType) {
        String moduleTypeString = moduleType.toString();
        for(String moduleTypeCmp : moduleTypes) {
            if(moduleTypeCmp != null && moduleTypeCmp.equals(moduleTypeString))
                return true;
        }
        return false;
    }

    /**
     * userIdsCsv goes straight into the IN list, so it must already be comma-separated numbers
     * such as 3,7,12.
     */
    public void delete(String userIdsCsv) {
        String sql = String.format(Locale.US,"delete from %s where %s in (%s)", TABLE_NAME, KEY_USER_ID, userIdsCsv);
        database.get().execSQL(sql);
    }

    public void delete(List<Integer> companyModuleIds) {
        delete(idsToCsv(companyModuleIds));
    }

    /**
     * Selects users whose flag for moduleType is 1, ordered by name. A non-empty filter adds a
     * bound LIKE prefix match: Form with Jo runs form=1 and name like ? with the argument Jo%,
     * while a null or empty filter returns all flagged users. Like getListBySql, it relies on
     * checkCursor leaving the cursor on its first row.
     */
    public List<User> getList(final ModuleType moduleType, final String queryFilterString) {
        List<User> users = new ArrayList<User>();

        String queryFilterSubstitute = "";
        String[] selectionArgs = null;
        if(!TextUtils.isEmpty(queryFilterString)) {
            queryFilterSubstitute = String.format(Locale.US, " and %s like ?", KEY_NAME);
            selectionArgs = new String[] {queryFilterString + "%"};
        }

        String sql = String.format(Locale.US,"select %s,%s from %s where %s=1%s order by %s asc", KEY_USER_ID, KEY_NAME, TABLE_NAME, moduleType.name().toLowerCase(), queryFilterSubstitute, KEY_NAME);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, selectionArgs));
        if (cursor != null) {
            try {
                do {
                    users.add(createUser(cursor));
                } while (cursor.moveToNext());
            }
            finally {
                cursor.close();
            }
        }

        return users;
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Expects a top-level object whose Users array holds objects with UserId, Name and
     * RoutingModuleTypes in that order, because each field is checked once in sequence after the
     * previous one. Empty or null data does nothing.
     */
    public void save(String data) throws IOException {
        if(TextUtils.isEmpty(data))
            return;

        // Starts with room for the three known types and grows if a user lists more.
        String[] routingModuleTypes = new String[3];
        JsonParser jp = new JsonFactory().createParser(data);
        final String sql = String.format(Locale.US,"replace into %s (%s,%s,%s,%s,%s) values (?,?,?,?,?)", TABLE_NAME, KEY_USER_ID, KEY_NAME, KEY_MESSAGING, KEY_FORM, KEY_DISPATCHING);
        SQLiteStatement statement = database.get().compileStatement(sql);
        String name = null;
        long userId = 0;

        // All replaces commit together. If parsing throws, setTransactionSuccessful is never
        // reached and endTransaction rolls back every row.
        database.get().beginTransaction();
        try {
            JsonToken current;

            // The first pass reads the opening brace and then the first field name. After the
            // Users array is consumed, the next token is the closing brace, which ends the loop.
            while (true) {
                current = jp.nextToken();
                if(current == JsonToken.END_OBJECT)
                    break;
                String fieldName;
                current = jp.nextToken();
                fieldName = jp.getCurrentName();
                if (fieldName == null)
                    break;

                if("Users".equals(fieldName)) {
                    current = jp.nextToken(); // move to [, or null
                    // Sending Users array
                    while (true) {
                        current = jp.nextToken(); // move to (or ]
                        if(current == JsonToken.END_ARRAY)
                            break;
                        // Within one user, the first token read is the field name and the second
                        // is its value, on which getCurrentName still reports the field, so UserId
                        // 5 is read there. Name and RoutingModuleTypes follow in the same pass,
                        // and the next pass meets the user's closing brace.
                        while (true) {
                            current = jp.nextToken();
                            if(current == JsonToken.END_OBJECT)
                                break;

                            current = jp.nextToken();
                            fieldName = jp.getCurrentName();
                            if (fieldName != null) {
                                if ("UserId".equals(fieldName)) {
                                    userId = jp.getLongValue();
                                    current = jp.nextToken();
                                    fieldName = jp.getCurrentName();
                                }

                                if ("Name".equals(fieldName)) {
                                    current = jp.nextToken();
                                    name = jp.getText();
                                    current = jp.nextToken();
                                    fieldName = jp.getCurrentName();
                                }

                                if ("RoutingModuleTypes".equals(fieldName)) {
                                    for (int i = 0; i < routingModuleTypes.length; i++)
                                        routingModuleTypes[i] = null;

                                    // A null instead of an array leaves every slot null, so all
                                    // three flags are stored as 0.
                                    current = jp.nextToken(); // move to [, or null
                                    int count = 0;
                                    if (current == JsonToken.START_ARRAY)
                                    while (true) {
                                        current = jp.nextToken(); // move to " or ]
                                        if (current == JsonToken.END_ARRAY)
                                            break;
                                        // A fourth entry grows the array to length 4, adding one
                                        // slot per extra entry.
                                        if (count == routingModuleTypes.length)
                                            routingModuleTypes = Arrays.copyOf(routingModuleTypes, count + 1);
                                        routingModuleTypes[count++] = jp.getText();
                                    }
                                }
                            }
                        }

                        // Writes one row per user object. Each flag is 1 when the matching type
                        // name appeared in RoutingModuleTypes.
                        statement.bindLong(1, userId);
                        statement.bindString(2, name);
                        statement.bindLong(3, hasRoutingModuleType(routingModuleTypes, ModuleType.Messaging) ? 1 : 0);
                        statement.bindLong(4, hasRoutingModuleType(routingModuleTypes, ModuleType.Form) ? 1 : 0);
                        statement.bindLong(5, hasRoutingModuleType(routingModuleTypes, ModuleType.Dispatching) ? 1 : 0);
                        statement.executeInsert();
                    }
                }
            }

            database.get().setTransactionSuccessful();
        }
        finally {
            statement.close();
            database.get().endTransaction();
            jp.close();
        }
    }

    /**
     * Counts rows whose user_id is in the comma-separated list, which goes straight into the SQL.
     * Returns 0 when checkCursor yields no cursor, and otherwise reads the count from the current
     * row without moving.
     */
    public int usersExistCount(String userIdsCsv) {
        int count = 0;
        String sql = String.format(Locale.US,"select count(*) from %s where %s in (%s)", TABLE_NAME, KEY_USER_ID, userIdsCsv);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                count = cursor.getInt(0);
            }
            finally {
                cursor.close();
            }
        }
        return count;
    }
}
