/*
 * Stores a tree of groups in one table and hands it back as a flat list. save walks the tree depth
 * first: it inserts each group, then recurses into its sub groups with that group's id as parent
 * and the indent plus one. getList reads the rows back in row id order through createGroup, which
 * maps columns by position. Routing module types travel as comma-joined enum names.
 * groupsExistCount counts stored ids with bound parameters.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.ModuleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Holds the group tree flattened in stored order: each parent row comes before its sub groups,
 * which carry the parent's id and their depth as indent.
 */
public class GroupsTable extends Table {
    public final static String TABLE_NAME = "groups";
    private final static int TABLE_VERSION = 1;

    public final static String KEY_GROUP_ID = "group_id";
    public final static String KEY_PARENT_GROUP_ID = "parent_group_id";
    public final static String KEY_INDENT = "indent";
    public final static String KEY_NAME = "name";
    public final static String KEY_FULL_NAME = "full_name";
    public final static String KEY_ROUTING_MODULE_TYPES = "routing_module_types";

    /**
     * Every column belongs to table version 1. The SQL defaults of -1 for parent_group_id and 0
     * for indent only apply to inserts that omit them, and save always supplies both.
     */
    private TableRow[] tableDef = {
            new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_GROUP_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_PARENT_GROUP_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, -1),
            new TableRow(1, KEY_INDENT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_FULL_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_ROUTING_MODULE_TYPES, TableRow.DbType.TEXT, TableRow.Nullable.TRUE)
    };

    public GroupsTable(Database database) {
        super(database);
        // open() runs after super(database) has returned, by which point the tableDef field
        // initializer has run; an open reached from inside the base constructor would see tableDef
        // as null.
        open();
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Reads by position, matching the select in getList.
     */
    private Group createGroup(Cursor cursor) {
        Group group = new Group();
        group.setGroupId(cursor.getLong(0));
        group.setParentGroupId(cursor.getLong(1));
        group.setIndent(cursor.getInt(2));
        group.setName(cursor.getString(3));
        // A null full name becomes "" rather than null.
        group.setFullName(cursor.isNull(4) ? "" : cursor.getString(4));

        List<ModuleType> moduleTypes = new ArrayList<>();
        // The emptiness check matters because save writes "" when a group has no types, and
        // "".split(",") yields one empty piece that valueOf would reject. Each piece must exactly
        // match a ModuleType constant name or valueOf throws IllegalArgumentException; "A,B" gives
        // two types.
        if (!cursor.isNull(5) && !TextUtils.isEmpty(cursor.getString(5))) {
            for (String moduleType : cursor.getString(5).split(",")) {
                moduleTypes.add(ModuleType.valueOf(moduleType));
            }
        }
        group.setRoutingModuleTypes(moduleTypes.toArray(new ModuleType[0]));
        // Sub groups start empty: the list is flat and is not rebuilt into a tree from the parent
        // ids.
        group.setSubGroups(new ArrayList<Group>());

        return group;
    }

    /**
     * Returns every group in stored order, parents before their sub groups.
     */
    public List<Group> getList() {
        List<Group> groups = new ArrayList<>();

        // The column order here fixes the indexes createGroup reads. Ordering by the row id key
        // replays insertion order, which puts parents before their children.
        String sql = String.format(Locale.US, "select %s,%s,%s,%s,%s,%s from %s order by %s asc", KEY_GROUP_ID, KEY_PARENT_GROUP_ID,
                KEY_INDENT, KEY_NAME, KEY_FULL_NAME, KEY_ROUTING_MODULE_TYPES, TABLE_NAME, KEY_ID);
        // checkCursor returns null when there are no rows and otherwise leaves the cursor on the
        // first row, which is why the loop is a do-while.
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                do {
                    groups.add(createGroup(cursor));
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return groups;
    }

    /**
     * Counts how many of the listed ids exist; groupIdsCsv is a comma-separated list such as
     * "3,5,9".
     */
    public int groupsExistCount(String groupIdsCsv) {
        int count = 0;
        // Each id becomes one bound parameter, so "3,5,9" gives "?,?,?". With ids 3 and 9 stored
        // the result is 2, and an id repeated in the input or stored in several rows is counted
        // once.
        String[] groupIds = groupIdsCsv.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < groupIds.length; i++) {
            placeholders.append(i > 0 ? ",?" : "?");
        }
        String sql = String.format(Locale.US, "select count(distinct %s) from %s where %s in (%s)", KEY_GROUP_ID, TABLE_NAME, KEY_GROUP_ID, placeholders);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, groupIds));
        if (cursor != null) {
            try {
                count = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Saves the groups and, after each one, its sub groups one indent deeper, so that the stored
     * order puts parents first. A group without a full name gets its parent's full name and its own
     * name.
     */
    public void save(List<Group> groups, long parentGroupId, int indent, String parentFullName) {
        // A null list ends the recursion for groups that have no sub group list.
        if (groups == null) {
            return;
        }

        for (Group group : groups) {
            // The caller's Group objects are modified: parent id, indent and, when missing, full
            // name are written into them.
            group.setParentGroupId(parentGroupId);
            group.setIndent(indent);
            if (TextUtils.isEmpty(group.getFullName())) {
                // For example, parent "Sales" and name "East" give "Sales/East"; at the top level,
                // where parentFullName is empty, the result is just "East".
                group.setFullName(TextUtils.isEmpty(parentFullName) ? group.getName() : parentFullName + "/" + group.getName());
            }

            StringBuilder moduleTypes = new StringBuilder();
            if (group.getRoutingModuleTypes() != null) {
                for (ModuleType moduleType : group.getRoutingModuleTypes()) {
                    if (moduleType != null) {
                        // Null entries are skipped, and the names are joined with bare commas to
                        // match the split in createGroup.
                        moduleTypes.append(moduleTypes.length() > 0 ? "," : "").append(moduleType.name());
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put(KEY_GROUP_ID, group.getGroupId());
            values.put(KEY_PARENT_GROUP_ID, parentGroupId);
            values.put(KEY_INDENT, indent);
            values.put(KEY_NAME, group.getName());
            values.put(KEY_FULL_NAME, group.getFullName());
            values.put(KEY_ROUTING_MODULE_TYPES, moduleTypes.toString());
            // The parent is inserted before its sub groups, so its row id is smaller and getList
            // returns it first.
            database.get().insert(TABLE_NAME, null, values);

            // The full name passed down is the one derived above, so each deeper level extends its
            // parent's path.
            save(group.getSubGroups(), group.getGroupId(), indent + 1, group.getFullName());
        }
    }
}
