package com.sollaren.customappbuilder.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences
import com.sollaren.customappbuilder.utilities.Utilities
import java.io.File
import java.io.FileInputStream
import net.sqlcipher.database.SQLiteDatabase
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.slf4j.LoggerFactory

/*
 * Migrates existing data (binary files, shared preferences, databases and files)
 * to encrypted storage, once.
 */
class DataUpdater(private val context: Context, private val encryptDecrypt: EncryptDecrypt) {

  /*
    Call this method to update any data that needs updating.
    The migration runs only if no update time has been stored yet.

    For telemetry, the total migration time is recorded.
   */
  fun update() {
    Log.debug("update(): Start")
    val dataUpdatedAt = getDataUpdatedAt()
    if (dataUpdatedAt == null) {

      // Start migration
      val startTimeMs = System.currentTimeMillis()
      // Pictures are moved into the user data folder before encryptFiles runs, so the moved files
      // are encrypted too.
      migrateBinaryData()
      encryptSharedPreferences()
      encryptDatabases()
      encryptFiles()
      // The timestamp is written only after every step returns, so an exception in any step leaves
      // it unset and the whole migration runs again on the next call; each step therefore has to
      // be safe to repeat.
      setDataUpdatedAt(System.currentTimeMillis())

      // Report migration timings
      val timeToMigrateMs = System.currentTimeMillis() - startTimeMs
      Analytics.encryptionMigration(mapOf(
        "timeToMigrateMs" to timeToMigrateMs
      ))
    }
    else {
      Log.debug("update(): Data already updated at {}", dataUpdatedAt)
    }
    Log.debug("update(): Finish")
  }

  /* Exports a plain SQLite database into an encrypted copy keyed with the given password,
     then deletes the plain database. Other files are renamed with the encryption prefix. */
  private fun encryptDatabase(databaseName: String, password: String) {
    Log.debug("encryptDatabase(): Start, database={}", databaseName)
    val encryptedName = "$ENCRYPTION_PREFIX$databaseName"
    val encryptedDatabaseFile = context.getDatabasePath(encryptedName)
    // Only ".db" files with a plain SQLite header are exported; journal, WAL and already encrypted
    // files fall to the rename branch.
    if (isStandardSqliteDb(databaseName)) {
      Log.debug("encryptDatabase(): Encrypting")
      // An empty password opens the file as plain SQLite.
      val db = getDatabase(context, databaseName, "")
      // A strange migration issue has occurred that we need to report to analytics.
      // But in this case, we can recover gracefully.
      val encryptedFileExists = encryptedDatabaseFile.exists()
      if (encryptedFileExists) {
        val encryptionMigrationIssueMessage = "encryptDatabase(): $encryptedName exists before migration"
        Analytics.encryptionMigrationIssue(mapOf(
          "errorMsg" to encryptionMigrationIssueMessage
        ))
        // The leftover copy is removed so the export writes into a fresh file.
        context.deleteDatabase(encryptedName)
      }
      // The ATTACH creates the encrypted file keyed with the password, and sqlcipher_export copies
      // schema and data into it.
      db.rawExecSQL("ATTACH DATABASE '${encryptedDatabaseFile.absolutePath}' AS encrypted KEY '$password'")
      db.rawExecSQL("select sqlcipher_export('encrypted')")
      db.rawExecSQL("DETACH DATABASE encrypted")
      db.close()
      Log.debug("encryptDatabase(): Encrypted")
      // The plain database is deleted only after the export and close; if deletion fails, the
      // throw keeps the timestamp unset.
      if (!context.deleteDatabase(databaseName)) {
        throw IllegalStateException("Could not delete database: $databaseName")
      }
    }
    else {
      // If the DB is already encrypted or is a journal/wal DB file, we just want to rename it.
      if (context.getDatabasePath(databaseName).exists()) {
        Log.debug("encryptDatabase(): Already encrypted or is DB temp file, renaming to {}", encryptedName)
        // The prefixed name keeps side files paired with their database, e.g. 12.db-journal
        // becomes encrypted_12.db-journal.
        context.getDatabasePath(databaseName).renameTo(encryptedDatabaseFile)
      }
    }
    Log.debug("encryptDatabase(): Finished, database={}", encryptedName)
  }

