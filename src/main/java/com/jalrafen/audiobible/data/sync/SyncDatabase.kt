package com.jalrafen.audiobible.data.sync

import com.jalrafen.audiobible.app.BibleApplication
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.LongParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.StringParser
import org.jetbrains.anko.db.update

object SyncDatabase {
    const val DB_NAME = "SyncDatabase.db"

    /**
     * Reached through the Context extension, so every call returns the same helper until that
     * helper is closed.
     */
    fun getDatabase(): SyncDatabaseHelper {
        return BibleApplication.getContext().syncDatabase
    }

    fun getVersion(): Int {
        // use opens the database and runs the block with it as receiver, so version is the schema
        // version recorded in the open file.
        return getDatabase().use {
            version
            }
    }

    /**
     * Returns null when no row has this name; name is UNIQUE in Properties, so at most one row can
     * match.
     */
    fun getProperty(key: String): String? {
        var value: String? = null
        getDatabase().use {
            value = select("Properties", "value").whereSimple("name = ?", key).exec {
                parseOpt(StringParser)
            }
        }

        return value
    }

    /**
     * Acts as an upsert: the update reports how many rows it changed, and only when that is zero,
     * as for a new key, is a row inserted. Updating first keeps the UNIQUE name constraint from
     * rejecting a second insert of the same key.
     */
    fun setProperty(key: String, value: String) {
        getDatabase().use {
            val i = update(
                "Properties",
                "name" to key,
                "value" to value
            ).whereSimple("name = ?", key).exec()

            if (i <= 0)
                insert(
                    "Properties",
                    "name" to key,
                    "value" to value
                )
        }
    }

    /**
     * Never returns null. With no matching row the result is a placeholder with ID -1 and the
     * given type and name, for example fetchSyncItem("audio", "x") on an empty table gives ID -1,
     * itemType "audio", name "x" and empty strings or false elsewhere.
     */
    fun fetchSyncItem (type: String, name: String) : SyncItem {
        var item: SyncItem? = null

        getDatabase().use {
            select("SyncItems")
                .whereSimple("name = ? AND itemType = ?", name, type)
                .exec {
                    // The parser returns Unit and stores the row into item as a side effect.
                    // Integer flag columns become true for any nonzero value.
                    parseOpt(object: MapRowParser<Unit> {
                        override fun parseRow(columns: Map<String, Any?>) {
                            item = SyncItem(
                                ID = columns.getValue("ID").toString().toLong(),
                                data = columns.getValue("data").toString(),
                                file = columns.getValue("file").toString().toInt() != 0,
                                isGone = columns.getValue("isGone").toString().toInt() != 0,
                                itemID = columns.getValue("itemID").toString(),
                                itemType = columns.getValue("itemType").toString(),
                                localFilename = columns.getValue("localFilename").toString(),
                                name = columns.getValue("name").toString(),
                                requiresSync = columns.getValue("requiresSync").toString().toInt() != 0,
                                tags = columns.getValue("tags").toString(),
                                timestamp = columns.getValue("timestamp").toString()
                            )
                        }
                    })
                }

        }

        return  if (item != null) {
            item as SyncItem
        }
        else {
            SyncItem(
                ID = -1,
                data = "",
                file = false,
                isGone = false,
                itemID = "",
                itemType = type,
                localFilename = "",
                name = name,
                requiresSync = false,
                tags = "",
                timestamp = ""
            )
        }
    }

    fun saveSyncItem(syncItem: SyncItem) {
        getDatabase().use {
            // An ID of -1 marks an item without a known row, such as the placeholder from
            // fetchSyncItem. A stored row with the same type and name is reused if present.
            // Insert assigns the new row id back onto the object, so a second save of the same
            // instance updates that row instead of adding a duplicate.
            if (syncItem.ID == -1L) {
                // If several rows share the name and type, the first one returned is reused; with
                // none, ID stays -1 and the branch below inserts.
                syncItem.ID = select("SyncItems", "ID")
                    .whereSimple("name = ? AND itemType = ?", syncItem.name, syncItem.itemType)
                    .exec { parseList(LongParser).firstOrNull() } ?: -1L
            }
            if (syncItem.ID == -1L ) {
                // insert returns the new row's id, or -1 if SQLite rejects the row, in which case
                // the next save looks it up and inserts again.
                syncItem.ID =
                    insert(
                        "SyncItems",
                        "data" to syncItem.data,
                        "itemId" to syncItem.itemID,
                        "file" to syncItem.file,
                        "isGone" to syncItem.isGone,
                        "itemType" to syncItem.itemType,
                        "tags" to syncItem.tags,
                        "requiresSync" to syncItem.requiresSync,
                        "timestamp" to syncItem.timestamp,
                        "name" to syncItem.name,
                        "localFilename" to syncItem.localFilename
                    )
            }
            else {
                // The update matches on ID alone, so changing name or itemType on a fetched item
                // moves that row to the new key rather than creating another.
                update(
                    "SyncItems",
                    "data" to syncItem.data,
                    "itemId" to syncItem.itemID,
                    "file" to syncItem.file,
                    "isGone" to syncItem.isGone,
                    "itemType" to syncItem.itemType,
                    "tags" to syncItem.tags,
                    "requiresSync" to syncItem.requiresSync,
                    "timestamp" to syncItem.timestamp,
                    "name" to syncItem.name,
                    "localFilename" to syncItem.localFilename
                ).whereSimple(
                    "ID = ?",
                    syncItem.ID.toString()
                ).exec()
            }
        }
    }

    /**
     * Returns an empty list when nothing matches. The text "1" matches rows whose requiresSync was
     * stored as true, because SQLite applies the INTEGER column's affinity before comparing.
     */
    fun fetchRequiredSyncItemListForType(type: String): MutableList<SyncItem> {
        val syncList = mutableListOf<SyncItem>()

        getDatabase().use {
            select("SyncItems")
                .whereSimple(
                    "itemType = ? AND requiresSync = ?",
                    type, "1")
                .exec {
                    parseList(object : MapRowParser<Unit> {
                        override fun parseRow(columns: Map<String, Any?>) {
                            syncList.add(
                                SyncItem(
                                    ID = columns.getValue("ID").toString().toLong(),
                                    data = columns.getValue("data").toString(),
                                    file = columns.getValue("file").toString().toInt() != 0,
                                    isGone = columns.getValue("isGone").toString().toInt() != 0,
                                    itemID = columns.getValue("itemID").toString(),
                                    itemType = columns.getValue("itemType").toString(),
                                    localFilename = columns.getValue("localFilename").toString(),
                                    name = columns.getValue("name").toString(),
                                    requiresSync = columns.getValue("requiresSync").toString().toInt() != 0,
                                    tags = columns.getValue("tags").toString(),
                                    timestamp = columns.getValue("timestamp").toString()
                                    )
                            )
                        }
                    })
                }

        }
        return syncList
    }
}
