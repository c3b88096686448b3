// Stand-in for Amazon Device Messaging (ADM), which no registry serves: ADM exists only on Amazon
// devices. Its presence is what MessagingManager checks; only the members ADMMessageProvider uses.
// The ADM host answers a registration with an id of its making, sent to the app's ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    public static final String REGISTRATION_ACTION = "com.amazon.device.messaging.intent.REGISTRATION";

    /** Kept by the host once a registration reached the app; set by ADMMessageHandlerBase. */
    static String registrationId;

    private final Context _context;

    public ADM(Context context) {
        _context = context.getApplicationContext();
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        Intent registration = new Intent(REGISTRATION_ACTION).setPackage(_context.getPackageName());
        registration.putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        _context.sendBroadcast(registration);
    }
}
