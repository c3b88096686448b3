/*
 * Builds a new, unsaved TrackerInfo with ID 0, so saveTrackerInfoItem will insert it. All flags
 * start false, position, template and serverID stay null, and timestamp starts as empty text.
 */
@file:JvmName("TrackerInfoKt")

package com.jalrafen.audiobible.data.tracker

fun createTrackerInfo(name: String, translation: String, bookCount: Int): TrackerInfo {
    return TrackerInfo(
        ID = 0,
        name = name,
        translation = translation,
        template = null,
        isGone = false,
        isActive = false,
        completed = false,
        autoCreated = false,
        position = null,
        bookCount = bookCount,
        serverID = null,
        requiresSync = false,
        timestamp = "")
}
