// Stand-in for the feed servers the app reads (category, media and news feeds, broadcast schedules,
// the daily readings API, sermon playlists and the media files they name), on StandInServer. It
// serves the documents the test puts under their URLs, notes each URL asked for, and can be
// stopped, after which it answers every request 503 Service Unavailable.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FeedStandIn {
    private final Map<String, String[]> documents = new HashMap<>();
    private final List<String> requested = new ArrayList<>();
    private boolean stopped;

    /** Serves body with the content type at url (scheme, host and path; any query is ignored). */
    public synchronized FeedStandIn put(String url, String contentType, String body) throws Exception {
        URI uri = URI.create(url);
        String root = uri.getScheme() + "://" + uri.getAuthority() + "/";
        StandInServer.get().handle(root, this::serve);
        documents.put(uri.getAuthority().toLowerCase() + uri.getPath(), new String[] {contentType, body});
        return this;
    }

    /** From now on the server is down: every request gets 503. */
    public synchronized void stop() {
        stopped = true;
    }

    /** The URLs asked for so far (host and path). */
    public synchronized List<String> requested() {
        return new ArrayList<>(requested);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":(443|80)$", "");
        String key = host + exchange.getRequestURI().getPath();
        String[] document;
        synchronized (this) {
            requested.add(key);
            document = stopped ? null : documents.get(key);
        }
        if (stopped) {
            StandInServer.reply(exchange, 503, "text/plain", "Service Unavailable");
        } else if (document == null) {
            StandInServer.reply(exchange, 404, "text/plain", "not found: " + key);
        } else {
            StandInServer.reply(exchange, 200, document[0], document[1]);
        }
    }
}
