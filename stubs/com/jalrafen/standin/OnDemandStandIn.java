// Stand-in for the on-demand catalogue service (see README.md "Stand-ins (stubs/)"):
// the catalogue API that OnDemandCatalog reads (categories with their programs and episodes, no ads,
// and a search over the programs) and the media-content URL exchange of its episodes. It answers from
// the categories the test gives it.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class OnDemandStandIn {
    public static final String API = "https://ondemand.service.example/api";
    public static final String MEDIA_CONTENT = "https://media.service.example/mediacontent";

    private final JSONArray categories = new JSONArray();
    private final List<String> exchanged = new ArrayList<>();

    private OnDemandStandIn() {
    }

    public static OnDemandStandIn start() throws Exception {
        OnDemandStandIn s = new OnDemandStandIn();
        StandInServer server = StandInServer.get();
        server.handle(API, s::api);
        server.handle(MEDIA_CONTENT, s::exchange);
        return s;
    }

    /** A category in the API's form: id, title, itemSize and its programs (id, title, source, buySku, episodes, ...). */
    public synchronized void addCategory(JSONObject category) {
        categories.put(category);
    }

    /** The URLs the exchanges handed out, in order. */
    public synchronized List<String> exchanged() {
        return new ArrayList<>(exchanged);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = StandInServer.query(exchange);
            if (!query.containsKey("key")) {
                StandInServer.reply(exchange, 401, "text/plain", "");
                return;
            }
            switch (StandInServer.method(exchange, API)) {
                case "categories":
                    StandInServer.reply(exchange, 200, "application/json",
                            new JSONObject().put("categories", categories).toString());
                    return;
                case "search":
                    StandInServer.reply(exchange, 200, "application/json", search(query.getOrDefault("query", "")).toString());
                    return;
                default:
                    StandInServer.reply(exchange, 404, "text/plain", "");
            }
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    /** The programs whose title or description holds the query, each once. */
    private JSONArray search(String text) throws JSONException {
        String needle = text.toLowerCase(Locale.ROOT);
        Set<Integer> found = new LinkedHashSet<>();
        JSONArray results = new JSONArray();
        for (JSONObject program : programs()) {
            String haystack = (program.optString("title") + " " + program.optString("description")).toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && haystack.contains(needle) && found.add(program.getInt("id"))) {
                results.put(new JSONObject().put("id", program.getInt("id")).put("title", program.optString("title")));
            }
        }
        return results;
    }

    /** POST <appId>/<sourceId> {url, receipt, downloadToken}: a playable link for the episode of that source. */
    private synchronized void exchange(HttpExchange exchange) throws IOException {
        try {
            String[] path = StandInServer.method(exchange, MEDIA_CONTENT).split("/");
            JSONObject request = new JSONObject(new String(StandInServer.body(exchange), "UTF-8"));
            for (JSONObject program : programs()) {
                JSONArray episodes = program.optJSONArray("episodes");
                for (int i = 0; episodes != null && i < episodes.length(); i++) {
                    JSONObject episode = episodes.getJSONObject(i);
                    if (path.length == 2 && String.valueOf(episode.optInt("sourceId", -1)).equals(path[1])
                            && episode.optString("source").equals(request.optString("url"))) {
                        // a paid program's episodes only with a purchase receipt or download token
                        if ("catalog".equals(program.optString("source")) && request.optString("receipt").isEmpty()
                                && request.optString("downloadToken").isEmpty()) {
                            StandInServer.reply(exchange, 403, "text/plain", "");
                            return;
                        }
                        String url = request.getString("url") + "?token=" + path[0] + "-" + path[1] + "-" + (exchanged.size() + 1);
                        exchanged.add(url);
                        StandInServer.reply(exchange, 200, "application/json", new JSONObject().put("url", url).toString());
                        return;
                    }
                }
            }
            StandInServer.reply(exchange, 404, "text/plain", "");
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private List<JSONObject> programs() throws JSONException {
        List<JSONObject> programs = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONArray list = categories.getJSONObject(i).optJSONArray("programs");
            for (int j = 0; list != null && j < list.length(); j++) {
                programs.add(list.getJSONObject(j));
            }
        }
        return programs;
    }
}
