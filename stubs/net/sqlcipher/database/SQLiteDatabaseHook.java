/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook. SQLCipher's
 * engine is native Android code that does not load on the JVM, so this stand-in hands the work on
 * to android.database.sqlite (plain, unencrypted SQLite). The app always passes null for it.
 */
package net.sqlcipher.database;

/**
 * Hook around keying a database; the stand-in keys nothing, so it has no members.
 */
public interface SQLiteDatabaseHook {
}
