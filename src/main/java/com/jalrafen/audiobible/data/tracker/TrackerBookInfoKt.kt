/*
 * Builds an unsaved book-info row with ID 0 and no chapters done; for example, chapterCount 3
 * gives flags "000".
 */
@file:JvmName("TrackerBookInfoKt")

package com.jalrafen.audiobible.data.tracker

fun createTrackerBookInfo(
    book: Int,
    chapterCount: Int,
    localTrackerID: Long,
): TrackerBookInfo {
    return TrackerBookInfo(
        0,
        localTrackerID,
        false,
        book,
        chapterCount,
        "0".repeat(chapterCount),
        null,
        false,
        ""
    )
}
