package com.jalrafen.audiobible.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

//analytics category tracking wrapper class
//used to standardize tracking
public class AnalyticsTracker {

    // The single global instance.
    private static AnalyticsTracker _analyticsTracker = null;

    //private constructor
    private AnalyticsTracker() {
        _firebaseAnalytics = FirebaseAnalytics.getInstance(BibleApplication.getApplication());
    }

    /**
     * AnalyticsTracker.Tracker() returns the single global tracker for the application,
     * setting the current user on it when logged in.
     *
     * @return The single global tracker.
     */
    public synchronized static AnalyticsTracker Tracker() {
        // Created lazily on first call; the synchronized method keeps two threads from building
        // separate instances.
        if (_analyticsTracker == null) {
            _analyticsTracker = new AnalyticsTracker();
        }

        // Runs on every call, so the user id and language property are refreshed each time a
        // logged-in caller fetches the tracker.
        if (LoginManager.manager() != null && LoginManager.manager().isLoggedIn())
            //userSession has a clientId
            _analyticsTracker.setUser(LoginManager.manager().getUserSession().getClientID());

        return _analyticsTracker;
    }

    private final FirebaseAnalytics _firebaseAnalytics;

    /*
     * Log User Analytics
     */
    public void setUser(String userID) {
        // Language is set before the user id so the property reflects the current default locale,
        // not the locale at login.
        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        _firebaseAnalytics.setUserId(userID);
    }

    /*
     * Updates the language user property; the screen name itself is not sent
     */
    public void setScreenName(String screen) {
        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
    }

    /*
     * Log Event Analytics
     */
    public void sendEventWithCategory(String category, String action, String label, long value) {

        Bundle params = new Bundle();
        // Empty or null action and label are sent as "unknown" rather than dropped, so every event
        // carries both keys.
        params.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
        params.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
        params.putLong("value", value);
        params.putString("app_language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));

        // Background events are flagged with extend_session so they are counted inside the current
        // session.
        if (BibleApplication.isInBackground()) {
            //the app is in the background, so extend the session
            params.putLong("extend_session", 1);
        }

        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        // Spaces in the category become underscores because event names may not contain spaces,
        // e.g. "Play Audio" logs as "Play_Audio". A null category throws here.
        _firebaseAnalytics.logEvent(category.replace(' ', '_'), params);
    }

    public void sendEventWithCategory(String category, String action, String label, long value, Bundle moreParams) {
        Bundle params = new Bundle();
        params.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
        params.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
        params.putLong("value", value);
        params.putString("app_language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));

        if (BibleApplication.isInBackground()) {
            //the app is in the background, so extend the session
            params.putLong("extend_session", 1);
        }

        // Extra params are added last, so a key such as "action" or "value" in moreParams
        // overwrites the standard one.
        if (moreParams != null && !moreParams.isEmpty())
            params.putAll(moreParams);

        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        _firebaseAnalytics.logEvent(category.replace(' ', '_'), params);
    }

}
