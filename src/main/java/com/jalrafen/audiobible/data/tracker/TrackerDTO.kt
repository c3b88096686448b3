/*
 * Carries one tracker's fields between the local Tracker model and a flat string-keyed map used
 * for server storage. fromServerFormat rebuilds a DTO from such a map, fromTracker fills one from
 * a Tracker, and toServerFormat writes the map back. The map uses the keys id, active and deleted
 * where the DTO has serverID, isActive and isDeleted. Both conversions must therefore keep the
 * same key names.
 */
package com.jalrafen.audiobible.data.tracker

/**
 * Data Transfer Object for Tracker objects
 * Used for serialization between local storage and remote storage
 */


data class TrackerDTO(
    var name: String,
    var translation: String,
    var bookCount: Int,
    var autoCreated: Boolean,
    var completed: Boolean,
    var template: String,
    var isActive: Boolean,
    var isDeleted: Boolean,
    var serverID: String,
    var serverTimestamp: String
) {


    companion object {
        /**
         * Creates a TrackerDTO from server-format data
         */
        fun fromServerFormat(data: Map<String, Any?>?): TrackerDTO? {
            // A null or empty map gives null. So does any missing key or wrongly typed value,
            // since each field is read with a safe cast.
            if (data == null || data.isEmpty()) return null

            val name = data["name"] as? String ?: return null
            val translation = data["translation"] as? String ?: return null
            // The value under bookCount must already be an Int. A Long or Double stored under this
            // key fails the cast, and the whole result becomes null.
            val bookCount = data["bookCount"] as? Int ?: return null
            val autoCreated = data["autoCreated"] as? Boolean ?: return null
            val completed = data["completed"] as? Boolean ?: return null
            val template = data["template"] as? String ?: return null
            val isActive = data["active"] as? Boolean ?: return null
            val isDeleted = data["deleted"] as? Boolean ?: return null
            val timestamp = data["timestamp"] as? String ?: return null
            val id = data["id"] as? String ?: return null

            return TrackerDTO(
                name = name,
                translation = translation,
                bookCount = bookCount,
                autoCreated = autoCreated,
                completed = completed,
                template = template,
                isActive = isActive,
                isDeleted = isDeleted,
                serverID = id,
                serverTimestamp = timestamp
            )
        }


        /**
         * Null optional fields on the tracker become false or an empty string. For example, a
         * tracker with no serverID maps to serverID "".
         */
        fun fromTracker(tracker: Tracker): TrackerDTO {
            return TrackerDTO(
                    name = tracker.name,
                    translation = tracker.translation,
                    bookCount = tracker.bookCount,
                    autoCreated = tracker.autoCreated?: false,
                    completed = tracker.completed?: false,
                    template = tracker.template?: "",
                    isActive = tracker.isActive?: false,
                    isDeleted = tracker.isDeleted?: false,
                    serverID = tracker.serverID?: "",
                    serverTimestamp = tracker.serverTimestamp ?:""
                )
        }

    }

    /**
     * Converts to a flat Map for server storage.
     */
    fun toServerFormat(): Map<String, Any> = mapOf(
        "id"            to serverID,
        "name"          to name,
        "translation"   to translation,
        "bookCount"     to bookCount,
        "autoCreated"   to autoCreated,
        "active"        to isActive,
        "deleted"       to isDeleted,
        "completed"     to completed,
        "timestamp"     to serverTimestamp,
        "template"      to template
    )
}
