/*
 * Builds an encrypted request package for the server. The caller's JSON gets app and client
 * metadata added to it. It is then encrypted with a fresh symmetric key and a random IV. An outer
 * JSON carries the app ID, the encrypted key, the IV and the encrypted payload. The key and the
 * outer JSON are returned together, or null when key creation or either encryption yields null.
 */
package com.jalrafen.audiobible.network

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.login.LoginManager
import java.security.SecureRandom
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * serverData is changed in place by build, so calling build again overwrites the same metadata
 * fields.
 */
class PAAServerRequest(private val serverData: JSONObject = JSONObject()) {

    private val PAA_INSTALL_ID = "pss_Install_ID"
    @Throws(JSONException::class)
    fun build(): PAAServerPackage? {
        // The first call stores a random UUID, and later calls load it, so clientID stays the same
        // while storage keeps the value.
        var uuid = CryptoSupport.loadDataFromEncryptedStorage(PAA_INSTALL_ID)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            CryptoSupport.saveDataToSecureStorage(PAA_INSTALL_ID, uuid)
        }
        val key = CryptoSupport.createSymmetricKey()
        if (key != null) {
            // A new 16-byte IV is drawn on every call and sent Base64-encoded beside the data.
            val iv = ByteArray(16)
            SecureRandom().nextBytes(iv)

            serverData.put("appID", LoginManager.getAppLoginServerID())
            serverData.put("appVersion", BibleApplication.getVersion())
            serverData.put("version", PAAEndpointManager.version)
            // Date().toString() uses the JVM's default format and zone, so the zone ID is sent
            // separately as tz.
            serverData.put("date", Date().toString())
            serverData.put("tz", TimeZone.getDefault().id)
            serverData.put("clientID", uuid)


            val encryptedData = CryptoSupport.encryptWithSymmetricKey(serverData.toString(), key, iv)
            // The key bytes are Base64-encoded before being encrypted.
            val encryptedKey = CryptoSupport.encrypt(CryptoSupport.toBase64(key.encoded))
            if (encryptedData != null && encryptedKey != null) {

                val json = JSONObject().apply {
                    // appID is repeated in the clear outer envelope, while the inner copy stays
                    // encrypted.
                    put("appID", LoginManager.getAppLoginServerID())
                    put("key", encryptedKey)
                    put("iv", CryptoSupport.toBase64(iv))
                    put("data", encryptedData)
                }

                return PAAServerPackage(key, json)
            }
        }

        return null
    }
}
