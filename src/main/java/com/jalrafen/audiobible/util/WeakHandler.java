package com.jalrafen.audiobible.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler implementation that holds a weak reference to its owning activity
 * and only handles messages while that activity is still reachable.
 */
public class WeakHandler<T extends Activity> extends Handler {
    private final WeakReference<T> _owner;

    public WeakHandler(T owner) {
        _owner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return _owner.get();
    }

    @Override
    public void handleMessage(Message message) {
        // The owner is held weakly so that pending messages do not keep a finished activity alive.
        // Once it has been collected, messages are dropped. Subclasses override onHandleMessage
        // and use getOwner.
        Activity owner = _owner.get();
        if (owner != null) {
            onHandleMessage(message);
        }
    }

    protected void onHandleMessage(Message inputMessage) {

    }
}
