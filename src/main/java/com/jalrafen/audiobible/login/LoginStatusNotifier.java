/*
 * Reports login events in two ways: as app-local Intents through LocalBroadcastManager, and to
 * registered LoginEventSync listeners through notifyEvent.
 */
package com.jalrafen.audiobible.login;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

import java.util.List;

public final class LoginStatusNotifier extends EventNotifier<LoginManagerHelper.LoginEventSync> {
    /**
     * Sends the local broadcast first, with the email under LOGIN_EVENT_EMAIL_FIELD, then calls
     * onUserLogin on listeners.
     */
    public void notifyUserLogin(final String emailAddress) {
        final Intent loggedInIntent = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_LOGGED_IN);
        loggedInIntent.putExtra(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_EMAIL_FIELD, emailAddress);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(loggedInIntent);
        // END BROADCAST

        notifyEvent(sync -> sync.onUserLogin(emailAddress));
    }

    /**
     * Follows the same order as notifyUserLogin, but uses the logged-out action and onUserLogout.
     */
    public void notifyUserLogout(final String emailAddress) {
        final Intent logoutIntent = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_LOGGED_OUT);
        logoutIntent.putExtra(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_EMAIL_FIELD, emailAddress);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(logoutIntent);
        // END BROADCAST

        notifyEvent(sync -> sync.onUserLogout(emailAddress));
    }

    /**
     * This broadcast carries no extras, so receivers get only the action.
     */
    public void notifyOrganizationUpdated() {
        final Intent orgUpdatedIntent = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_ORG_UPDATED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(orgUpdatedIntent);
        // END BROADCAST

        notifyEvent(LoginManagerHelper.LoginEventSync::OrganizationUpdated);
    }

    /**
     * Item registration goes only to listeners; no Intent is broadcast, so broadcast receivers
     * never see it.
     */
    public void notifyItemsRegistered(final List<RegisteredItem> items) {
        notifyEvent(sync -> sync.onItemsRegistered(items));
    }

    /**
     * Passes the list as given to onDeviceItemsRegistered on listeners, without a broadcast.
     */
    public void notifyDeviceItemsRegistered(List<RegisteredItem> items) {
        notifyEvent(sync -> sync.onDeviceItemsRegistered(items));
    }
}
