// Stand-in for the reading-plan tracker API that TrackerSyncer calls
// (https://content-server.example/usercontent/api/tracker/...), on StandInServer. The account is the
// one SignInStandIn signed in with the "Token" header. It keeps in memory each account's trackers
// (add, update, delete marks them deleted) and each tracker's books (changes), stamps every change
// with a rising server timestamp and gives back what changed after the timestamp a device asks with.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerStandIn {
    public static final String URL = "https://content-server.example/usercontent/api/tracker";
    private static TrackerStandIn standIn;

    private final SignInStandIn signIn;
    private final Map<String, Map<String, JSONObject>> trackers = new HashMap<>();
    private final Map<String, Map<Integer, JSONObject>> books = new HashMap<>();
    private long clock;

    private TrackerStandIn(SignInStandIn signIn) {
        this.signIn = signIn;
    }

    /** Starts it with SignInStandIn on the test JVM's StandInServer. */
    public static synchronized TrackerStandIn start() throws Exception {
        if (standIn == null) {
            TrackerStandIn s = new TrackerStandIn(SignInStandIn.start());
            StandInServer.get().handle(URL, s::serve);
            standIn = s;
        }
        return standIn;
    }

    /** The account's trackers as the server holds them, each with its "books" (chapter flags by book number). */
    public synchronized JSONArray trackers(String email) {
        JSONArray list = new JSONArray();
        try {
            for (JSONObject tracker : trackers.getOrDefault(email, new HashMap<>()).values()) {
                JSONObject flags = new JSONObject();
                for (JSONObject book : books.getOrDefault(tracker.getString("id"), new HashMap<>()).values()) {
                    flags.put(String.valueOf(book.getInt("bookNumber")), book.getString("chapterFlags"));
                }
                list.put(new JSONObject(tracker.toString()).put("books", flags));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = StandInServer.method(exchange, URL);
        Map<String, String> query = StandInServer.query(exchange);
        String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
        try {
            String email = signIn.email(exchange.getRequestHeaders().getFirst("Token"));
            Object reply;
            synchronized (this) {
                reply = email == null ? null : answer(email, method, exchange.getRequestMethod(), query, body);
            }
            if (reply == null) {
                StandInServer.reply(exchange, email == null ? 401 : 404, "text/plain", "Not found.");
            } else {
                StandInServer.reply(exchange, 200, "application/json", reply.toString());
            }
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private JSONObject answer(String email, String method, String httpMethod, Map<String, String> query, String body) throws JSONException {
        Map<String, JSONObject> mine = trackers.computeIfAbsent(email, e -> new LinkedHashMap<>());
        String since = query.getOrDefault("ts", "");
        switch (method) {
            case "trackers": {
                JSONArray changed = new JSONArray();
                for (JSONObject tracker : mine.values()) {
                    if (tracker.getString("timestamp").compareTo(since) > 0) {
                        changed.put(tracker);
                    }
                }
                return new JSONObject().put("trackers", changed);
            }
            case "add":
            case "update": {
                JSONObject tracker = new JSONObject(body);
                if (method.equals("add")) {
                    tracker.put("id", UUID.randomUUID().toString());
                } else if (!mine.containsKey(tracker.optString("id"))) {
                    return null;
                }
                tracker.put("timestamp", next());
                mine.put(tracker.getString("id"), tracker);
                return new JSONObject().put("tracker", tracker);
            }
            case "changes": {
                JSONObject tracker = mine.get(query.get("id"));
                if (tracker == null) {
                    return null;
                }
                Map<Integer, JSONObject> kept = books.computeIfAbsent(tracker.getString("id"), id -> new LinkedHashMap<>());
                if (httpMethod.equals("GET")) {
                    JSONArray changed = new JSONArray();
                    for (JSONObject book : kept.values()) {
                        if (book.getString("timestamp").compareTo(since) > 0) {
                            changed.put(book);
                        }
                    }
                    return new JSONObject().put("changes", changed);
                }
                String timestamp = next();
                JSONArray sent = new JSONArray(body);
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject book = sent.getJSONObject(i).put("trackerID", tracker.getString("id")).put("timestamp", timestamp);
                    kept.put(book.getInt("bookNumber"), book);
                }
                tracker.put("timestamp", timestamp);
                return new JSONObject().put("trackerID", tracker.getString("id")).put("timestamp", timestamp);
            }
            case "delete": {
                JSONObject tracker = mine.get(query.get("id"));
                if (tracker == null) {
                    return null;
                }
                return tracker.put("deleted", true).put("timestamp", next());
            }
            default:
                return null;
        }
    }

    private String next() {
        return String.format("%012d", ++clock);
    }
}
