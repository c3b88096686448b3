/*
 * Announces changed extension data in two ways: a local broadcast whose action is
 * BIBLE_EXTENSIONS_UPDATED, and an onBibleExtensionUpdated call through notifyEvent for registered
 * listeners.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class BibleExtensionNotifier extends EventNotifier<BibleExtensionManager.BibleExtensionEventSync> {
    public void notifyBibleExtensionsUpdated(){
        Intent intent = new Intent(BibleExtensionManager.BibleExtensionEventSync.BIBLE_EXTENSIONS_UPDATED);
        LocalBroadcastManager
                .getInstance(BibleApplication.getContext())
                .sendBroadcast(intent);

        notifyEvent((listener)-> listener.onBibleExtensionUpdated());
    }
}
