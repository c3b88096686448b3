/*
 * Gives the app one place for network state and HTTP setup. Connection type is read from
 * ConnectivityManager on every access, and the boolean helpers build on it. URL connections are
 * created with shared JSON headers, 10-second timeouts and a hostname check. A POST helper sends
 * an optional JSON body on such a connection. OkHttp clients are built with the same kind of
 * hostname verifier. The object also shows a no-network dialog and acquires and releases a
 * high-performance Wi-Fi lock.
 */
package com.jalrafen.audiobible.util

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import okhttp3.OkHttpClient
import org.json.JSONObject

object NetworkUtils {

    /**
     * Resolved once from the application context, when the object is first used.
     */
    private val connectivityManager: ConnectivityManager = BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Reads connectionType twice, so each check is a fresh system query.
     */
    @JvmStatic
    val isConnected: Boolean
        get() = connectionType != NetworkType.UNAVAILABLE && connectionType != NetworkType.UNKNOWN

    @JvmStatic
    val isNetworkWifi: Boolean
        get() = connectionType == NetworkType.WIFI

    @JvmStatic
    val isNetworkMobile: Boolean
        get() = connectionType == NetworkType.MOBILE

    /**
     * Checks run in order, so a network that reports both Wi-Fi and VPN transports counts as WIFI.
     * INTERNET is returned only when no listed transport matches but the network has internet
     * capability.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    val connectionType: NetworkType
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork
                val activeNetwork = connectivityManager.getNetworkCapabilities(network)
                // Null capabilities, for example when there is no active network, fall through to
                // UNAVAILABLE.
                if (activeNetwork != null) {
                    return when {
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
                        activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkType.INTERNET
                        else -> NetworkType.UNKNOWN
                    }
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                // A null activeNetworkInfo falls through to UNAVAILABLE; this path never yields
                // ETHERNET or INTERNET.
                connectivityManager.activeNetworkInfo?.run {
                    return when(type) {
                        ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
                        ConnectivityManager.TYPE_MOBILE -> NetworkType.MOBILE
                        ConnectivityManager.TYPE_VPN -> NetworkType.VPN
                        else -> NetworkType.UNKNOWN
                    }
                }
            }

            return NetworkType.UNAVAILABLE
        }

    @Throws(IOException::class)
    @JvmStatic
    fun createUrlConnection(url: String, userAgent: String): HttpURLConnection {
        val connection = if (url.toLowerCase(Locale.getDefault()).startsWith("https")) {
            createSecureUrlConnection(url)
        }
        else {
            createUnsecureUrlConnection(url)
        }

        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("User-Agent", userAgent)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Connection", "Keep-Alive")
        connection.setRequestProperty("Accept-Charset", "utf-8")
        // Both timeouts are in milliseconds, so 10000 means 10 seconds.
        connection.readTimeout = 10000
        connection.connectTimeout = 10000

        return connection
    }

    @Throws(IOException::class)
    @JvmStatic
    private fun createUnsecureUrlConnection(requestUrl: String): HttpURLConnection {
        val url = URL(requestUrl)
        return url.openConnection() as HttpURLConnection
    }

    @Throws(IOException::class)
    @JvmStatic
    private fun createSecureUrlConnection(requestUrl: String): HttpsURLConnection {
        val url = URL(requestUrl)
        val httpsUrlConnection = url.openConnection() as HttpsURLConnection
        httpsUrlConnection.hostnameVerifier = hostnameVerifier
        return httpsUrlConnection
    }

    /**
     * Accepts a host exactly when the platform's default verifier does.
     */
    private val hostnameVerifier = HostnameVerifier { host, session ->
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        return@HostnameVerifier when {
            defaultVerifier.verify(host, session) -> true
            else -> false
        }
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    @Throws(IOException::class)
    @JvmStatic
    fun openUrlPOSTConnection(url: String, userAgent: String, parameters: JSONObject?): HttpURLConnection {
        val httpUrlConnection = createUrlConnection(url, userAgent)

        // A null parameters object leaves postData null, so the request is sent with no body.
        val postData = parameters?.toString()?.toByteArray(StandardCharsets.UTF_8)?.toString(Charsets.UTF_8)

        httpUrlConnection.requestMethod = "POST"
        httpUrlConnection.doInput = true
        httpUrlConnection.doOutput = true
        httpUrlConnection.useCaches = false

        // The body is written after connect, and the connection is returned without its response
        // being read.
        httpUrlConnection.connect()

        postData?.let {
            val os = httpUrlConnection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8))

            // The finally block flushes and closes the writer and stream even if the write throws.
            try {
                writer.write(it)
            }
            finally {
                writer.flush()
                writer.close()
                os.close()
            }
        }

        return httpUrlConnection
    }

    @JvmStatic
    fun isWebUrl(path: String?): Boolean {
        // The prefix match ignores case; null returns false.
        return path != null && (path.startsWith("https://", true) || path.startsWith("http://", true))
    }

    @JvmStatic
    fun displayNetworkNotAvailableDialog(context: Context, msg: String?) {
        // msg is inserted into the wrapper format string and may be null.
        val value = context.getString(R.string.check_network_settings_msg_wrapper_format, msg)

        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.network_not_available))
                .setMessage(value)
                .setPositiveButton(context.getString(R.string.ok), null)
                .show()
    }

    /**
     * Acquires a Wi-Fi lock when connected over Wi-Fi; returns null otherwise.
     */
    @JvmStatic
    fun getWifiLock(context: Context): WifiManager.WifiLock? {
        return when {
            isNetworkWifi -> {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The lock is tagged with the caller's class name.
                val lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, context.javaClass.name)
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                lock.setReferenceCounted(false)
                lock.acquire()
                lock
            }
            else -> null
        }
    }

    @JvmStatic
    fun releaseWifiLock(wifiLock: WifiManager.WifiLock?) {
        wifiLock?.let {
            // Only a held lock is released, so passing null or an already-released lock does
            // nothing.
            if (it.isHeld) {
                it.release()
            }
        }
    }

    /**
     * Timeouts are in seconds and default to 10 each; the shared OkHttp hostname verifier is
     * attached.
     */
    @JvmStatic
    fun createHttpClient(connectionTimeout: Long = 10, readTimeout: Long = 10, writeTimeout: Long = 10): OkHttpClient =
        with(OkHttpClient().newBuilder()) {
            connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            readTimeout(readTimeout, TimeUnit.SECONDS)
            writeTimeout(writeTimeout, TimeUnit.SECONDS)
            hostnameVerifier(hostnameVerifierOkHttp)
            build()
        }

    /**
     * Like hostnameVerifier, it returns the platform default verifier's result unchanged.
     */
    private val hostnameVerifierOkHttp = HostnameVerifier { host, session ->
        HttpsURLConnection.getDefaultHostnameVerifier().run {
            return@HostnameVerifier when {
                verify(host, session) -> true
                else -> false
            }
        }
    }

    /**
     * UNAVAILABLE means no active network was found; UNKNOWN means a network exists but matched no
     * known type. isConnected treats both as disconnected.
     */
    enum class NetworkType {
        WIFI,
        MOBILE,
        VPN,
        ETHERNET,
        INTERNET,
        UNAVAILABLE,
        UNKNOWN
    }
}
