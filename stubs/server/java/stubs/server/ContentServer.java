/*
 * Stand-in for the app's content servers, for tests and local runs.
 * An HTTP server on 127.0.0.1 that answers the requests the app makes to its placeholder hosts,
 * once they are rewritten to <baseUrl>/<host>/<path>?<query>. The answers are computed by Api from
 * the request and the data set in stubs/server/data (see README.md).
 *
 *   ContentServer server = ContentServer.start(0);   // 0 = a free port
 *   server.baseUrl();                                // http://127.0.0.1:PORT
 *   server.stop();
 *
 * or from the command line: java -cp <classes>:<gson jar> stubs.server.ContentServer 8099
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {

    /** One request, with the original host split off the path. */
    public static class Req {
        public String method;
        /** The host the app meant, e.g. gallery.portal.example. */
        public String host;
        /** The path on that host, e.g. /api/ ("/" when empty). */
        public String path;
        /** The path's non-empty segments. */
        public List<String> seg = new ArrayList<>();
        /** Query parameters and, for a form POST, the form fields. */
        public Map<String, String> q = new LinkedHashMap<>();
        public Headers headers;
        public String body = "";

        public String q(String name) {
            return q.get(name);
        }

        public String q(String name, String def) {
            String v = q.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        public int qInt(String name, int def) {
            try {
                return Integer.parseInt(q.get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public String seg(int i) {
            return i < seg.size() ? seg.get(i) : null;
        }

        public String cookie(String name) {
            List<String> all = headers.get("Cookie");
            if (all != null) {
                for (String header : all) {
                    for (String part : header.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                            return part.substring(eq + 1).trim();
                        }
                    }
                }
            }
            return null;
        }
    }

    /** One answer. */
    public static class Res {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Res of(int status, String type, byte[] body) {
            Res r = new Res();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        public static Res text(int status, String type, String body) {
            return of(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Api api;

    private ContentServer(HttpServer http, ExecutorService executor, Api api) {
        this.http = http;
        this.executor = executor;
        this.api = api;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with the data set from Catalog.dataDir(). */
    public static ContentServer start(int port) throws IOException {
        Catalog catalog = Catalog.load(Catalog.dataDir());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        ContentServer server = new ContentServer(http, executor, new Api(catalog, base));
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public String baseUrl() {
        return api.base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * For a test only: marks a member as paid (or unpaid again). Every member starts unpaid, as
     * the data set says, and no request can change that.
     */
    public void setPaid(String memberName, boolean paid) {
        api.setPaid(memberName, paid);
    }

    /**
     * For a test only: lets a download that the data set refuses (refused_downloads, 403) through, or refuses
     * it again, as when a server's fault clears.
     */
    public void setRefused(int fileId, boolean refused) {
        if (refused) {
            api.released.remove(fileId);
        } else {
            api.released.add(fileId);
        }
    }

    /** Whether the app marked this push notification opened (PUT onesignal.com/api/v1/notifications/<id>). */
    public boolean isNotificationOpened(String id) {
        return api.openedNotifications.contains(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = parse(exchange);
            res = req == null ? api.notFound("/") : api.answer(req);
        } catch (RuntimeException e) {
            res = Res.text(500, "application/json; charset=utf-8",
                    "{\"status\":\"fail\",\"messages\":[\"" + String.valueOf(e).replace("\"", "'") + "\"]}");
        }
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", res.type);
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            out.add(h.getKey(), h.getValue());
        }
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(res.status, head ? -1 : (res.body.length == 0 ? -1 : res.body.length));
        if (!head && res.body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(res.body);
            } catch (IOException e) {
                // The app may drop the call once it has the headers (the manga page probe does).
            }
        }
        exchange.close();
    }

    private Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase();
        req.headers = exchange.getRequestHeaders();
        List<String> parts = new ArrayList<>();
        for (String s : exchange.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                parts.add(decode(s));
            }
        }
        // A URL that already points at the stand-in and was rewritten again: drop our own host.
        while (!parts.isEmpty() && (parts.get(0).startsWith("127.0.0.1") || parts.get(0).startsWith("localhost"))) {
            parts.remove(0);
        }
        if (parts.isEmpty()) {
            return null;
        }
        req.host = parts.get(0).toLowerCase();
        req.seg = new ArrayList<>(parts.subList(1, parts.size()));
        req.path = "/" + String.join("/", req.seg)
                + (!req.seg.isEmpty() && exchange.getRequestURI().getRawPath().endsWith("/") ? "/" : "");
        parseQuery(exchange.getRequestURI().getRawQuery(), req.q);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            req.body = buf.toString(StandardCharsets.UTF_8.name());
        }
        String type = req.headers.getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(req.body, req.q);
        }
        return req;
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String param : raw.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            String k = eq < 0 ? param : param.substring(0, eq);
            String v = eq < 0 ? "" : param.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        ContentServer server = start(port);
        System.out.println("content stand-in at " + server.baseUrl() + " (data: " + Catalog.dataDir().toAbsolutePath() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
