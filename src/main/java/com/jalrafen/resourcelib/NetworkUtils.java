/*
 * Static network helpers built on the Context that ExternalResourceProvider holds. They query the
 * active network type, take and release a Wi-Fi lock, copy an HTTP response to a file or a string,
 * URL-encode a parameter, and build connections with fixed headers and timeouts. The connectivity
 * service is looked up once, when the class loads.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility routines used for interaction w/ application wide used underlying network conduit(s)...
 *
 */
public class NetworkUtils {

    private final static ConnectivityManager _connectivityManager;

    static {
        // Runs on first use of the class, so ExternalResourceProvider.initialize must have set the
        // context by then. A null context throws here, and the class then fails to load.
        _connectivityManager = (ConnectivityManager) ExternalResourceProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkWifi() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkMobile() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static int getNetworkType() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        // Returns -1 when there is no active network. Otherwise it returns a ConnectivityManager
        // TYPE_ constant.
        return info != null ? info.getType() : -1;
    }

    /**
     * Returns null unless the active network is Wi-Fi, so callers must accept null and pass it to
     * releaseWifiLock unchanged.
     */
    public static WifiManager.WifiLock getWifiLock() {
        WifiManager.WifiLock wifiLock = null;

        if (isNetworkWifi()) {
            Context context = ExternalResourceProvider.getContext().getApplicationContext();
            WifiManager manager = Objects.requireNonNull((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            wifiLock = manager.createWifiLock(ExternalResourceProvider.class.getName());
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }

        return wifiLock;
    }

    public static void releaseWifiLock(WifiManager.WifiLock wifiLock) {
        // Accepts null and locks already released, so it can be called from a finally block
        // without checks.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Returns true only if at least one byte was read, so an empty body gives false even though an
     * empty file is left behind.
     */
    public static boolean writeInputToFile(HttpURLConnection connection, File targetFile) throws IOException {
        boolean success = false;

        FileOutputStream targetStream = null;

        try {
            // Copy the connection stream to the file through a fixed-size buffer.
            final int blockSize = 1024 * 64; // 64k
            byte[] memoryBuffer = new byte[blockSize];
            targetStream = new FileOutputStream(targetFile);
            FileDescriptor fd = targetStream.getFD();

            InputStream inputStream = connection.getInputStream();
            int capacity = 0, result;
            while ((result = inputStream.read(memoryBuffer)) >= 0) {
                if (result > 0) {
                    targetStream.write(memoryBuffer, 0, result);
                }

                capacity += result;
            }

            // ensure the file is synced to disk immediately so that it can be read at will
            targetStream.flush();
            // Syncing the descriptor forces the bytes to the device, not only out of the Java
            // stream.
            fd.sync();

            success = capacity > 0;

        } finally {
            if (targetStream != null) {
                targetStream.close();
            }
        }

        return success;
    }

    public static String readStringInput(HttpURLConnection urlConnection) throws IOException {
        StringBuilder builder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            // Appends "\n" after every line, the last one included, so "a\r\nb" comes back as
            // "a\nb\n". The reader uses the platform default charset.
            for (String line; (line = reader.readLine()) != null; )
                builder.append(line).append("\n");
        }

        return builder.toString();
    }

    public static String urlParameterEncoder(String input) {
        String encodedParam = null;
        try {
            // Uses form encoding, so a space becomes "+". For example, "a b&c" becomes "a+b%26c".
            encodedParam = URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // fall back to the unencoded input
            encodedParam = input;
        }

        return encodedParam;
    }

    public static HttpURLConnection createUrlConnection(String urlString, String agent) throws IOException {
        if (urlString.toLowerCase().startsWith("https")) {
            return createSecureUrlConnection(urlString, agent);
        } else {
            return createUnsecureUrlConnection(urlString, agent);
        }
    }

    /**
     * Only configures the connection; nothing is sent until a stream or response is requested.
     * Both timeouts are 30000 ms, which is 30 seconds.
     */
    public static HttpURLConnection createUnsecureUrlConnection(String urlString, String agent) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", agent);
        urlConnection.setRequestProperty("Accept","application/json");
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        return urlConnection;
    }

    /**
     * Same setup as the plain version. The cast depends on openConnection returning an HTTPS
     * connection for an https URL.
     */
    public static HttpsURLConnection createSecureUrlConnection(String urlString, String agent) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", agent);
        urlConnection.setRequestProperty("Accept","application/json");
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        return urlConnection;
    }
}
