package com.jalrafen.audiobible.data.sync

/**
 * Builds an unsaved sync item for this type and name: ID 0 makes saveSyncItem insert it, and
 * every flag starts false.
 */
fun createSyncItem(type: String, name: String): SyncItem {
    // Text fields start as empty strings rather than null.
    return SyncItem(
        ID = 0,
        data = "",
        file = false,
        isGone = false,
        itemID = "",
        itemType = type,
        localFilename = "",
        name = name,
        requiresSync = false,
        tags = "",
        timestamp = "")
}