  /* Encrypt the util database and all database files whose names start with a digit. */
  private fun encryptDatabases() {
    Log.debug("encryptDatabases(): Start")
    val password = DataAccess.getDatabasePassword()
    var allEncrypted = true
    if (context.getDatabasePath(UTIL_DATABASE_NAME).exists()) {
      encryptDatabase(UTIL_DATABASE_NAME, password)
      allEncrypted = false
    }

    val databases = context.databaseList()
    if (databases != null) {
      databases.forEach { db ->
        if (db[0].isDigit()) {
          encryptDatabase(db, password)
          allEncrypted = false
        }
      }
    }
    if (allEncrypted) {
      Log.debug("encryptDatabases(): Already encrypted or empty")
    }
    Log.debug("encryptDatabases(): Finish")
  }

  private fun encryptFile(path: String) {
    Log.debug("encryptFile(): Start, file={}", path)
    val file = File(path)
    // The encrypted copy sits beside the source, e.g. forms/a.html becomes forms/encrypted_a.html.
    val encryptedPath = "${file.parent}/$ENCRYPTION_PREFIX${file.name}"
    encryptDecrypt.encryptFile(path, encryptedPath, true)
    Log.debug("encryptFile(): Finish, file={}", encryptedPath)
  }

  /* Encrypt all non-encrypted files in the form HTML, forms and user data locations. */
  private fun encryptFiles() {
    Log.debug("encryptFiles(): Start")
    encryptFolder(Utilities.getFormHtmlPath(context).absolutePath)
    encryptFolder("${context.filesDir.absolutePath}/$FORMS_FOLDER_NAME")
    encryptUserFolders("${context.filesDir.absolutePath}$USER_DATA_PATH")
    Log.debug("encryptFiles(): Finish")
  }

  private fun encryptFolder(folderPath: String) {
    Log.debug("encryptFolder(): Start, folder={}", folderPath)
    // listFiles returns null for a missing folder, so nothing is done; prefixed files are skipped,
    // which keeps repeat runs from encrypting twice.
    File(folderPath).listFiles()?.forEach { file ->
      if (!file.name.startsWith(ENCRYPTION_PREFIX)) {
        encryptFile(file.absolutePath)
      }
      else {
        Log.debug("encryptFolder(): Already encrypted, file={}", file.name)
      }
    }
    Log.debug("encryptFolder(): Finish")
  }

