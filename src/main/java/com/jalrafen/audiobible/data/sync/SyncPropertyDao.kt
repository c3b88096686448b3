/*
 * Room DAO for SYNC_PROPERTY name/value rows; setProperty combines lookup, insert and update into
 * one upsert by name.
 */
package com.jalrafen.audiobible.data.sync

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Keep
@Dao
interface SyncPropertyDao {
    @Query("SELECT * FROM SYNC_PROPERTY WHERE name = :name")
    fun getProperty(name: String) : SyncProperty?

    @Delete
    fun deleteProperty(property: SyncProperty)

    @Update
    fun updateProperty(property: SyncProperty)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertProperty(property: SyncProperty): Long

    fun setProperty(name: String, value: String ) {
        var property: SyncProperty? = getProperty(name)
        if (property == null) {
            property = SyncProperty(0L, name, value)
        }

        property?.value = value

        // IGNORE makes inserting an existing ID, say 5, return -1, so the code falls through to
        // the update; a new row with ID 0 gets a fresh positive key and skips the update.
        if (insertProperty(property!!) <= 0) {
            updateProperty(property)
        }
    }
}
