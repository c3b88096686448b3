// Stand-in for the servers the app calls (see README.md "Stand-ins (stubs/)"): one
// loopback server for a test run. The code's URLs stay as they are: the JVM's host-name setting
// (-Djdk.net.hosts.file=<stubs/hosts>) maps their host names to this machine, the server listens on
// the ports the URLs name (https with a certificate made at start for the names in that file, trusted
// through javax.net.ssl.trustStore), and each URL prefix gets a handler that works from data the
// test hands it.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String PASSWORD = "standin";
    private static final int BIND_TRIES = 1200;
    private static StandInServer server;

    private final Set<String> hosts = new LinkedHashSet<>();
    private final Map<Integer, HttpServer> servers = new HashMap<>();
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private SSLContext sslContext;

    private StandInServer() {
    }

    /**
     * The server of this test JVM, made on first use: reads the host names of the hosts file the JVM
     * was given, makes a certificate for them and trusts it for the JVM's https clients. Call it before
     * the app makes its first https call, as the JVM reads the trust store setting once.
     */
    public static synchronized StandInServer get() throws Exception {
        if (server == null) {
            StandInServer s = new StandInServer();
            s.readHosts();
            s.makeCertificate();
            server = s;
        }
        return server;
    }

    /**
     * Answers the requests whose URL starts with urlPrefix (scheme, host, optional port, path) with the
     * handler; the longest matching prefix wins.
     */
    public synchronized void handle(String urlPrefix, HttpHandler handler) throws Exception {
        URI uri = URI.create(urlPrefix);
        String host = uri.getHost().toLowerCase();
        if (!hosts.contains(host)) {
            throw new IllegalStateException(host + " is not in the hosts file " + System.getProperty("jdk.net.hosts.file"));
        }
        int port = port(uri);
        if (!servers.containsKey(port)) {
            servers.put(port, listen(InetAddress.getByName(host), port, "https".equals(uri.getScheme())));
        }
        handlers.put(key(uri), handler);
    }

    /**
     * The handler registered under exactly this prefix (null if none), e.g. for a test's handler that
     * holds a reply back and then hands the request on to it.
     */
    public synchronized HttpHandler handler(String urlPrefix) {
        return handlers.get(key(URI.create(urlPrefix)));
    }

    /** The port the URL names, else its scheme's. */
    private static int port(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
    }

    /** A handler's key: host, port and path. */
    private static String key(URI uri) {
        return uri.getHost().toLowerCase() + ":" + port(uri) + uri.getPath();
    }

    /**
     * The JVM reads jdk.net.hosts.file once, when it first resolves a name; without the setting on the
     * command line it is set here from surefire's basedir, which holds while nothing has resolved a
     * name yet. Each host must then resolve to this machine.
     */
    private void readHosts() throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null && System.getProperty("basedir") != null) {
            file = System.getProperty("basedir") + "/stubs/hosts";
            System.setProperty("jdk.net.hosts.file", file);
        }
        if (file == null) {
            throw new IllegalStateException("the test JVM needs -Djdk.net.hosts.file=<project>/stubs/hosts");
        }
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                hosts.add(parts[i].toLowerCase());
            }
        }
        for (String host : hosts) {
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new IllegalStateException(host + " does not resolve to this machine: give the test JVM -Djdk.net.hosts.file=" + file);
            }
        }
    }

    private void makeCertificate() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        dir.deleteOnExit();
        File keys = new File(dir, "server.p12");
        StringBuilder names = new StringBuilder();
        for (String host : hosts) {
            names.append(names.length() > 0 ? "," : "").append("dns:").append(host);
        }
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=standin", "-ext", "SAN=" + names, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        File trustFile = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        keys.deleteOnExit();
        trustFile.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Another test JVM on this machine may hold the port for a while: wait for it (up to 10 minutes). */
    private HttpServer listen(InetAddress address, int port, boolean secure) throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                HttpServer http;
                if (secure) {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(address, port), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
                    http = https;
                } else {
                    http = HttpServer.create(new InetSocketAddress(address, port), 0);
                }
                http.createContext("/", this::dispatch);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-" + port);
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                return http;
            } catch (BindException e) {
                if (tries == BIND_TRIES) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
            String key = host + ":" + exchange.getLocalAddress().getPort() + exchange.getRequestURI().getPath();
            HttpHandler handler = null;
            int length = -1;
            synchronized (this) {
                for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
                    if (key.startsWith(entry.getKey()) && entry.getKey().length() > length) {
                        handler = entry.getValue();
                        length = entry.getKey().length();
                    }
                }
            }
            if (handler == null) {
                reply(exchange, 404, "text/plain", "no stand-in for " + key);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The request's path after the prefix it was registered under, e.g. "Login" or "servercheck". */
    public static String method(HttpExchange exchange, String urlPrefix) {
        String path = exchange.getRequestURI().getPath();
        String prefix = URI.create(urlPrefix).getPath() + "/";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    /** The query parameters, decoded; a name without a value maps to "". */
    public static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** The name=value pairs of a query string or form body (may be null), decoded; a name without a value maps to "". */
    public static Map<String, String> decode(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /**
     * The text parts of a multipart/form-data body by name; a file part maps to its file name.
     */
    public static Map<String, String> formParts(HttpExchange exchange, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<String> sections = new ArrayList<>(List.of(text.split(java.util.regex.Pattern.quote(boundary))));
        for (String section : sections) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = section.substring(0, split);
            String content = section.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), file.find() ? file.group(1)
                        : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
