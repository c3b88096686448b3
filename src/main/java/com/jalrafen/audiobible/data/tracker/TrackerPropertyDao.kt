/*
 * Room DAO for named string properties; setProperty builds an upsert from a lookup, an insert and
 * an update.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackerPropertyDao {
    @Query("select * from TrackerProperty where name = :name")
    fun getProperty(name: String): TrackerProperty?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertProperty(property: TrackerProperty): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun updateProperty(property: TrackerProperty)

    @Delete
    fun deleteProperty(property: TrackerProperty)

    fun setProperty(name: String, value: String) {
        var prop = getProperty(name)
        if (prop == null) {
            prop = TrackerProperty(0, name, value)
        }

        prop.value = value
        // A new property has ID 0 and is inserted. A found one keeps its existing ID, so the
        // IGNORE insert conflicts on the primary key and returns -1, and the update then writes
        // the new value.
        if (insertProperty(prop) <= 0) {
            updateProperty(prop)
        }
    }
}
