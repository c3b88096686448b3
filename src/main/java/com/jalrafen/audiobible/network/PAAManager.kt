/*
 * Keeps a per-install identifier and talks to command servers over OkHttp. lookForUpdates goes
 * through a list of server URLs. It sends the package JSON, Base64- and URL-encoded, as a query to
 * /api/getmappings. If the reply's signature over data plus iv verifies, the reply is decrypted
 * with the package's key and handed to PAAEndpointManager. reportToServer posts a package to
 * /api/reporterror on the Command endpoints. Both are driven by the small action classes, which
 * hold a package and call back into this object, and the updating flag skips a lookForUpdates call
 * made while an earlier one has not yet cleared it.
 */
package com.jalrafen.audiobible.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.NetworkUtils

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

object PAAManager {

    /**
     * Storage key for the install identifier; installId reads and writes under this same key.
     */
    private const val applicationInstallIDKey = "applicationInstallID"

    /**
     * Reading installId here means the first use of this object creates and stores the identifier
     * if none exists yet.
     */
    init {
        PAALogger.info("PAAManager created: install id = $installId")
    }

    @JvmStatic
    val version get() = PAAEndpointManager.version
    /**
     * Outcome category of an endpoint update; lookForUpdates moves on to the next server only for
     * Network.
     */
    enum class ErrorType {
        None,
        Network,
        Encryption,
        BadSignature,
        Other,
    }

    @JvmStatic
    val installId: String get() {
        var installId = CryptoSupport.loadDataFromEncryptedStorage(applicationInstallIDKey)
        if(installId.isNullOrEmpty()) {
            installId = UUID.randomUUID().toString()
            CryptoSupport.saveDataToSecureStorage(applicationInstallIDKey, installId)
        }
        return installId!!
    }


    @JvmStatic
    fun getActiveEndpoint(type: PAAEndpoint.EndpointType): String? {
        return PAAEndpointManager.getActiveEndpoint(type)
    }

    @JvmStatic
    fun start() {
    }

    @JvmStatic
    fun stop() {
    }

    /**
     * Forwards using the enum constant's name as the endpoint type string.
     */
    @JvmStatic
    fun reportError(endpointType: PAAEndpoint.EndpointType,
                     url: String?,
                     msg:String? = null,
                     errorCode: ErrorType = ErrorType.Other
    ) {
        reportError(endpointType.name, url, msg, errorCode)
    }


    @JvmStatic
    fun reportError(endpointType: String,
                            url: String?,
                            msg:String? = null,
                            errorCode: ErrorType = ErrorType.Other
    ) {
    }

