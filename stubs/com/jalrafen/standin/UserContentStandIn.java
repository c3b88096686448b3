// Stand-in for the user-content calls of the sign-in service (LoginService at the app's own
// BuildConfig.DefaultEndpoints), on StandInServer next to SignInStandIn, whose sessions name the
// account: GetUserContentForType, PutUserContentItemEx, GetUserFile and GetUserContentList. It keeps
// in memory what each account sends, one item per type and name with the file sent along, stamps each
// change with a rising server timestamp and gives the items back to any device of that account.
// Replies use the envelope the app reads: {"Error":bool,"Response":{...}}.
package com.jalrafen.standin;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.login.LoginManagerHelper.SERVICE_RESPONSE_CODES;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserContentStandIn {
    private static UserContentStandIn standIn;

    private final String loginUrl = BuildConfig.DefaultEndpoints.get("Login")[0];
    private final SignInStandIn signIn;
    private final Map<String, Map<String, JSONObject>> items = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long clock;

    private UserContentStandIn(SignInStandIn signIn) {
        this.signIn = signIn;
    }

    /** Starts it with SignInStandIn on the test JVM's StandInServer. */
    public static synchronized UserContentStandIn start() throws Exception {
        if (standIn == null) {
            UserContentStandIn s = new UserContentStandIn(SignInStandIn.start());
            StandInServer server = StandInServer.get();
            for (String method : new String[] {"GetUserContentForType", "PutUserContentItemEx", "GetUserFile", "GetUserContentList"}) {
                server.handle(s.loginUrl + "/" + method, s::serve);
            }
            standIn = s;
        }
        return standIn;
    }

    /** What the server holds for the account of this type, by name (deleted items stay, marked isDeleted). */
    public synchronized Map<String, JSONObject> items(String email, String type) {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        for (JSONObject item : account(email).values()) {
            if (item.optString("itemType").equals(type)) {
                found.put(item.optString("name"), item);
            }
        }
        return found;
    }

    private Map<String, JSONObject> account(String email) {
        return items.computeIfAbsent(email, e -> new LinkedHashMap<>());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] path = StandInServer.method(exchange, loginUrl).split("/");
        byte[] body = StandInServer.body(exchange);
        try {
            synchronized (this) {
                if (path[0].equals("GetUserFile")) {
                    Map<String, String> parts = StandInServer.formParts(exchange, body);
                    JSONObject item = new JSONObject(String.valueOf(parts.get("UserContentItem")));
                    byte[] file = signIn.email(new JSONObject(String.valueOf(parts.get("ClientInfo"))).optString("Token")) == null
                            ? null : files.get(item.optString("itemID"));
                    if (file == null) {
                        StandInServer.reply(exchange, 404, "text/plain", "No file.");
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        exchange.sendResponseHeaders(200, file.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(file);
                        }
                    }
                    return;
                }
                StandInServer.reply(exchange, 200, "application/json", answer(exchange, path, body).toString());
            }
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private JSONObject answer(HttpExchange exchange, String[] path, byte[] body) throws JSONException {
        if (path[0].equals("PutUserContentItemEx")) {
            Map<String, String> parts = StandInServer.formParts(exchange, body);
            String email = signIn.email(new JSONObject(String.valueOf(parts.get("ClientInfo"))).optString("Token"));
            if (email == null) {
                return notLoggedIn();
            }
            JSONObject item = new JSONObject(String.valueOf(parts.get("UserContentItem")));
            String key = item.optString("itemType") + "/" + item.optString("name");
            JSONObject kept = account(email).get(key);
            item.put("itemID", kept != null ? kept.optString("itemID") : UUID.randomUUID().toString());
            item.put("timestamp", String.format("%012d", ++clock));
            item.put("localFilename", "");
            item.put("url", "");
            account(email).put(key, item);
            if (parts.containsKey("file")) {
                files.put(item.getString("itemID"), filePart(exchange, body));
            }
            return ok(new JSONObject().put("userItem", item));
        }
        String email = path.length > 1 ? signIn.email(path[1]) : null;
        if (email == null) {
            return notLoggedIn();
        }
        JSONArray found = new JSONArray();
        if (path[0].equals("GetUserContentList")) {
            List<JSONObject> all = new ArrayList<>(account(email).values());
            for (int i = Integer.parseInt(StandInServer.query(exchange).getOrDefault("o", "0")); i < all.size(); i++) {
                found.put(all.get(i));
            }
            return ok(new JSONObject().put("userItems", found).put("moreContentOffset", 0));
        }
        // GetUserContentForType/<token>/<type>?t=<last server timestamp the device holds>
        String since = StandInServer.query(exchange).getOrDefault("t", "");
        String latest = since;
        for (JSONObject item : account(email).values()) {
            if (item.optString("itemType").equals(path[2]) && item.optString("timestamp").compareTo(since) > 0) {
                found.put(item);
                latest = item.optString("timestamp").compareTo(latest) > 0 ? item.optString("timestamp") : latest;
            }
        }
        return ok(new JSONObject().put("userItems", found).put("serverTimestamp", latest).put("moreData", false));
    }

    /** The bytes of the form's "file" part. */
    private static byte[] filePart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = section.indexOf("\r\n\r\n");
            if (split >= 0 && section.substring(0, split).contains("name=\"file\"")) {
                String content = section.substring(split + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }

    private static JSONObject notLoggedIn() throws JSONException {
        return new JSONObject().put("Error", true).put("Response", new JSONObject()
                .put("ErrorCode", SERVICE_RESPONSE_CODES.CLIENT_NOT_LOGGED_IN.ordinal()).put("Error", "Not logged in"));
    }

    private static JSONObject ok(JSONObject response) throws JSONException {
        return new JSONObject().put("Error", false).put("Response", response);
    }
}
