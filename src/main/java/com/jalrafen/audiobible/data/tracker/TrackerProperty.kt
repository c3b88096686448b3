/*
 * Room entity holding one named string setting, with an ID generated on insert.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TrackerProperty(
    @PrimaryKey(autoGenerate = true) var ID: Long,
    var name: String,
    var value: String
)
