// Stand-in for the SDK's platform HTTP API, for tests and the example. It is NOT the real service:
// it keeps everything in memory and answers only what was stored or what it computes from requests.
package app.zalravan.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Entry point, router, JSON/id/crypto helpers and the shared in-memory store of the stand-in.
 * Route files (ProductRoutes, AppRoutes, ...) register their handlers in {@link #start(int)}.
 * Every answer is {@code {"data": X}}; errors are non-2xx {@code {"message": ...}}.
 */
public final class PlatformStandIn {
    public static final int DEFAULT_PORT = 4311;
    public static final ObjectMapper JSON = new ObjectMapper();
    /** Shared in-memory store; handlers run while holding its monitor unless registered unlocked. */
    public static final Store STORE = new Store();

    private static HttpServer server;
    private static ExecutorService pool;
    private static int boundPort = -1;
    private static final List<Route> ROUTES = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PlatformStandIn() {}

    /** Serves until stopped; given a class name (the README's example), runs its main against it, then stops. */
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("zalravan.standin.port", DEFAULT_PORT));
        System.out.println("Platform stand-in listening on " + baseUrl());
        if (args.length == 0) {
            Thread.currentThread().join();
        }
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
        System.exit(0);
    }

    private static boolean external;

    /**
     * Starts the stand-in once per JVM (port from system property zalravan.standin.port, default
     * 4311). When that port is already taken by a listening process (e.g. a stand-in started with
     * main), that one is used instead.
     */
    public static synchronized void ensureStarted() {
        if (server != null || external) return;
        int port = Integer.getInteger("zalravan.standin.port", DEFAULT_PORT);
        try {
            start(port);
        } catch (IllegalStateException e) {
            if (!(e.getCause() instanceof java.net.BindException)) throw e;
            try {
                new java.net.Socket("127.0.0.1", port).close();
                external = true;
                boundPort = port;
            } catch (IOException notListening) {
                throw e;
            }
        }
    }

    public static synchronized void start(int port) {
        if (server != null) throw new IllegalStateException("stand-in already running on " + boundPort);
        ROUTES.clear();
        ProductRoutes.register();
        ProcessRoutes.register();
        AppRoutes.register();
        AccountRoutes.register();
        ProcessorRoutes.register();
        FeatureRoutes.register();
        ResilienceRoutes.register();
        CloudRoutes.register();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "platform-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", PlatformStandIn::dispatch);
        server.start();
        boundPort = server.getAddress().getPort();
    }

    public static synchronized void stop() {
        external = false;
        if (server == null) {
            boundPort = -1;
            return;
        }
        server.stop(0);
        pool.shutdownNow();
        server = null;
        boundPort = -1;
    }

    public static synchronized int port() { return boundPort; }

    public static String baseUrl() { return "http://127.0.0.1:" + port(); }

    // ------------------------------------------------------------------ routing

    @FunctionalInterface
    public interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String method, String[] parts, boolean locked, Handler handler) {}

    /** Registers a handler; {@code {name}} segments become path params. Runs under the store lock. */
    public static void route(String method, String pattern, Handler h) { add(method, pattern, true, h); }

    /** Same as {@link #route} but the handler takes the store lock itself (e.g. around outbound calls). */
    public static void routeUnlocked(String method, String pattern, Handler h) { add(method, pattern, false, h); }

    private static void add(String method, String pattern, boolean locked, Handler h) {
        ROUTES.add(new Route(method, pattern.substring(1).split("/"), locked, h));
    }

    /** Picks the matching route whose segments are literal earliest (literals beat {params}). */
    private static Route match(String method, String[] segs, Map<String, String> params) {
        Route best = null;
        for (Route r : ROUTES) {
            if (!r.method.equals(method) || r.parts.length != segs.length) continue;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                ok = r.parts[i].startsWith("{") || r.parts[i].equals(segs[i]);
            }
            if (ok && (best == null || moreSpecific(r, best))) best = r;
        }
        if (best != null) {
            for (int i = 0; i < segs.length; i++) {
                if (best.parts[i].startsWith("{")) params.put(best.parts[i].substring(1, best.parts[i].length() - 1), segs[i]);
            }
        }
        return best;
    }

    private static boolean moreSpecific(Route a, Route b) {
        for (int i = 0; i < a.parts.length; i++) {
            boolean la = !a.parts[i].startsWith("{"), lb = !b.parts[i].startsWith("{");
            if (la != lb) return la;
        }
        return false;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String[] raw = rawPath.replaceAll("^/+|/+$", "").split("/");
            String[] segs = new String[raw.length];
            for (int i = 0; i < raw.length; i++) segs[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            Route route = match(ex.getRequestMethod(), segs, params);
            if (route == null) throw new ApiError(404, "No route for " + ex.getRequestMethod() + " " + rawPath);
            Req req = new Req(ex, params, readAll(ex.getRequestBody()));
            if (route.locked) {
                synchronized (STORE) {
                    out = JSON.writeValueAsBytes(envelope(route.handler.handle(req)));
                }
            } else {
                Object data = route.handler.handle(req);
                synchronized (STORE) {
                    out = JSON.writeValueAsBytes(envelope(data));
                }
            }
        } catch (ApiError e) {
            status = e.status;
            out = JSON.writeValueAsBytes(Map.of("message", e.getMessage()));
        } catch (Exception e) {
            status = 500;
            out = JSON.writeValueAsBytes(Map.of("message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> envelope(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toByteArray();
    }

    /** One request: path params, decoded query, JSON (or multipart) body and headers. */
    public static final class Req {
        public final String method;
        public final String host;
        public final Map<String, String> params;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Object json;
        public final Map<String, Object> body;
        /** Multipart fields: text parts as String, file parts as byte[] (file name under "<name>.filename"). */
        public final Map<String, Object> form = new LinkedHashMap<>();
        private final HttpExchange ex;

        @SuppressWarnings("unchecked")
        Req(HttpExchange ex, Map<String, String> params, byte[] raw) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.params = params;
            String h = ex.getRequestHeaders().getFirst("Host");
            this.host = h == null ? "127.0.0.1:" + boundPort : h;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                    query.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Object parsed = null;
            if (ct.startsWith("multipart/form-data")) {
                parseMultipart(raw, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim());
            } else if (raw.length > 0) {
                try {
                    parsed = JSON.readValue(raw, Object.class);
                } catch (IOException e) {
                    throw new ApiError(400, "Body is not valid JSON: " + e.getMessage());
                }
            }
            this.json = parsed;
            this.body = parsed instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
        }

        private void parseMultipart(byte[] raw, String boundary) {
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int sep = part.indexOf("\r\n\r\n");
                if (sep < 0) continue;
                String head = part.substring(0, sep);
                String data = part.substring(sep + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String name = attr(head, "name");
                String filename = attr(head, "filename");
                if (name == null) continue;
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                if (filename != null) {
                    form.put(name, bytes);
                    form.put(name + ".filename", filename);
                } else {
                    form.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            var m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        public String param(String name) { return params.get(name); }

        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        /** Query value; the text "null" (how the SDK formats a null) counts as absent. */
        public String q(String name) {
            String v = query.get(name);
            return v == null || v.equals("null") ? null : v;
        }

        /** Body value as trimmed text, else query value, else null. */
        public String s(String name) {
            Object v = body.get(name);
            String t = v == null ? null : String.valueOf(v).trim();
            if (t == null || t.isEmpty() || t.equals("null")) t = q(name);
            return t == null || t.isEmpty() ? null : t;
        }

        /** First non-blank of the named body/query fields. */
        public String first(String... names) {
            for (String n : names) {
                String v = s(n);
                if (v != null) return v;
            }
            return null;
        }

        /** Caller workspace: body or query {@code workspace_id}. */
        public String ws() { return first("workspace_id"); }

        public int intq(String name, int def) {
            String v = s(name);
            try {
                return v == null ? def : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The caller's fields without the identity and routing keys the SDK adds. */
        public Map<String, Object> payload() {
            Map<String, Object> m = deepCopy(body);
            for (String k : List.of("workspace_id", "user_id", "public_key", "component", "action")) m.remove(k);
            return m;
        }
    }

    /** Non-2xx answer carrying a message. Use 4xx for expected failures: the SDK retries 5xx. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static ApiError notFound(String msg) { return new ApiError(404, msg); }

    public static ApiError badRequest(String msg) { return new ApiError(400, msg); }

    public static ApiError conflict(String msg) { return new ApiError(409, msg); }

    // ------------------------------------------------------------------ store

    /** Named tables of JSON-like rows, shared by all route files. Add a table by naming it. */
    public static final class Store {
        private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

        public List<Map<String, Object>> table(String name) {
            return tables.computeIfAbsent(name, k -> new ArrayList<>());
        }

        public synchronized void clear() { tables.clear(); }

        /** First row of the table whose field equals the value (compared as text). */
        public Map<String, Object> find(String table, String field, Object value) {
            if (value == null) return null;
            for (Map<String, Object> row : table(table)) {
                if (String.valueOf(value).equals(str(row.get(field)))) return row;
            }
            return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** New 24-hex id (the platform's id format). */
    public static String newId() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** Deterministic 24-hex id derived from text. */
    public static String idFor(String text) { return hex(sha256(text.getBytes(StandardCharsets.UTF_8))).substring(0, 24); }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static boolean isId(String s) { return s != null && s.matches("(?i)[0-9a-f]{24}"); }

    public static String now() { return Instant.now().toString(); }

    public static long nowMs() { return System.currentTimeMillis(); }

    /** Null becomes "", anything else its trimmed text. */
    public static String str(Object o) { return o == null ? "" : String.valueOf(o).trim(); }

    public static boolean blank(Object o) { return str(o).isEmpty() || "null".equals(str(o)); }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : null; }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) { return o instanceof List<?> l ? (List<Object>) l : null; }

    /** The list of maps under key, created when absent. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Map<String, Object> owner, String key) {
        Object v = owner.get(key);
        if (!(v instanceof List<?>)) {
            v = new ArrayList<Map<String, Object>>();
            owner.put(key, v);
        }
        return (List<Map<String, Object>>) v;
    }

    /** Deep copy through JSON types (maps, lists, scalars). */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), deepCopy(v)));
            return (T) out;
        }
        if (o instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(v -> out.add(deepCopy(v)));
            return (T) out;
        }
        return o;
    }

    /** Deep copy; null stays null. */
    public static Map<String, Object> copy(Map<String, Object> m) { return m == null ? null : deepCopy(m); }

    /** Builds a map from key/value pairs, keeping nulls. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** Row in list whose field matches value (as text). */
    public static Map<String, Object> byField(List<Map<String, Object>> list, String field, Object value) {
        if (list == null || value == null) return null;
        for (Map<String, Object> row : list) {
            if (row != null && String.valueOf(value).equals(str(row.get(field)))) return row;
        }
        return null;
    }

    /**
     * Creates, updates (shallow merge) or deletes the row of list whose key field equals
     * data[key]. A null action creates when absent and updates when present. Returns the row
     * (or a deletion note). 400 without a key, 409 on a duplicate create, 404 on a missing row.
     */
    public static Map<String, Object> applyRow(List<Map<String, Object>> list, String key, String action,
                                               Map<String, Object> data, String label,
                                               java.util.function.Consumer<Map<String, Object>> normalize) {
        String tag = str(data.get(key));
        if (tag.isEmpty()) throw badRequest(key + " is required for " + label);
        Map<String, Object> existing = byField(list, key, tag);
        String act = action != null ? action : existing == null ? "create" : "update";
        switch (act) {
            case "create" -> {
                if (existing != null) throw conflict(label + " " + tag + " already exists");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("_id", newId());
                row.putAll(data);
                if (normalize != null) normalize.accept(row);
                row.put("created_at", now());
                row.put("updated_at", now());
                list.add(row);
                return row;
            }
            case "update" -> {
                if (existing == null) throw notFound(label + " " + tag + " not found");
                data.remove("_id");
                existing.putAll(data);
                if (normalize != null) normalize.accept(existing);
                existing.put("updated_at", now());
                return existing;
            }
            case "delete" -> {
                if (existing == null) throw notFound(label + " " + tag + " not found");
                list.remove(existing);
                return obj("deleted", true, key, tag);
            }
            default -> throw badRequest("Unknown action " + act);
        }
    }

    /** Keeps rows whose field equals the wanted value; a null wanted value keeps everything. */
    public static boolean matches(Map<String, Object> row, String field, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(str(row.get(field)));
    }

    /** Pages rows: {listKey, total, page, limit, totalPages, hasMore}. */
    public static Map<String, Object> page(List<? extends Object> rows, Req r, String listKey) {
        int page = Math.max(1, r.intq("page", 1));
        int limit = Math.max(1, r.intq("limit", 20));
        int from = Math.min(rows.size(), (page - 1) * limit);
        int to = Math.min(rows.size(), from + limit);
        return obj(listKey, new ArrayList<>(rows.subList(from, to)), "total", rows.size(), "page", page,
                "limit", limit, "totalPages", (rows.size() + limit - 1) / limit, "hasMore", to < rows.size());
    }

    /** Epoch ms of a row's time fields (start, timestamp, created_at), 0 when none parses. */
    public static long timeOf(Map<String, Object> row, String... fields) {
        for (String f : fields) {
            Object v = row.get(f);
            if (v instanceof Number n) return n.longValue();
            if (v instanceof String s && !s.isBlank()) {
                try {
                    return Instant.parse(s).toEpochMilli();
                } catch (RuntimeException ignored) {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException ignored2) {
                    }
                }
            }
        }
        return 0L;
    }

    /** Parses a date filter given as epoch ms or ISO text; null when absent. */
    public static Long dateParam(String v) {
        if (v == null || v.isBlank()) return null;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            try {
                return Instant.parse(v).toEpochMilli();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    public static String toJson(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ crypto (the SDK's field scheme)

    private static final Pattern ENCRYPTED = Pattern.compile("^[0-9a-fA-F]{32}:[A-Za-z0-9+/]+=*$");

    /** AES-256-CBC/PKCS5, key = SHA-256(key UTF-8), output {@code hexIV:base64}. */
    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
            return hex(iv) + ":" + Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String text, String key) {
        try {
            int i = text.indexOf(':');
            byte[] iv = unhex(text.substring(0, i));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
            return new String(c.doFinal(Base64.getDecoder().decode(text.substring(i + 1))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    public static boolean looksEncrypted(Object v) { return v instanceof String s && ENCRYPTED.matcher(s).matches(); }

    /** Copy of value with every encrypted string decrypted; a decrypted "config" holding JSON becomes a map. */
    public static Object decryptDeep(Object value, String key, String field) {
        if (key == null || key.isBlank()) return deepCopy(value);
        if (looksEncrypted(value)) {
            try {
                String plain = decrypt((String) value, key);
                if ("config".equals(field) && plain.trim().startsWith("{")) return JSON.readValue(plain, Map.class);
                return plain;
            } catch (Exception e) {
                return value;
            }
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), decryptDeep(v, key, String.valueOf(k))));
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(v -> out.add(decryptDeep(v, key, field)));
            return out;
        }
        return value;
    }

    public static byte[] sha256(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
