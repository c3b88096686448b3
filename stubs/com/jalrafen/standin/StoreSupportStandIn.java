// Stand-in for the store-support server (https://storesupport.publisher.example/storesupport/api), on
// StandInServer. availablesubscription/<package>/<store>?flags=<production|showunpublished> lists the
// subscriptions ({"subscriptionId","showOnBuyPage","includedItems"}) its test gives for that package,
// store and flags. validategoogle and validateamazon are a billing service, so they answer unpaid: a
// receipt (the POSTed {"storeReceipt","sku",...}) is refused (403) unless the test granted that receipt
// for that sku, and is then answered with the {"itemId","expirationDateMS"} the test gave.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StoreSupportStandIn {
    public static final String API = "https://storesupport.publisher.example/storesupport/api";

    private final Map<String, JSONArray> subscriptions = new HashMap<>();
    private final Map<String, JSONObject> grants = new HashMap<>();
    private final List<String> validations = new ArrayList<>();

    private StoreSupportStandIn() {
    }

    public static StoreSupportStandIn start() throws Exception {
        StoreSupportStandIn s = new StoreSupportStandIn();
        StandInServer server = StandInServer.get();
        server.handle(API + "/availablesubscription", s::list);
        server.handle(API + "/validategoogle", s::validate);
        server.handle(API + "/validateamazon", s::validate);
        return s;
    }

    /** Lists the subscription for the app of the package on the store (e.g. "GooglePlay"), asked with the flags. */
    public synchronized void add(String packageName, String store, String flags, JSONObject subscription) {
        subscriptions.computeIfAbsent(packageName + "/" + store + "?" + flags, k -> new JSONArray()).put(subscription);
    }

    /** Grants the receipt for the sku: its validation answers with the item and its expiry. */
    public synchronized void grant(String sku, String receipt, String itemId, long expirationMS) throws JSONException {
        grants.put(sku + "\n" + receipt, new JSONObject().put("itemId", itemId).put("expirationDateMS", expirationMS));
    }

    /** The skus sent for validation so far. */
    public synchronized List<String> validations() {
        return new ArrayList<>(validations);
    }

    private void list(HttpExchange exchange) throws IOException {
        String key = StandInServer.method(exchange, API + "/availablesubscription") + "?" + StandInServer.query(exchange).get("flags");
        synchronized (this) {
            StandInServer.reply(exchange, 200, "application/json", subscriptions.getOrDefault(key, new JSONArray()).toString());
        }
    }

    private void validate(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
            synchronized (this) {
                validations.add(request.optString("sku"));
                answer = grants.get(request.optString("sku") + "\n" + request.optString("storeReceipt"));
            }
        } catch (JSONException e) {
            answer = null;
        }
        if (answer == null) {
            StandInServer.reply(exchange, 403, "text/plain", "receipt not valid");
        } else {
            StandInServer.reply(exchange, 200, "application/json", answer.toString());
        }
    }
}
