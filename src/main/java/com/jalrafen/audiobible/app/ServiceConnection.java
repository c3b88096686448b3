package com.jalrafen.audiobible.app;

import android.content.ComponentName;

/**
 * A service connection whose users only react to the connect callback. The disconnect callback
 * is empty, so a lost service leaves the last binder the user kept in place.
 */
public abstract class ServiceConnection implements android.content.ServiceConnection {

    /**
     * Nothing to clear on disconnect; subclasses only implement onServiceConnected, and whatever
     * they stored stays as it was.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
