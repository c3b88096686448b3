/*
 * Room entity for SYNC_PROPERTY rows, each a string value stored under a name.
 */
package com.jalrafen.audiobible.data.sync

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(
    tableName = "SYNC_PROPERTY")
data class SyncProperty (
    @PrimaryKey(autoGenerate = true) var ID : Long,
    var name : String,
    var value: String,
)
