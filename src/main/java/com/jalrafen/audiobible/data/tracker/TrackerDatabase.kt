/*
 * Room database with three tables (tracker rows, per-book rows and name/value properties) and one
 * DAO per table. The companion keeps a single instance for the process: it is built lazily from
 * the application context, and destroyDatabase drops it so the next call builds a new one.
 */
package com.jalrafen.audiobible.data.tracker

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TrackerInfo::class, TrackerBookInfo::class, TrackerProperty::class], version = 2)
abstract class TrackerDatabase : RoomDatabase() {
    abstract fun trackerInfoDao(): TrackerInfoDao
    abstract fun trackerBookInfoDao(): TrackerBookInfoDao
    abstract fun trackerPropertiesDao(): TrackerPropertyDao
    companion object {
        private var INSTANCE : TrackerDatabase? = null
        /**
         * Passing the application context means the cached instance never keeps an activity alive.
         */
        fun getTrackerDatabase(context: Context): TrackerDatabase {
            if (INSTANCE == null) {
                synchronized(TrackerDatabase::class) {
                    INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        TrackerDatabase::class.java, "TrackerDatabase.db"
                    ).build()
                }
            }
            return INSTANCE!!
        }
        fun destroyDatabase() {
            INSTANCE = null
        }
    }
    /**
     * Opens the readable database through Room's helper and returns its SQLite user version as
     * text; if no handle comes back, the safe call makes the result the text "null".
     */
    val version: String get() {
        return this.openHelper.readableDatabase?.version.toString()
    }
}