    /**
     * Tries Command endpoints in order, but the first endpoint that returns any HTTP response ends
     * the whole function, because return inside the inline forEach exits reportToServer. An
     * exception is logged and the next endpoint is tried. Being offline also ends the loop, and a
     * null endpoint list sends nothing.
     */
    internal fun reportToServer(requestPackage: PAAServerPackage) {
        PAAEndpointManager.getAllEndpoints(PAAEndpoint.EndpointType.Command)?.forEach { url ->
            try {
                if(NetworkUtils.isConnected) {
                    PAALogger.info("reportError : " + url)
                    val apiUrl = url + "/api/reporterror"
                    val request = Request.Builder()
                        .url(apiUrl)
                        .addHeader("Accept", "application/json")
                        .post(
                            requestPackage.toString().toRequestBody(
                                "application/json".toMediaTypeOrNull()
                            )
                        )
                        .build()
                    val client = createHttpClient()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            PAALogger.error("reportToServer failed: ${response.code} : ${response.message}")
                            return
                        }
                        response.body?.run {
                            // The body must be JSON with a string status field; otherwise the
                            // JSONException is caught below and the loop continues with the next
                            // endpoint.
                            JSONObject(string()).getString("status").run {
                                PAALogger.info("PAA error report status = $this")
                            }
                            return
                        }
                    }
                } else {
                    return
                }
            } catch (e: java.lang.Exception) {
                PAALogger.error("doErrorReport exception: ${e.localizedMessage}", e)
            }
        }
    }

    fun importFromPAAPackage(packageData: String) {
        PAAEndpointManager.importFromPAAPackage(packageData)
    }

    private fun updateEndpoints() {

    }

    /**
     * One receiver is registered for both actions, so a single unregisterReceiver call in
     * unregisterNetworkWatcher removes both.
     */
    private fun registerNetworkWatcher() {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).run {
            registerReceiver(networkBroadcastReceiver, IntentFilter("NetworkAvailable"))
            registerReceiver(networkBroadcastReceiver, IntentFilter("NetworkNOTAvailable"))
        }
    }

    private fun unregisterNetworkWatcher() {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).run {
            unregisterReceiver(networkBroadcastReceiver)
        }
    }

    /**
     * Set for the duration of lookForUpdates and cleared in its finally block.
     */
    private var updating = false
    /**
     * Returns at the first server whose outcome is anything but Network, including BadSignature
     * and Encryption, or as soon as the device is offline. For example, with three URLs where the
     * first times out and the second succeeds, the third is never contacted.
     */
    internal fun lookForUpdates(commandServerUrls: List<String>,
                                serverPackage: PAAServerPackage) {
        if(updating) {
            return
        }
        updating = true
        try {
            // only a network failure moves on to the next server
            commandServerUrls.forEach { commandServerUrl ->
                if(NetworkUtils.isConnected) {
                    if(updateEndpointsFromServer(commandServerUrl, serverPackage).type !=
                        ErrorType.Network) {
                        return
                    }
                } else {
                    return
                }
            }
        } finally {
            updating = false
        }
    }

    private data class Error(val type: ErrorType, val data:String? = null)
    /**
     * url is declared outside the try so the catch blocks can report the failing URL; it is still
     * null if the failure happens before the URL is built.
     */
    private fun updateEndpointsFromServer(fromUrl: String, serverPackage: PAAServerPackage): Error {
        var url: String? = null
        return try {
            PAALogger.info("updateEndpoints : " + fromUrl)
            val commandServerURLBase = fromUrl

            val encryptedAndEncodedPackage =
                CryptoSupport.toBase64(
                    data = serverPackage.toString(),
                )

            val encodedWithParamsPackage =
                NetworkHelper.urlParameterEncoder(encryptedAndEncodedPackage)

            url = "%s/api/getmappings?d=%s".format(commandServerURLBase,
                encodedWithParamsPackage)

            val client = createHttpClient()
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                if(response.isSuccessful) {
                    response.body?.run {
                        string().let { s ->
                            val r = JSONObject(s)
                            // A reply without a data field counts as None, so the server loop
                            // stops with no endpoints applied.
                            val data = r.opt("data") as String? ?: return Error(
                                ErrorType.None
                            )
                            val iv = r.getString("iv")
                            val signature = r.getString("signature")
                            // The signature is checked over the data string followed directly by
                            // the iv string.
                            val signedString = data + iv

                            if(!CryptoSupport.isValidSignature(signedString, signature)) {
                                val msg = "updatedEndpoints package failed signature validation."
                                PAALogger.error(msg)
                                return Error(ErrorType.BadSignature)
                            }

                            val key = serverPackage.key

                            // The iv arrives Base64-encoded. Only a successful decrypt replaces
                            // the endpoints, and a null result maps to Encryption.
                            CryptoSupport.decryptWithSymmetricKey(
                                data,
                                key,
                                CryptoSupport.fromBase64(iv))?.run {
                                PAAEndpointManager.updateEndpoints(
                                    PAAEndpointPackageDTOBuilder.buildFromServerPackage(this)
                                )
                                return Error(ErrorType.None)
                            } ?: return Error(ErrorType.Encryption)
                        }
                    } ?: return Error(ErrorType.Other)
                } else {
                    // A non-2xx status is classed as Network, so lookForUpdates goes on to the
                    // next server.
                    val message = response.message
                    PAALogger.error("failed to get remote endpoints: ${response.code} : $message")
                    reportError(PAAEndpoint.EndpointType.Command, url, "${response.code} : $message", ErrorType.Network)
                    Error(ErrorType.Network, message)
                }
            }
        } catch (io: IOException) {
            PAALogger.error(io.message ?: "", io)
            reportError(PAAEndpoint.EndpointType.Command, url, io.localizedMessage, ErrorType.Network)
            Error(ErrorType.Network, io.message)
        } catch (je: JSONException) {
            // Unparseable JSON or a missing iv or signature field becomes Other, which ends the
            // server loop.
            PAALogger.error(je.message ?: "", je)
            reportError(PAAEndpoint.EndpointType.Command, url, je.localizedMessage, ErrorType.Other)
            Error(ErrorType.Other, je.message)
        } catch (e:Exception) {
            PAALogger.error(e.message ?: "", e)
            reportError(PAAEndpoint.EndpointType.Command, url, e.localizedMessage, ErrorType.Other)
            Error(ErrorType.Other, e.message)
        }
    }

    /**
     * When NetworkAvailable arrives, updateEndpoints is called; NetworkNOTAvailable is only
     * logged.
     */
    private val networkBroadcastReceiver =
        object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when(intent.action) {
                    "NetworkAvailable" -> {
                        PAALogger.info("Network available")
                        updateEndpoints()
                    }
                    "NetworkNOTAvailable" -> {
                        PAALogger.info("Network not available")
                    }
                    else -> {
                        //don't care
                    }
                }
            }
        }

    /**
     * Builds a new client on each call, with connect, read and write timeouts of 10 seconds by
     * default.
     */
    private fun createHttpClient(
        connectionTimeout: Long = 10,
        readTimeout: Long = 10,
        writeTimeout: Long = 10,
    ): OkHttpClient {
        return OkHttpClient()
            .newBuilder()
            .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build()
    }
}
