/*
 * Turns each connectivity change into two signals in a fixed order: an Intent sent through
 * LocalBroadcastManager on the application context, which reaches receivers in this app only, then
 * a call on each NetworkManagerEventSync listener held by EventNotifier.
 */
package com.jalrafen.audiobible.network;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Network changes go out as a local broadcast ("NetworkAvailable" with the connection type in
 * "NetworkTypeField", or "NetworkNOTAvailable") and then to registered NetworkManagerEventSync
 * listeners.
 */
public class NetworkNotifier extends EventNotifier<NetworkManager.NetworkManagerEventSync> {

    public void notifyNetworkAvailable(final int networkType) {
        final Intent intent = new Intent(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE);
        // networkType is passed on unchanged; receivers read it back as an int extra under the
        // type field name.
        intent.putExtra(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE_TYPE_FIELD, networkType);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(sync -> sync.onNetworkAvailable(networkType));
    }

    public void notifyNetworkNotAvailable() {
        final Intent intent = new Intent(NetworkManager.NetworkManagerEventSync.NETWORK_NOT_AVAILABLE);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        // The not-available intent carries no extra, so receivers can tell the two cases apart
        // only by the action.
        notifyEvent(NetworkManager.NetworkManagerEventSync::onNetworkNotAvailable);
    }
}
