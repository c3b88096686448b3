/*
 * Pairs a secret key with a JSON payload; toString returns only the JSON, so request text built
 * from it leaves the key out.
 */
package com.jalrafen.audiobible.network

import javax.crypto.SecretKey

import org.json.JSONObject

data class PAAServerPackage(val key: SecretKey, val data: JSONObject) {
    override fun toString(): String {
        return data.toString()
    }
}
