/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException. SQLCipher's engine is native
 * Android code that does not load on the JVM, so this stand-in hands the work on to
 * android.database.sqlite (plain, unencrypted SQLite).
 */
package net.sqlcipher;

/**
 * Thrown by the stand-in's queries when the SQL fails.
 */
public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
