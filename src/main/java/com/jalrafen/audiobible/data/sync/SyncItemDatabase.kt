/*
 * Room database holding the SYNC_ITEM and SYNC_PROPERTY tables in SyncDatabase.db, built on first
 * request and cached in the companion's INSTANCE. Callers get the DAOs from the instance that
 * getSyncItemDatabase returns, and destroyDatabase clears the cache so the next call builds a new
 * one.
 */
package com.jalrafen.audiobible.data.sync

import android.content.Context
import androidx.annotation.Keep
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Keep
@Database(entities = [SyncItem::class, SyncProperty::class], version = 1, exportSchema = false)
abstract class SyncItemDatabase : RoomDatabase() {
    // Only one instance of the database may be used.
    companion object {
        var INSTANCE: SyncItemDatabase? = null

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }

        fun getSyncItemDatabase(
            context: Context
        ): SyncItemDatabase? {
            if (INSTANCE == null) {
                synchronized(SyncItemDatabase::class) {
                    // Built from the application context, so the cached instance does not hold an
                    // activity or service context.
                    INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        SyncItemDatabase::class.java, "SyncDatabase.db"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                }
            }
            return INSTANCE
        }

        // Drop the single instance of the database so that it can be recreated.
        fun destroyDatabase() {
            INSTANCE = null
        }
    }

    fun getVersion(): String {
        // Version of the open SQLite file as text, or the string "null" if the safe call yields
        // null.
        return openHelper.readableDatabase?.version.toString()
    }

    abstract fun syncItemDao(): SyncItemDao
    abstract fun syncPropertyDao(): SyncPropertyDao
}
