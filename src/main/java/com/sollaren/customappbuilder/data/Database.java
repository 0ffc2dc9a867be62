/*
 * Opens or creates a SQLCipher-encrypted database file in the app's database directory, protected
 * by the given password. Table classes reach the connection through the synchronized get().
 * Per-table schema versions are delegated to a VersionTable built on this instance. After close(),
 * get() returns null.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollaren.customappbuilder.main.MainApp;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Database
{
    /**
     * Equals 2 MiB.
     */
    public static final int MAX_CURSOR_WINDOW_SIZE = 2 * 1024 * 1024;

    private static final Logger Log = LoggerFactory.getLogger(Database.class);

    private static final int MAX_DB_OPEN_ATTEMPTS = 5;

    ////////////////////////
    // instance vars
    ////////////////////////

    private SQLiteDatabase mDatabase;
    private VersionTable versionTable;

    ////////////////////////
    // constructors
    ////////////////////////

    public Database(String name, String password)
    {
        if (TextUtils.isEmpty(password))
            throw new IllegalArgumentException("Database password must be specified");

        // The name always gets an "encrypted_" prefix and a ".db" suffix unless it already ends in
        // ".db": "app" and "app.db" both become "encrypted_app.db".
        String dbName = "encrypted_" + name + (name.endsWith(".db") ? "" : ".db");
        Context context = MainApp.getAppContext();
        mDatabase = getDatabase(context, dbName, password);
        // Created last so mDatabase is already open when this instance is handed to VersionTable.
        versionTable = new VersionTable(this);
    }

    ////////////////////////
    // private methods
    ////////////////////////

    private SQLiteDatabase getDatabase(Context context, String dbName, String password)
    {
        // SQLCipher's native libraries must be loaded before any database can be opened.
        SQLiteDatabase.loadLibs(context);

        File dbPath = context.getDatabasePath(dbName);
        File parentDir = new File(dbPath.getParent());

        // mkdir creates only the immediate parent directory, which the open call below needs to
        // exist.
        if(!parentDir.exists())
            parentDir.mkdir();

        return SQLiteDatabase.openOrCreateDatabase(
                dbPath,
                password,
                null,
                null,
                new DatabaseErrorHandler() {
                    // Corruption is only logged here; the database is neither deleted nor
                    // reopened.
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                        Log.error("getDatabase(): Corruption detected in database");
                    }
                });
    }

    /**
     * Returns the first column of the first row as a string, or an empty string when there are no
     * rows or columns or the query throws.
     */
    private String singleValueFromQuery(SQLiteDatabase db, String query)
    {
        String temp="";
        try
        {
            Cursor cursor = db.rawQuery(query, new String[]{});
            if (cursor != null)
            {

                try
                {
                    if (cursor.getCount() > 0 && cursor.getColumnCount() > 0)
                    {
                        cursor.moveToFirst();
                        temp = cursor.getString(0);
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        catch (SQLException | IllegalArgumentException e)
        {
            Log.debug("singleValueFromQuery()", e);
        }

        return temp;
    }

    ////////////////////////
    // public methods
    ////////////////////////

    public synchronized void close()
    {
        // Setting the field to null makes close idempotent and makes get() return null afterwards.
        if (mDatabase != null)
        {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public synchronized SQLiteDatabase get()
    {
        return mDatabase;
    }

    public String getCipherProvider()
    {
        return singleValueFromQuery(get(), "PRAGMA cipher_provider_version;");
    }

    public String getDatabaseEngineVersion()
    {
        // Returns a fixed literal instead of querying the engine.
        return "4.2.0";
    }

    public int getTableVersion(String tableName)
    {
        return versionTable.getTableVersion(tableName);
    }

    public int setTableVersion(String tableName, int version)
    {
        return versionTable.setTableVersion(tableName, version);
    }

}
