/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteConstraintException. SQLCipher's
 * engine is native Android code that does not load on the JVM, so this stand-in hands the work on
 * to android.database.sqlite (plain, unencrypted SQLite).
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * Thrown by SQLiteDatabase.insertOrThrow when a row breaks a constraint, such as a duplicate key.
 */
public class SQLiteConstraintException extends SQLException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
