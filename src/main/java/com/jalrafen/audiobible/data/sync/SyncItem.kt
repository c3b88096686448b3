/*
 * Room entity for table SYNC_ITEM, one row per item; the unique index over itemType and name
 * allows at most one row per pair, and SyncItemDao uses that pair to look items up.
 */
package com.jalrafen.audiobible.data.sync

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Keep
@Entity(
    tableName = "SYNC_ITEM",
    indices = [Index(value = ["itemType", "name"], unique = true)])
data class SyncItem (
    @PrimaryKey(autoGenerate = true) var ID : Long,
    var data : String?,
    var file : Boolean?,
    var isGone : Boolean?,
    var itemID: String?,
    var itemType: String?,
    var localFilename: String?,
    var name : String?,
    var requiresSync: Boolean?,
    var tags : String?,
    var timestamp: String?,
)
