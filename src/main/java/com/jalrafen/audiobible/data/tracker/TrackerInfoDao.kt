/*
 * Room DAO for tracker rows. List queries are sorted by position, and single rows are looked up by
 * ID, either as one-shot reads or as Flows that re-emit when the table changes. It also inserts,
 * updates and deletes rows, and saveTrackerInfoItem chooses between insert and update.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface TrackerInfoDao {
    @Query("select * from TrackerInfo order by position")
    fun fetchRequiredTrackerInfoList(): List<TrackerInfo>

    /**
     * When skipDeleted is false, the second test is true for every row, so rows with isGone set
     * are included too; when it is true, only rows with isGone equal to 0 pass.
     */
    @Query("select * from TrackerInfo where (isGone=0 or :skipDeleted=0) order by position")
    fun fetchTrackers(skipDeleted: Boolean): List<TrackerInfo>

    @Query("select * from TrackerInfo where (isGone=0 or :skipDeleted=0) order by position")
    fun fetchTrackersForDynamicUpdate(skipDeleted: Boolean): Flow<List<TrackerInfo>>

    @Query("select * from TrackerInfo where ID = :id")
    fun fetchTrackerInfo(id:Long): TrackerInfo?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertTrackerInfoItem(item: TrackerInfo): Long

    @Query("select * from TrackerInfo where ID = :id")
    fun fetchTrackerInfoItem(id: Long): TrackerInfo?

    @Query("select * from TrackerInfo where ID = :id")
    fun fetchTrackerInfoItemForDynamicUpdate(id: Long): Flow<TrackerInfo?>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateTrackerInfoItem(item: TrackerInfo)

    @Delete
    fun deleteTracker(info: TrackerInfo)

    /**
     * An ID of 0 or below means the row is not stored yet, so it is inserted and the generated ID
     * is written back onto the object (for example 0 becomes 5); otherwise the row is updated in
     * place.
     */
    fun saveTrackerInfoItem(tracker: TrackerInfo): Long {
        if (tracker.ID <= 0) {
            tracker.ID = insertTrackerInfoItem(tracker)
        } else {
            updateTrackerInfoItem(tracker)
        }
        return tracker.ID
    }
}
