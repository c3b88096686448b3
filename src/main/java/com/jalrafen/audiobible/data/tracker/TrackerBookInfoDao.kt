/*
 * Room access to the tracker_bookinfo table, looked up by tracker and book number. saveBookInfo
 * chooses between insert and update from the row's ID.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackerBookInfoDao {
    @Query("SELECT * FROM tracker_bookinfo WHERE localTrackerID = :localTrackerID AND book = :book LIMIT 1")
    fun fetchTrackerBookInfoItem(localTrackerID: Long, book: Int): TrackerBookInfo?

    @Query("SELECT * FROM tracker_bookinfo WHERE localTrackerID = :localTrackerID")
    fun fetchRequiredTrackerBookInfoList(localTrackerID: Long): List<TrackerBookInfo>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrackerBookInfoItem(item: TrackerBookInfo): Long

    @Update
    fun updateTrackerBookInfoItem(item: TrackerBookInfo)

    /**
     * An ID of zero or below marks a row not yet stored, as createTrackerBookInfo builds it. The
     * generated ID is written back onto the object, so a second save updates that row.
     */
    fun saveBookInfo(bookInfo: TrackerBookInfo) {
        if (bookInfo.ID <= 0L) {
            bookInfo.ID = insertTrackerBookInfoItem(bookInfo)
        } else {
            updateTrackerBookInfoItem(bookInfo)
        }
    }
}
