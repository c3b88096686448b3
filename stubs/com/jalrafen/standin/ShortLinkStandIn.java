// Stand-in for the short-link server (R.string short_domain, https://short.service.example) and its
// shortener (https://shortener.example/shorten), on StandInServer: the shortener makes a short link
// for the "url" of the JSON it is posted, and a short link answers 302 with the full link in
// "Location", the way MainActivity unmasks a short app link; unknown links get 404.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ShortLinkStandIn {
    public static final String ROOT = "https://short.service.example";
    public static final String SHORTENER = "https://shortener.example/shorten";

    private final Map<String, String> links = new HashMap<>();

    private ShortLinkStandIn() {
    }

    public static ShortLinkStandIn start() throws Exception {
        ShortLinkStandIn s = new ShortLinkStandIn();
        StandInServer.get().handle(ROOT, s::unmask);
        StandInServer.get().handle(SHORTENER, s::shorten);
        return s;
    }

    /** Makes a short link for the full one and returns it. */
    public synchronized String shorten(String link) {
        String code = Integer.toString(links.size() + 1, 36);
        links.put(code, link);
        return ROOT + "/" + code;
    }

    private void shorten(HttpExchange exchange) throws IOException {
        try {
            String link = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)).getString("url");
            StandInServer.reply(exchange, 200, "application/json", new JSONObject().put("url", shorten(link)).toString());
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private void unmask(HttpExchange exchange) throws IOException {
        String link;
        synchronized (this) {
            link = links.get(StandInServer.method(exchange, ROOT));
        }
        if (link == null) {
            StandInServer.reply(exchange, 404, "text/plain", "no short link " + exchange.getRequestURI());
        } else {
            exchange.getResponseHeaders().set("Location", link);
            StandInServer.reply(exchange, 302, "text/plain", "");
        }
    }
}
