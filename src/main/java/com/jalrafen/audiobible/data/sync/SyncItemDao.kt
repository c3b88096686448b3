/*
 * Room DAO for SYNC_ITEM: it reads items by type and name or by sync flag, and saveSyncItem picks
 * insert or update from the row ID.
 */
package com.jalrafen.audiobible.data.sync

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Keep
@Dao
interface SyncItemDao {
    /**
     * Room stores Booleans as 1 or 0, so rows with requiresSync false or null are left out.
     */
    @Query("SELECT * FROM SYNC_ITEM WHERE itemType = :type AND requiresSync = 1")
    fun fetchRequiredSyncItemListForType(type: String): List<SyncItem>

    @Query("SELECT * FROM SYNC_ITEM WHERE itemType = :type AND name = :name")
    fun fetchSyncItem(type: String, name: String): SyncItem?

    @Update
    fun updateSyncItem(item: SyncItem)

    @Insert
    fun insertSyncItem(item: SyncItem): Long

    fun saveSyncItem(syncItem: SyncItem) {
        if (syncItem.ID <= 0) {
            // An ID of 0 or less means the row is unsaved; storing the generated key makes the
            // next save an update.
            syncItem.ID = insertSyncItem(syncItem)
        } else {
            updateSyncItem(syncItem)
        }
    }
}
