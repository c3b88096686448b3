/*
 * Announces a sermons update in two ways: first a local broadcast with the SERMONS_UPDATED action
 * for broadcast receivers, then onSermonsUpdated on each listener registered with this notifier.
 */
package com.jalrafen.audiobible.data.sermon;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class SermonsManagerNotifier extends EventNotifier<SermonsManager.SermonsManagerEventSync> {

    public void notifySermonsUpdated() {
        final Intent intent = new Intent(SermonsManager.SermonsManagerEventSync.SERMONS_UPDATED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
        notifyEvent(SermonsManager.SermonsManagerEventSync::onSermonsUpdated);
    }
}
