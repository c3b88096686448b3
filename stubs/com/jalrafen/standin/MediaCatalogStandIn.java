// Stand-in for the media catalogue service (see README.md "Stand-ins (stubs/)"):
// the resource store's media portal (EWTNResourceProvider / MediaResourceProvider: catalogue timestamp,
// paged categories and items, URL exchange) and the media files themselves. It answers from what the
// test gives it: categories, items and files.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaCatalogStandIn {
    public static final String PORTAL = "https://media.service.example/mediaportal/api";
    public static final String FILES = "https://media.service.example/files";

    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> exchanged = new ArrayList<>();
    private String timestamp = "";

    private MediaCatalogStandIn() {
    }

    public static MediaCatalogStandIn start() throws Exception {
        MediaCatalogStandIn s = new MediaCatalogStandIn();
        StandInServer server = StandInServer.get();
        server.handle(PORTAL, s::portal);
        server.handle(FILES, s::file);
        return s;
    }

    /** A store category; the catalogue's timestamp changes with it. */
    public synchronized void addCategory(String name) throws Exception {
        categories.add(new JSONObject().put("Name", name).put("isAlias", false));
        timestamp = String.format(Locale.US, "%06d", categories.size() + items.size());
    }

    /** A store item in the portal's form (Id, SKU, Title, Type, PurchaseOptions, Categories, Published, ...). */
    public synchronized void addItem(JSONObject item) {
        items.add(item);
        timestamp = String.format(Locale.US, "%06d", categories.size() + items.size());
    }

    /** A media file served at FILES + "/" + name. */
    public synchronized void addFile(String name, byte[] content) {
        files.put(name, content);
    }

    /** The links the URL exchanges handed out, in order. */
    public synchronized List<String> exchanged() {
        return new ArrayList<>(exchanged);
    }

    private synchronized void portal(HttpExchange exchange) throws IOException {
        try {
            String[] path = StandInServer.method(exchange, PORTAL).split("/");
            Map<String, String> query = StandInServer.query(exchange);
            switch (path[0]) {
                case "lastcatalogupdatetime":
                    StandInServer.reply(exchange, 200, "application/json", new JSONObject().put("timestamp", timestamp).toString());
                    return;
                case "categories":
                    StandInServer.reply(exchange, 200, "application/json", page(categories, query).toString());
                    return;
                case "catalogitems":
                    StandInServer.reply(exchange, 200, "application/json", page(items, query).toString());
                    return;
                case "exchangeurl":
                    JSONObject request = new JSONObject(new String(StandInServer.body(exchange), "UTF-8"));
                    JSONObject item = itemOfId(Integer.parseInt(path[2]));
                    if (item == null || !grants(item, request)) {
                        StandInServer.reply(exchange, 403, "text/plain", "");
                        return;
                    }
                    exchanged.add(request.getString("url"));
                    StandInServer.reply(exchange, 200, "application/json", new JSONObject().put("url", request.getString("url")).toString());
                    return;
                default:
                    StandInServer.reply(exchange, 404, "text/plain", "");
            }
        } catch (org.json.JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    /** One page of values after "offset", at most "max" of them, with the catalogue's blocks. */
    private JSONObject page(List<JSONObject> values, Map<String, String> query) throws org.json.JSONException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int max = Integer.parseInt(query.getOrDefault("max", "100"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < values.size() && i < offset + max; i++) {
            page.put(values.get(i));
        }
        return new JSONObject().put("catalog", new JSONObject().put("uuid", "media-catalog").put("timestamp", timestamp))
                .put("values", page).put("range", new JSONObject().put("returned_count", page.length()).put("total_count", values.size()));
    }

    private JSONObject itemOfId(int id) {
        for (JSONObject item : items) {
            if (item.optInt("Id") == id) {
                return item;
            }
        }
        return null;
    }

    /** A free item's link is handed to anyone; a paid one's only with a purchase receipt or token. */
    private static boolean grants(JSONObject item, JSONObject request) {
        JSONArray options = item.optJSONArray("PurchaseOptions");
        for (int i = 0; options != null && i < options.length(); i++) {
            if ("free".equalsIgnoreCase(options.optJSONObject(i).optString("PurchaseType"))) {
                return true;
            }
        }
        return !request.optString("receipt").isEmpty() || !request.optString("downloadToken").isEmpty();
    }

    private synchronized void file(HttpExchange exchange) throws IOException {
        byte[] content = files.get(StandInServer.method(exchange, FILES));
        if (content == null) {
            StandInServer.reply(exchange, 404, "text/plain", "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
