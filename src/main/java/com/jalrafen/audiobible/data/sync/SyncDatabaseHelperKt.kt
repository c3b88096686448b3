/*
 * Lets any Context reach the shared sync helper for its application.
 */
@file:JvmName("SyncDatabaseHelperKt")

package com.jalrafen.audiobible.data.sync

import android.content.Context

val Context.syncDatabase: SyncDatabaseHelper
get() = SyncDatabaseHelper.instance(this.applicationContext)
