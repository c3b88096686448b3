/*
 * Owns the SQLite file behind the sync store: a process-wide singleton helper created on first
 * request and discarded by close, so the next request builds a fresh one. Opening turns on
 * write-ahead logging, a new file gets the SyncItems and Properties tables, and any version
 * upgrade drops both tables and recreates them empty, losing all stored items and properties.
 */
package com.jalrafen.audiobible.data.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import kotlin.io.use

class SyncDatabaseHelper(ctx: Context, version: Int)
    : ManagedSQLiteOpenHelper(ctx, SyncDatabase.DB_NAME, null, version) {
    
    companion object {
        private const val DATABASE_VERSION = 1
        
        private const val SYNC_ITEMS_TABLE_NAME = "SyncItems"
        private const val SYNC_PROPERTIES_TABLE_NAME = "Properties"

        private var instance: SyncDatabaseHelper? = null

        /**
         * Synchronized so concurrent first calls build only one helper; the application context is
         * kept so the singleton holds no shorter-lived context.
         */
        @Synchronized
        fun instance (context: Context): SyncDatabaseHelper {
            if (instance == null) {
                instance = SyncDatabaseHelper(context.applicationContext, DATABASE_VERSION)
            }

            return instance!!
        }

        @Synchronized
        fun close() {
            instance?.close()
            instance = null
        }

        /**
         * Reads the schema version of any database file without going through the singleton; use
         * closes the handle after the read.
         */
        fun getDBVersionFromFile(dbPath: String): Int {
            // flag 1 opens the file read-only
            val db = SQLiteDatabase.openDatabase(dbPath, null, 1)

            return db.use {
                it.version
            }
        }



        /**
         * ID is the key saveSyncItem updates by; name and itemType carry no uniqueness constraint
         * here, unlike name in Properties.
         */
        private const val SYNC_ITEMS_TABLE_CREATE_SQL =
            "CREATE TABLE `${SYNC_ITEMS_TABLE_NAME}` (\n" +
                "\t`ID`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                "\t`data`\tTEXT,\n" +
                "\t`file`\tINTEGER,\n" +
                "\t`isGone`\tINTEGER,\n" +
                "\t`itemID`\tTEXT,\n" +
                "\t`itemType`\tTEXT,\n" +
                "\t`localFilename`\tTEXT,\n" +
                "\t`name`\tTEXT,\n" +
                "\t`requiresSync`\tINTEGER,\n" +
                "\t`tags`\tTEXT,\n" +
                "\t`timestamp`\tTEXT\n" +
                ");"

        private const val PROPERTIES_TABLE_CREATE_SQL =
            "CREATE TABLE `${SYNC_PROPERTIES_TABLE_NAME}` (\n" +
                "\t`ID`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                "\t`name`\tTEXT NOT NULL UNIQUE,\n" +
                "\t`value`\tTEXT NOT NULL\n" +
                ")"
    }

    /**
     * Write-ahead logging is enabled on every open, before the superclass callback runs.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        db?.enableWriteAheadLogging()
        super.onOpen(db)
    }

    override fun onCreate(db: SQLiteDatabase?) {
        try {
            db?.execSQL(SYNC_ITEMS_TABLE_CREATE_SQL)
            db?.execSQL(PROPERTIES_TABLE_CREATE_SQL)
        }
        catch (e: Exception) {

        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $SYNC_ITEMS_TABLE_NAME")
        db?.execSQL("DROP TABLE IF EXISTS $SYNC_PROPERTIES_TABLE_NAME")
        onCreate(db)
    }
}
