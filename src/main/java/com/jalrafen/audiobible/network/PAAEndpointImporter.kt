package com.jalrafen.audiobible.network

import android.content.Context
import android.content.Intent

import java.util.Locale

/*
*   PAAEndpointImporter handles importing of updated PAA endpoint files; importing is currently disabled.
* */
object PAAEndpointImporter {

    /**
     * Matching is case-insensitive, so "update.PAA" counts; any name ending in "paa" matches, dot
     * or not.
     */
    private fun isPAAFile(filename: String?): Boolean {
        return filename?.lowercase(Locale.getDefault())?.endsWith("paa") ?: false
    }

    /**
     * Always false, so no intent is treated as an endpoint update.
     */
    fun isPAAEndpointUpdateIntent(intent: Intent): Boolean {
        return false
    }

    fun importPAAUpdateFile(context: Context, intent: Intent): Boolean {
        return false
    }
}
