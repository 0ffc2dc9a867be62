/*
 * Deletes leftover files whose names start with the temp prefix. It first clears the form HTML
 * folder. Then, only while the user database is open and a user is logged in, it clears the user
 * folder and removes empty directories there. Exceptions stop the rest of the pass and are logged,
 * not thrown.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import com.sollaren.customappbuilder.data.DataAccess
import java.io.File
import org.slf4j.LoggerFactory

class FileCleaner(private val context: Context) {
    companion object {
        private val Log = LoggerFactory.getLogger(FileCleaner::class.java)
        private const val TEMP_FILE_PREFIX = "temp_"
    }

    fun clean() {
        Log.debug("clean(): Start")
        try {

            //  Clean temp html files
            Log.debug("clean(): Cleaning temp html files")
            // walk() goes top-down and includes the root. Only regular files with the prefix are
            // deleted, and a file that can't be deleted stays in place without error.
            File(Utilities.getFormHtmlPath(context).absolutePath).walk().forEach { file: File ->
                if (file.isFile && file.name.startsWith(TEMP_FILE_PREFIX)) {
                    Log.debug("clean(): Deleting ${file.absolutePath}")
                    file.delete()
                }
            }

            //  Clean temp form files
            val dataAccess = DataAccess.getInstance()
            // The user folder is touched only when the database is open and a session is active,
            // so a logged-out state skips both passes below.
            if (dataAccess.isUserDatabaseOpen && dataAccess.isLoggedIn) {
                Log.debug("clean(): Cleaning temp form files")
                val userFolder = File(Utilities.getUserFolderPath(context))
                userFolder.walk().forEach { file: File ->
                    if (file.isFile && file.name.startsWith(TEMP_FILE_PREFIX)) {
                        Log.debug("clean(): Deleting ${file.absolutePath}")
                        file.delete()
                    }
                }

                //  Clean empty folders
                Log.debug("clean(): Cleaning empty form folders")
                // This runs after the file pass so that folders emptied by it are found. Because
                // the walk is top-down, a parent whose only children are empty folders is checked
                // before they are deleted, so it survives until a later clean().
                userFolder.walk().forEach { folder: File ->
                    if (folder.isDirectory && folder.listFiles().isEmpty()) {
                        Log.debug("clean(): Deleting ${folder.absolutePath}")
                        folder.delete()
                    }
                }
            }

        } catch (e: Exception) {
            Log.error("clean(): ", e)
        }
        Log.debug("clean(): Finish")
    }
}
