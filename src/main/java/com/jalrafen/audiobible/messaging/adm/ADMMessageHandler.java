/*
 * Receives Amazon Device Messaging callbacks and turns each incoming message into a flat string
 * map. That map drives a local notification and is relayed to the registered message provider.
 * onMessage checks the payload checksum, normalises the payload into a JSON object with a "data"
 * field, and fillData extracts fixed keys from it. Registration callbacks pass the registration id
 * or error to the same provider, which is looked up through a static accessor on every call.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static Logger _logger = LoggerFactory.getLogger(ADMMessageHandler.class);
    protected static Logger getLogger() { return _logger; }

    /**
     * Receiver paired with this handler: the base class is given the handler class so that
     * incoming ADM broadcasts are routed to it.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            super(ADMMessageHandler.class);
        }
    }

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onMessage(final Intent intent) {
        getLogger().info("onMessage: received a message");
        // Extract the payload from the message
        Bundle extras = intent.getExtras();

        // Make sure no corruption is in the message payload by verifying the
        // checksum value
        verifyMD5Checksum(extras);

        String message = extras.getString("default");
        String messageString;

        try {
            // Two payload shapes lead to the same result, a string whose "data" object holds the
            // fields. With a "default" extra, its ADM entry is that string. Without one, every
            // extra is copied under "data", so extras {title: Hi} become {"data":{"title":"Hi"}}.
            if (message != null) {
                // parse either a valid or a bogus json string
                JSONObject jsonMessageObject = new JSONObject(message);
                // notification messages have json objects of format:
                // {"ADM":"{\"data\":{\"key1\":\"value1\"}}"}
                messageString = jsonMessageObject.getString("ADM");
            } else {
                // notification payloads do not contain "ADM" and "data":{}
                // Create a new, wrapped JSONObject that can be parsed.
                JSONObject wrappedMessage = new JSONObject();
                JSONObject newDataObject = new JSONObject();
                // wrap the payload in a "data" field
                Iterator <?> keys = extras.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    newDataObject.put(key, extras.get(key));
                }
                wrappedMessage.put("data", newDataObject);
                messageString = wrappedMessage.toString();
            }
            // Both branches hand fillData the same kind of object. Malformed JSON here or in the
            // ADM entry throws JSONException, which skips both the notification and the relay.
            JSONObject jsonObject = new JSONObject(messageString);

            HashMap<String,String> map = fillData(jsonObject);
            // The notification is posted whether or not a provider exists, so messages still show
            // when no provider is set.
            FSMessageProvider.sendNotification(this, map);
            FSMessageProvider provider = FSMessageProvider.getProvider();
            if( provider != null){
                getLogger().info("Relaying message to provider.");
                provider.onMessage(map);
            }else{
                getLogger().info("Amazon message provider not available.");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optString returns an empty string for a missing key, so title, body and sound are always
     * put, possibly empty. type, action, value and tracker-tag default to empty strings.
     */
    private HashMap<String,String> fillData(final JSONObject jsonObject) throws JSONException {
        // Parse the JSON message in the payload
        JSONObject data = jsonObject.getJSONObject("data");
        HashMap<String,String> map = new HashMap<>();
        String title = data.optString("title");
        String body = data.optString("body");
        String icon = data.optString("icon");
        String sound = data.optString("sound");
        if( title != null) map.put("title", title);
        if( body != null) map.put("body", body);
        if( sound != null) map.put("sound", sound);
        // The map has no icon entry yet, so this only tests whether icon is empty: data
        // {"title":"Hi"} yields icon ic_app.
        if( (map.get("icon") == null) && ((icon == null) || (icon.isEmpty())) ) icon = "ic_app";
        if( icon != null && !icon.isEmpty()) map.put("icon", icon);

        map.put("type", data.optString("type", ""));
        map.put("action", data.optString("action", ""));
        map.put("value", data.optString("value", ""));
        map.put("tracker-tag", data.optString("tracker-tag", ""));
        return map;
    }

    /**
     * Recomputes the checksum over every extra except the checksum key and collapse_key, reading
     * each value as a string, and compares it with the trimmed adm_message_md5 value. A mismatch
     * is only logged as a warning, and onMessage goes on processing the message either way.
     */
    private void verifyMD5Checksum(Bundle bundle) {

        // Calculate the MD5 checksum value from the received message
        Set<String> keys = bundle.keySet();
        Map<String, String> map = new HashMap<String, String>();
        for (String key : keys) {
            if (!key.equals("adm_message_md5")
            		// Not part of MD5 calculation, but included in Bundle for Android
                    && !key.equals("collapse_key")) {
                map.put(key, bundle.getString(key));
            }
        }
        MD5ChecksumCalculator md5ChecksumCalculator = new MD5ChecksumCalculator();
        String calculatedChecksum = md5ChecksumCalculator.calculateChecksum(map);

        // Compare the MD5 checksum with the received message
        String messageMD5Checksum = bundle.getString("adm_message_md5");
        boolean verificationFailed = !messageMD5Checksum.trim().equals(
                calculatedChecksum.trim());
        if (verificationFailed) {
            Log.w("verifyMD5Checksum", "SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");
        }
    }

    /**
     * Registration outcomes reach the provider only if one is currently set; otherwise they are
     * just logged.
     */
    @Override
    protected void onRegistrationError(final String string) {
        getLogger().error("onRegistrationError: " + string);
        FSMessageProvider provider = FSMessageProvider.getProvider();
        if( provider != null){
            provider.OnRegistrationError(string);
        }
    }
    @Override
    protected void onRegistered(final String newRegistrationId) {
        getLogger().info("onRegistered: " + newRegistrationId);
        FSMessageProvider provider = FSMessageProvider.getProvider();
        if( provider != null) {
            provider.OnTokenUpdated(newRegistrationId);
        }
    }
    @Override
    protected void onUnregistered(final String registrationId) {
        getLogger().info("onUnregistered: " + registrationId);
        FSMessageProvider.getProvider();
    }
}
