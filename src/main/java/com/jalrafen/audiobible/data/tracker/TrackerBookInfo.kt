package com.jalrafen.audiobible.data.tracker

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a TrackerInfo row deletes all of its book-info rows, since localTrackerID references the
 * tracker's ID with CASCADE.
 */
@Entity(
    tableName = "tracker_bookinfo",
    foreignKeys = [ForeignKey(
        entity = TrackerInfo::class,
        parentColumns = ["ID"],
        childColumns = ["localTrackerID"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class TrackerBookInfo(
    @PrimaryKey(autoGenerate = true)
    var ID: Long,
    var localTrackerID: Long,
    var completed: Boolean?,
    var book: Int?,
    var chapterCount: Int?,
    var chapterFlags: String?,
    var serverID: String?,
    var requiresSync: Boolean?,
    var timestamp: String?,
)