  /* Encrypt all values needed to be encrypted. */
  private fun encryptSharedPreferences() {
    Log.debug("encryptSharedPreferences(): Start")
    val sharedPreferences = getEncryptedSharedPreferences()
    val unencryptedSharedPreferences = getSharedPreferences()

    // If the stored access token expiry cannot be read as a long, the old store cannot be migrated.
    try {
      // SharedPreferences.getLong throws ClassCastException when the key holds another type, so
      // this read only probes the stored type.
      unencryptedSharedPreferences.getLong(ACCESS_TOKEN_EXPIRES_KEY, -1L)
    } catch (ex: ClassCastException) {
      // Mark as encrypted; the data cannot be read, so nothing is migrated.
      val editor = sharedPreferences.edit()
      // Setting the flag makes the copy block below skip, so nothing from the old store is carried
      // over.
      editor.putBoolean(SHARED_PREF_ENCRYPTED_KEY, true)
      editor.commit()
    }

    // The flag lives in the encrypted store and is committed together with the copied values, so a
    // repeat run does not copy them again.
    if (!sharedPreferences.getBoolean(SHARED_PREF_ENCRYPTED_KEY, false)) {
      val editor = sharedPreferences.edit()
      unencryptedSharedPreferences.getString(USER_NAME_KEY, null)?.let { value ->
        editor.putString(USER_NAME_KEY, value)
      }
      unencryptedSharedPreferences.getString(USER_DATABASE_NAME_KEY, null)?.let { value ->
        editor.putString(USER_DATABASE_NAME_KEY, value)
      }
      unencryptedSharedPreferences.getString(LOGIN_ERROR_KEY, null)?.let { value ->
        editor.putString(LOGIN_ERROR_KEY, value)
      }
      // -1 marks an absent value, so a stored -1 is not copied; the same holds for the two longs
      // below.
      val cabApiDomainIndex = unencryptedSharedPreferences.getInt(CAB_API_DOMAIN_INDEX_KEY, -1)
      if (cabApiDomainIndex != -1) {
        editor.putInt(CAB_API_DOMAIN_INDEX_KEY, cabApiDomainIndex)
      }
      unencryptedSharedPreferences.getString(REFRESH_TOKEN_KEY, null)?.let { refreshToken ->
        editor.putString(REFRESH_TOKEN_KEY, refreshToken)
      }
      unencryptedSharedPreferences.getString(ACCESS_TOKEN_KEY, null)?.let { accessToken ->
        editor.putString(ACCESS_TOKEN_KEY, accessToken)
      }
      val expires = unencryptedSharedPreferences.getLong(ACCESS_TOKEN_EXPIRES_KEY, -1L)
      if (expires != -1L) {
        editor.putLong(ACCESS_TOKEN_EXPIRES_KEY, expires)
      }
      val sessionId = unencryptedSharedPreferences.getLong(SESSION_ID_KEY, -1L)
      if (sessionId != -1L) {
        editor.putLong(SESSION_ID_KEY, sessionId)
      }
      // loggedIn is always written, as false when the old store lacks it.
      editor.putBoolean(LOGGED_IN_KEY, unencryptedSharedPreferences.getBoolean(LOGGED_IN_KEY, false))
      editor.putBoolean(SHARED_PREF_ENCRYPTED_KEY, true)
      editor.commit()
    }
    else {
      Log.debug("encryptSharedPreferences(): Already encrypted")
    }

    Log.debug("encryptSharedPreferences(): Finish")
  }

  /* Encrypt files in the digit-named subfolders of a user folder. */
  private fun encryptUserFolder(userFolderPath: String) {
    Log.debug("encryptUserFolder(): Start, folder={}", userFolderPath)
    File(userFolderPath).listFiles()?.forEach { folder ->
      if (folder.isDirectory && folder.name[0].isDigit()) {
        encryptFolder(folder.absolutePath)
      }
    }
    Log.debug("encryptUserFolder(): Finish")
  }

  /* Encrypt the digit-named user folders under the user data path. */
  private fun encryptUserFolders(userDataPath: String) {
    Log.debug("encryptUserFolders(): Start")
    // Expected layout is userdata/<digit folder>/<digit folder>/files; only that second level is
    // encrypted.
    File(userDataPath).listFiles()?.forEach { folder ->
      if (folder.isDirectory && folder.name[0].isDigit()) {
        encryptUserFolder(folder.absolutePath)
      }
    }
    Log.debug("encryptUserFolders(): Finish")
  }

  private fun getDataUpdatedAt(): String? {
    val sharedPreferences = getSharedPreferences()
    // -1 means the migration has never completed.
    val dataUpdatedAt = sharedPreferences.getLong(DATA_UPDATED_AT_KEY, -1)
    return if (dataUpdatedAt == -1L) null
    else DateTime(dataUpdatedAt).toString(ISODateTimeFormat.dateTimeNoMillis())
  }

