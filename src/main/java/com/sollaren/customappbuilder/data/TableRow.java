package com.sollaren.customappbuilder.data;

import java.util.Locale;

/**
 * One column of a table definition. toString() gives the column's SQL for Table.createTable(),
 * ending with a comma; primary keys are collected there into one PRIMARY KEY clause.
 * A PRIMARY_KEY column is declared INTEGER, so a single one is an alias of the row id.
 */
public class TableRow {
    public enum DbType {
        PRIMARY_KEY("INTEGER"),
        PRIMARY_KEY_TEXT("TEXT"),
        TEXT("TEXT"),
        INT("INTEGER"),
        LONG("INTEGER"),
        REAL("REAL"),
        NUMERIC("NUMERIC");

        private final String sqlType;

        DbType(String sqlType) {
            this.sqlType = sqlType;
        }
    }

    public enum Nullable {
        TRUE,
        FALSE
    }

    /**
     * Marks a column dropped in the given table version: it is left out of the new layout and not
     * copied on upgrade.
     */
    public enum Delete {
        TRUE
    }

    private final int tableVersion;
    private final String name;
    private final DbType type;
    private final Nullable nullable;
    private final Object defaultValue;
    private final boolean delete;

    public TableRow(int tableVersion, String name, DbType type, Nullable nullable) {
        this(tableVersion, name, type, nullable, null);
    }

    public TableRow(int tableVersion, String name, DbType type, Nullable nullable, Object defaultValue) {
        this.tableVersion = tableVersion;
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.delete = false;
    }

    public TableRow(int tableVersion, String name, Delete delete) {
        this.tableVersion = tableVersion;
        this.name = name;
        this.type = null;
        this.nullable = Nullable.TRUE;
        this.defaultValue = null;
        this.delete = true;
    }

    public String getName() {
        return name;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public boolean isDelete() {
        return delete;
    }

    public boolean isPrimaryKey() {
        return type == DbType.PRIMARY_KEY || type == DbType.PRIMARY_KEY_TEXT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append(' ').append(type.sqlType);

        if (nullable == Nullable.FALSE) {
            sb.append(" NOT NULL");
        }

        if (defaultValue instanceof String) {
            sb.append(" DEFAULT '").append(((String) defaultValue).replace("'", "''")).append('\'');
        } else if (defaultValue != null) {
            sb.append(String.format(Locale.US, " DEFAULT %s", defaultValue));
        }

        return sb.append(',').toString();
    }
}
