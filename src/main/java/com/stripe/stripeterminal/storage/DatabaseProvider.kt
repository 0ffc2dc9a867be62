/*
 * Holds one process-wide Room database, built from the application context with all registered
 * migrations. getInstance returns null until createInstance has run. destroyInstance closes the
 * database and clears it, so a later createInstance builds a new one.
 */
package com.stripe.stripeterminal.storage

import android.content.Context
import androidx.room.Room
import com.stripe.core.stripeterminal.storage.Migrations
import com.stripe.core.stripeterminal.storage.StripeTerminalDatabase

object DatabaseProvider {
    @Volatile private var database: StripeTerminalDatabase? = null

    fun getInstance() = database

    fun createInstance(context: Context) {
        if (database == null) {
            synchronized(StripeTerminalDatabase::class) {
                // Rechecked under the lock so that two threads that both saw null build only one
                // database.
                if (database != null) return
                database =
                    Room.databaseBuilder(
                            context.applicationContext,
                            StripeTerminalDatabase::class.java,
                            "stripe_terminal.db"
                        )
                        .addMigrations(*Migrations.allMigrations)
                        .build()
            }
        }
    }

    fun destroyInstance() {
        database?.close()
        database = null
    }
}
