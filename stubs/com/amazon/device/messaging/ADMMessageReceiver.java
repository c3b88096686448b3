// Stand-in for Amazon Device Messaging (ADM), which no registry serves: the receiver that hands each
// ADM intent on to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> _handler;

    public ADMMessageReceiver(Class<?> handler) {
        _handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, _handler));
    }
}
