/*
 * Room entity for one tracker row; inserting it with ID 0 lets SQLite generate the key, and every
 * other column is nullable.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TrackerInfo(
    @PrimaryKey(autoGenerate = true) var ID:Long,
    var translation: String?,
    var template: String?,
    var isGone: Boolean?,
    var isActive: Boolean?,
    var completed: Boolean?,
    var autoCreated: Boolean?,
    var position: Int?,
    var bookCount: Int?,
    var serverID: String?,
    var name: String?,
    var requiresSync: Boolean?,
    var timestamp: String?,
)
