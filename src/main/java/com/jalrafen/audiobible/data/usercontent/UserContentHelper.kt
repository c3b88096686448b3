/*
 * Gives the manager base a user-content status notifier, and gives user-content events an abstract
 * base built on EventSync.
 */
package com.jalrafen.audiobible.data.usercontent

import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.EventSync

open class UserContentHelper : ManagerHelper<UserContentStatusNotifier>() {
    abstract class UserContentEventSync : EventSync() {
        companion object
    }

    protected override fun createNotifier(): UserContentStatusNotifier {
        return UserContentStatusNotifier()
    }
}
