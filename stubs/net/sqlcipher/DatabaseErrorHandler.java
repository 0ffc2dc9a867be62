/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseErrorHandler. SQLCipher's engine is
 * native Android code that does not load on the JVM, so this stand-in hands the work on to
 * android.database.sqlite (plain, unencrypted SQLite).
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Told when SQLite finds the database file corrupt.
 */
public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