  private fun getDatabase(context: Context, databaseName: String, password: String): SQLiteDatabase {
    // The SQLCipher native libraries must be loaded before any database is opened.
    SQLiteDatabase.loadLibs(context)
    return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(databaseName), password, null)
  }

  private fun getEncryptedSharedPreferences(): EncryptedSharedPreferences =
          EncryptedSharedPreferences(context, SHARED_PREF_KEY, encryptDecrypt)

  private fun getSharedPreferences(): SharedPreferences =
    context.getSharedPreferences(SHARED_PREF_KEY, 0)

  private fun isStandardSqliteDb(databaseName: String): Boolean {
    if (databaseName.endsWith(DATABASE_EXT)) {
      FileInputStream(context.getDatabasePath(databaseName)).use { stream ->
        val buffer = ByteArray(15)
        stream.read(buffer)
        val header = String(buffer, Charsets.UTF_8)
        Log.debug("isStandardSqliteDb(): header={}", header)
        return header == SQLITE_HEADER
      }
    }
    return false
  }

  /*
    Moves binary data from the external pictures directory into the internal user data folder,
    deleting the source once it has been copied.
   */
  private fun migrateBinaryData() {
    Log.debug("migrateBinaryData() start")
    val externalPicturePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    val destination = File(context.filesDir.absolutePath, "$USER_DATA_PATH")
    val picturesSource = externalPicturePath?.listFiles()
    var migrationIndex = 0
    var migrating = true
    // The loop repeats while the copy or the delete fails; the counter is checked before it is
    // incremented, so at most seven attempts run (index 0 through 6).
    while (migrating) { // start of migration loop
      if (externalPicturePath == null || picturesSource.isNullOrEmpty() || !externalPicturePath.canWrite()) { // we have no items or no permission to migrate (or worst case, no media)
        Log.debug("No binary files to migrate")
        break;
      }

      Log.debug("Migrating directory {} to {}", externalPicturePath, destination)
      // overwrite = true lets a retry replace files copied by an earlier attempt.
      val didCopy = externalPicturePath.copyRecursively(destination, overwrite = true)
      Log.debug("Copy operation result={}", didCopy)
      if (didCopy) {
        // delete original source, and leave.
        val didDelete = externalPicturePath.deleteRecursively()
        Log.debug("Delete operation result={}", didDelete)
        migrating = !didDelete
        if (didDelete) {
          Log.debug("Migration completed successfully.") // end point for success
        }
      }

      // stop retrying after repeated attempts
      if (migrationIndex > 5) {
        Log.error("Migration failed 5 times, Stopping migration attempts.")
        break;
      }
      ++migrationIndex
    } // end of migration loop
    Log.debug("migrateBinaryData() exit")
  }

  private fun setDataUpdatedAt(millis: Long) {
    val sharedPreferences = getSharedPreferences()
    val editor = sharedPreferences.edit()
    editor.putLong(DATA_UPDATED_AT_KEY, millis)
    editor.commit()
  }

  companion object {
    private val Log = LoggerFactory.getLogger(DataUpdater::class.java)
    private const val DATABASE_EXT = ".db"
    const val DATA_UPDATED_AT_KEY = "dataUpdatedAt"
    private const val FORMS_FOLDER_NAME = "forms"
    private const val ENCRYPTION_PREFIX = "encrypted_"
    private const val USER_DATA_PATH = "/userdata/"
    private const val SHARED_PREF_ENCRYPTED_KEY = "sharedPrefEncrypted"
    private const val USER_NAME_KEY = "userName"
    private const val USER_DATABASE_NAME_KEY = "userDatabaseName"
    private const val LOGIN_ERROR_KEY = "loginError"
    private const val CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex"
    private const val REFRESH_TOKEN_KEY = "refreshTokenKey"
    private const val ACCESS_TOKEN_KEY = "accessTokenKey"
    private const val ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey"
    private const val SESSION_ID_KEY = "sessionIdKey"
    private const val LOGGED_IN_KEY = "loggedIn"
    const val SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref"
    private const val UTIL_DATABASE_NAME = "utilDatabase.db"
    private const val SQLITE_HEADER = "SQLite format 3"
  }
}
