// Stand-in for the app-content calls of the sign-in service (LoginService at the app's own
// BuildConfig.DefaultEndpoints "Login"), on StandInServer: GetAppContentList lists the items of a
// content type, GetAppContentItemInfo describes one, GetAppContentItem sends its file. The items and
// their files are those the test adds; the envelope is the one the app reads,
// {"Error":bool,"Response":{...}}.
package com.jalrafen.standin;

import com.jalrafen.audiobible.BuildConfig;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppContentStandIn {
    private static AppContentStandIn standIn;

    private final String loginUrl = BuildConfig.DefaultEndpoints.get("Login")[0];
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();
    private final List<String> downloaded = new ArrayList<>();

    private AppContentStandIn() {
    }

    /** Starts the stand-in on the test JVM's StandInServer (see StandInServer.get for when). */
    public static synchronized AppContentStandIn start() throws Exception {
        if (standIn == null) {
            AppContentStandIn s = new AppContentStandIn();
            StandInServer server = StandInServer.get();
            server.handle(s.loginUrl + "/GetAppContentList", s::list);
            server.handle(s.loginUrl + "/GetAppContentItemInfo", s::info);
            server.handle(s.loginUrl + "/GetAppContentItem/", s::item);
            standIn = s;
        }
        return standIn;
    }

    /** An item ({"id","type","version",...} as the app reads it) with the file the server sends for it. */
    public synchronized void add(JSONObject item, String file) throws JSONException {
        items.put(item.getString("id").toLowerCase(), item);
        files.put(item.getString("id").toLowerCase(), file);
    }

    /** The ids of the items whose files were sent so far. */
    public synchronized List<String> downloaded() {
        return new ArrayList<>(downloaded);
    }

    private void list(HttpExchange exchange) throws IOException {
        String type = String.valueOf(StandInServer.query(exchange).get("t"));
        JSONArray list = new JSONArray();
        synchronized (this) {
            for (JSONObject item : items.values()) {
                if (type.equals("all") || type.equalsIgnoreCase(item.optString("type"))) {
                    list.put(item);
                }
            }
        }
        reply(exchange, "appContentList", list);
    }

    private void info(HttpExchange exchange) throws IOException {
        JSONObject item;
        synchronized (this) {
            item = items.get(String.valueOf(StandInServer.query(exchange).get("id")).toLowerCase());
        }
        reply(exchange, "appContentItem", item);
    }

    private void item(HttpExchange exchange) throws IOException {
        String id = String.valueOf(StandInServer.query(exchange).get("id")).toLowerCase();
        String file;
        synchronized (this) {
            file = files.get(id);
            if (file != null) {
                downloaded.add(id);
            }
        }
        if (file == null) {
            StandInServer.reply(exchange, 404, "text/plain", "Content not available");
        } else {
            StandInServer.reply(exchange, 200, "application/octet-stream", file);
        }
    }

    private static void reply(HttpExchange exchange, String name, Object value) throws IOException {
        try {
            JSONObject response = new JSONObject().put(name, value == null ? JSONObject.NULL : value).put("moreContentOffset", 0);
            StandInServer.reply(exchange, 200, "application/json", new JSONObject().put("Error", false).put("Response", response).toString());
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }
}
