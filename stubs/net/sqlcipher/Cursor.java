/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor. SQLCipher's engine is native Android
 * code that does not load on the JVM, so this stand-in hands the work on to android.database.sqlite
 * (plain, unencrypted SQLite).
 */
package net.sqlcipher;

/**
 * The cursor type that the stand-in's queries return: an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
