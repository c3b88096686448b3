/*
 * Watches device connectivity through a ConnectivityManager callback and turns availability
 * changes into notifications through the notifier that createNotifier supplies. initialize
 * registers the callback once, guarded by the initialized flag, and shutdown unregisters it and
 * clears the flag so a later initialize registers again. The available, unavailable and lost
 * callbacks all go to updateNetworkStatus, which reads the current state from NetworkUtils instead
 * of the Network argument. It then reports either the connection type's ordinal or no network.
 */
package com.jalrafen.audiobible.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.util.NetworkUtils

class NetworkManager : ManagerHelper<NetworkNotifier>(), IManager {

    /**
     * Both hooks have empty bodies, so a subclass overrides only the events it cares about; the
     * constants are plain string keys.
     */
    abstract class NetworkManagerEventSync : EventSync() {

        open fun onNetworkNotAvailable() {}

        open fun onNetworkAvailable(networkType: Int) {}

        companion object {

            const val NETWORK_NOT_AVAILABLE = "NetworkNOTAvailable"

            const val NETWORK_AVAILABLE = "NetworkAvailable"

            const val NETWORK_AVAILABLE_TYPE_FIELD = "NetworkTypeField"

        }

    }

    private var initialized = false

    /**
     * Transport types added to one request are alternatives, so this matches a network on cellular
     * or Wi-Fi as long as it also has the internet capability.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        }

        override fun onAvailable(network: Network) {
            getLogger().info("ConnectivityManager.NetworkCallback onAvailable $network")
            updateNetworkStatus()
        }

        override fun onUnavailable() {
            getLogger().info("ConnectivityManager.NetworkCallback onUnavailable")
            updateNetworkStatus()
        }

        // Only logged; the status is recomputed when onLost follows.
        override fun onLosing(network: Network, maxMsToLive: Int) {
            getLogger().info("ConnectivityManager.NetworkCallback onLosing $network: max ms to live = $maxMsToLive")
        }

        override fun onLost(network: Network) {
            getLogger().info("ConnectivityManager.NetworkCallback onLost $network")
            updateNetworkStatus()
        }
    }

    override fun doUpdate() {
    }

    override fun createNotifier(): NetworkNotifier {
        return NetworkNotifier()
    }

    override fun postInitialize() {
    }

    override fun initialize() {
        getLogger().info("Initializing NetworkManager.")
        // The flag keeps the same callback object from being registered a second time, which
        // ConnectivityManager refuses with an exception.
        if (!initialized) {
            startWatchingNetwork()
            initialized = true
        }
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun shutdown() {
        stopWatchingNetwork()
        initialized = false
    }

    private fun startWatchingNetwork() {
        val connectivityManager = BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, connectivityCallback)
    }

    private fun stopWatchingNetwork() {
        val connectivityManager = BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(connectivityCallback)
    }

    /**
     * The state is taken from NetworkUtils at call time, so losing one network still reports
     * available if NetworkUtils sees another connection, for example Wi-Fi lost while cellular
     * stays up.
     */
    private fun updateNetworkStatus() {
        if (NetworkUtils.isConnected) {
            getLogger().info("Connected to ${NetworkUtils.connectionType.name}")
            // Listeners receive the enum ordinal, so the number depends on the declaration order
            // of the connection type enum; a null notifier skips the call.
            getNotifier()?.notifyNetworkAvailable(NetworkUtils.connectionType.ordinal)
        } else {
            getNotifier()?.notifyNetworkNotAvailable()
            getLogger().info("Not connected to network.")
        }
    }

    companion object {

        /**
         * Looks the shared instance up in the Managers registry by class.
         */
        fun getManager(): NetworkManager {
            return Managers.get(NetworkManager::class.java)
        }

    }

}
