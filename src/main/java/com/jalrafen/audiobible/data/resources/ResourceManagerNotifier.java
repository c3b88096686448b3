/*
 * Publishes the resources-loading and resources-loaded events two ways: as a local broadcast whose
 * action is the matching ResourceManagerEventSync constant, and as a call to onLoading or onLoaded
 * on the registered listeners, with the broadcast sent first.
 */
package com.jalrafen.audiobible.data.resources;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class ResourceManagerNotifier extends EventNotifier<ResourceManager.ResourceManagerEventSync> {
    public void notifyResourcesLoading() {
        Intent intent = new Intent(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADING);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent((ResourceManager.ResourceManagerEventSync::onLoading));
    }

    public void notifyResourcesLoaded() {
        Intent intent = new Intent(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent((ResourceManager.ResourceManagerEventSync::onLoaded));
    }
}
