/*
 * Converts one book's reading progress between the local TrackerBookStatus and a flat string-keyed
 * map exchanged with the server. toServerFormat writes six fixed keys, and fromServerFormat reads
 * the same keys back. fromTrackerBookStatus collapses the chapter flag list into a single string.
 */
package com.jalrafen.audiobible.data.tracker

data class BookStatusDTO(
    var bookNumber: Int,
    var chapterCount: Int,
    var chapterFlags: String,
    var completed: Boolean,
    var trackerId: String,
    var timestamp: String
) {
    fun toServerFormat(): Map<String, Any> {
        return mapOf(
            "trackerID" to trackerId,
            "bookNumber" to bookNumber,
            "chapterCount" to chapterCount,
            "chapterFlags" to chapterFlags,
            "completed" to completed,
            "timestamp" to timestamp
        )
    }

    companion object {
        fun fromServerFormat(data: Map<String, Any?>): BookStatusDTO? {
            // Each safe cast yields null when its key is missing or holds another type; a number
            // that was decoded as a Long or Double fails the Int cast.
            val trackerId = data["trackerID"] as? String
            val chapterFlags = data["chapterFlags"] as? String
            val bookNumber = data["bookNumber"] as? Int
            val chapterCount = data["chapterCount"] as? Int
            val completed = data["completed"] as? Boolean
            val timestamp = data["timestamp"] as? String

            // A single missing or mistyped field rejects the whole map instead of filling a
            // default.
            return if (trackerId != null && chapterFlags != null && bookNumber != null
                && chapterCount != null && completed != null && timestamp != null
            ) {
                BookStatusDTO(bookNumber, chapterCount, chapterFlags, completed, trackerId, timestamp)
            } else {
                null
            }
        }

        fun fromTrackerBookStatus(book: TrackerBookStatus): BookStatusDTO? {
            // Only books that have at least one chapter flag and a non-empty server ID are sent.
            return if (book.chapterFlags.isNotEmpty() && !book.trackerServerID.isNullOrEmpty()) {
                BookStatusDTO(
                    book.bookNumber,
                    book.chapterCount,
                    book.chapterFlags.joinToString(""),
                    book.completed,
                    book.trackerServerID ?: "",
                    book.trackerTimestamp ?: ""
                )
            } else {
                null
            }
        }
    }
}
