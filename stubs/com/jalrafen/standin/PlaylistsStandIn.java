// Stand-in for the remote playlists server (R.string remote_playlists_url,
// https://playlists.service.example/playlists/<the Bible's language>), on StandInServer. It lists, per
// language, the playlists the test adds, in the feed RemotePlaylistsFragment reads
// ({"playlists":[{"title","sections","description","file"}]}), and serves each playlist file (.pl2 XML)
// at the URL the feed names; a file may also be served unlisted, e.g. an organisation's playlist.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class PlaylistsStandIn {
    public static final String LISTS = "https://playlists.service.example/playlists";
    public static final String FILES = "https://playlists.service.example/files";

    private final Map<String, JSONArray> lists = new HashMap<>();
    private final Map<String, String> files = new HashMap<>();

    private PlaylistsStandIn() {
    }

    public static PlaylistsStandIn start() throws Exception {
        PlaylistsStandIn s = new PlaylistsStandIn();
        StandInServer server = StandInServer.get();
        server.handle(LISTS, s::list);
        server.handle(FILES, s::file);
        return s;
    }

    /** Lists the playlist (its .pl2 XML) for the language, its section count taken from the file; returns its file's URL. */
    public synchronized String add(String language, String title, String description, String xml) throws Exception {
        String url = file(xml);
        lists.computeIfAbsent(language, l -> new JSONArray()).put(new JSONObject().put("title", title)
                .put("sections", xml.split("<section>", -1).length - 1).put("description", description).put("file", url));
        return url;
    }

    /** Serves the playlist file without listing it; returns its URL. */
    public synchronized String file(String xml) {
        String name = (files.size() + 1) + ".pl2";
        files.put(name, xml);
        return FILES + "/" + name;
    }

    private void list(HttpExchange exchange) throws IOException {
        JSONArray playlists;
        synchronized (this) {
            playlists = lists.get(StandInServer.method(exchange, LISTS));
        }
        if (playlists == null) {
            StandInServer.reply(exchange, 404, "text/plain", "no playlists for " + exchange.getRequestURI());
        } else {
            StandInServer.reply(exchange, 200, "application/json", new JSONObject(Map.of("playlists", playlists)).toString());
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String xml;
        synchronized (this) {
            xml = files.get(StandInServer.method(exchange, FILES));
        }
        if (xml == null) {
            StandInServer.reply(exchange, 404, "text/plain", "no file " + exchange.getRequestURI());
        } else {
            StandInServer.reply(exchange, 200, "text/xml", xml);
        }
    }
}
