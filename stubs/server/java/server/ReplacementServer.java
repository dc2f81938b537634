// Stand-in for the app's backend (API, search/media host, sign-in service, storage, Remote Config and the files of the
// fixed hosts): a small working replacement on the JDK's HttpServer, state in memory. Contract: notes/api.md, CONTRACT.md.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    final Store store;
    final Media media;
    final Accounts accounts;
    final Api api;

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        InputStream seed = ReplacementServer.class.getResourceAsStream("/server/seed.json");
        if (seed == null) throw new IllegalStateException("server/seed.json is not on the class path");
        store = new Store(base, seed);
        media = new Media(store);
        accounts = new Accounts(store);
        api = new Api(store, accounts);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one). */
    public static ReplacementServer start(int port) {
        try {
            ReplacementServer s = new ReplacementServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        media.close();
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("replacement.port", "8080"));
        ReplacementServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) {
        Res res;
        try {
            res = route(new Req(ex));
        } catch (Fail f) {
            res = f.res;
        } catch (JSONException | NumberFormatException e) {
            res = Res.error(400, "InvalidParameterException", "Bad or missing parameter: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, "InternalErrorException", String.valueOf(e));
        }
        String q = ex.getRequestURI().getRawQuery();
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q);
        System.out.println("[server] " + (line.length() > 150 ? line.substring(0, 150) + "…" : line) + " -> " + res.code);
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            long length = res.file != null ? Files.size(res.file) : res.body.length;
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(res.code, head || length == 0 ? -1 : length);
            if (head) return;
            if (res.file != null) Files.copy(res.file, out);
            else out.write(res.body);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Res route(Req r) throws Exception {
        String first = r.seg(0);
        boolean read = r.method.equals("GET") || r.method.equals("HEAD");
        // Files: seed art, processed media, tutorials, uploaded originals and downloads of own videos.
        if (read && first.equals("img")) return Res.resource("/server/img/" + r.seg(1));
        if (read && first.equals("media")) return media.serve(r);
        if (read && first.equals("tutos-app")) return media.tutorial(r.seg(1));
        if (read && first.equals("storage")) return Res.file(media.storageFile(r.rest(1)));
        if (read && first.equals("videos") && r.seg(r.seg.size() - 1).equals("nativeEncrusted.mp4")) {
            synchronized (store) {
                return Res.file(media.download(r.seg));
            }
        }
        if (r.method.equals("PUT") && first.equals("storage")) return media.upload(r);
        synchronized (store) {
            if (first.equals("auth")) return accounts.handle(r);
            return api.handle(r);
        }
    }

    /** One request: method, decoded path segments, decoded query, body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        private List<String> args = List.of();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            for (String s : uri.getRawPath().split("/")) if (!s.isEmpty()) seg.add(decode(s));
            if (uri.getRawQuery() != null) {
                for (String kv : uri.getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    if (!kv.isEmpty()) query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        /** Percent-decoding where '+' stays a plus (the client encodes spaces as %20). */
        static String decode(String s) {
            try {
                return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }

        /** The segments from i on, joined with '/'. */
        String rest(int i) {
            return String.join("/", seg.subList(Math.min(i, seg.size()), seg.size()));
        }

        /** Matches the method and a path pattern where '*' takes any one segment (read back with arg). */
        boolean is(String m, String pattern) {
            String[] p = pattern.substring(1).split("/");
            if (!method.equals(m) || p.length != seg.size()) return false;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a.add(seg.get(i));
                else if (!p[i].equals(seg.get(i))) return false;
            }
            args = a;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8).trim();
        }

        /** The JSON object body; an empty (form) body reads as {}. */
        JSONObject json() throws JSONException {
            return text().isEmpty() ? new JSONObject() : new JSONObject(text());
        }

        JSONArray jsonArray() throws JSONException {
            return text().isEmpty() ? new JSONArray() : new JSONArray(text());
        }
    }

    /** One response: a status with a JSON body, or a file. */
    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Path file;

        private Res(int code, String type, byte[] body, Path file) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.file = file;
        }

        static Res json(int code, Object json) {
            return new Res(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Res ok(Object json) {
            return json(200, json);
        }

        static Res ok() {
            return json(200, new JSONObject());
        }

        static Res error(int code, String name, String message) {
            return json(code, Store.obj("error", name, "message", message));
        }

        static Res text(String type, String text) {
            return new Res(200, type, text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Res file(Path file) {
            if (file == null || !Files.isRegularFile(file)) return error(404, "NotFound", "No such file");
            return new Res(200, Media.type(file.getFileName().toString()), null, file);
        }

        static Res resource(String name) throws IOException {
            InputStream in = name.contains("..") ? null : ReplacementServer.class.getResourceAsStream(name);
            if (in == null) return error(404, "NotFound", "No such file");
            try (in) {
                return new Res(200, Media.type(name), in.readAllBytes(), null);
            }
        }
    }

    /** Thrown by a route to answer at once with an error. */
    static final class Fail extends RuntimeException {
        final Res res;

        Fail(int code, String name, String message) {
            super(message);
            res = Res.error(code, name, message);
        }
    }
}
