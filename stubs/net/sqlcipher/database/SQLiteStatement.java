/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement. SQLCipher's engine
 * is native Android code that does not load on the JVM, so this stand-in hands the work on to
 * android.database.sqlite (plain, unencrypted SQLite).
 */
package net.sqlcipher.database;

/**
 * A compiled statement, handed on to android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void close() {
        statement.close();
    }
}
