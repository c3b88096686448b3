/*
 * Holds one book's in-memory progress as a list of '1'/'0' chapter flags, with a completed flag
 * recomputed whenever the flags change. Chapter numbers are 1-based, and numbers out of range are
 * ignored or read as incomplete. markChapter sets requiresSync, while setChapterFlags loads stored
 * flags without setting it.
 */
package com.jalrafen.audiobible.data.tracker

/**
 * Per-book progress state.
 *
 * @property chapterCount Number of chapters in this book.
 */
class TrackerBookStatus(
    val bookNumber: Int,
    val chapterCount: Int,
    completed: Boolean = false
) {
    var completed: Boolean = completed

    var requiresSync: Boolean? = null
    var trackerServerID: String? = null
    var trackerTimestamp: String? = null
    var trackerId: Long? = null

    /** Per-chapter completion: index 0 = chapter 1. */
    var chapterFlags: MutableList<Char> =
        MutableList(chapterCount) { if (completed) '1' else '0' }

    fun isChapterComplete(chapter: Int): Boolean {
        // A completed book reports every chapter done, whatever the flags hold.
        if (completed) return true
        if (chapter !in 1..chapterCount) return false
        return chapterFlags[chapter - 1] == '1'
    }

    fun getCompletedChapters(): Int = chapterFlags.count { it == '1' }

    fun markChapter(chapter: Int, completed: Boolean) {
        if (chapter !in 1..chapterCount) return
        requiresSync = true
        chapterFlags[chapter - 1] = if (completed) '1' else '0'
        this.completed = getCompletedChapters() == chapterCount
    }

    fun setChapterFlags(flags: String) {
        // A flag string of the wrong length is discarded, and the flags are refilled from the
        // current completed state; for example, completed true with 3 chapters gives '1','1','1'.
        if (flags.length != chapterCount) {
            chapterFlags = MutableList(chapterCount) { if (completed) '1' else '0' }
            return
        }
        for (i in flags.indices) {
            chapterFlags[i] = flags[i]
        }
        completed = getCompletedChapters() == chapterCount
    }
}
