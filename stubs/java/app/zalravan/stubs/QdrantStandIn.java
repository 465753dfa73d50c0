// Stand-in for a Qdrant server's REST API, for tests. It is NOT the real service: collections are
// kept in memory, only the endpoints QdrantAdapter calls are served, and search scores for real.
package app.zalravan.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Qdrant at {@link #baseUrl()}: GET /collections; on /collections/{name}: PUT /points (upsert),
 * POST /points (retrieve by ids), POST /points/search, POST /points/delete, POST /points/payload.
 * Collections are made with {@link #createCollection} (the adapter never creates them), and an
 * unknown one is a 404. Point ids must be unsigned integers or UUIDs, as in Qdrant. Search scores
 * with the collection distance (Cosine, Dot, Euclid), honours score_threshold and a filter of
 * {@code must} / {@code must_not} conditions {@code {key, match: {value}}}. With an api key set,
 * every call needs the {@code api-key} header.
 */
public final class QdrantStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern POINTS = Pattern.compile("^/collections/([^/]+)/points(/search|/delete|/payload)?$");

    private record Collection(int size, String distance, Map<String, Map<String, Object>> points) {}

    private final String apiKey;
    private final Map<String, Collection> collections = new LinkedHashMap<>();
    private final HttpServer server;

    /** A null or blank api key serves without authentication. */
    public QdrantStandIn(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Distance is "Cosine", "Dot" or "Euclid". */
    public synchronized void createCollection(String name, int size, String distance) {
        collections.put(name, new Collection(size, distance, new LinkedHashMap<>()));
    }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            if (apiKey != null && !apiKey.isBlank() && !apiKey.equals(ex.getRequestHeaders().getFirst("api-key"))) {
                status = 401;
                out = Map.of("status", Map.of("error", "Must provide an API key or an Authorization bearer token"));
            } else {
                long t0 = System.nanoTime();
                Object result = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestBody().readAllBytes());
                out = Map.of("result", result, "status", "ok", "time", (System.nanoTime() - t0) / 1e9);
            }
        } catch (NotFound e) {
            status = 404;
            out = Map.of("status", Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException | ClassCastException e) {
            status = 400;
            out = Map.of("status", Map.of("error", "Bad request: " + e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String message) { super(message); }
    }

    @SuppressWarnings("unchecked")
    private synchronized Object route(String method, String path, byte[] raw) throws IOException {
        Map<String, Object> body = raw.length == 0 ? Map.of() : JSON.readValue(raw, Map.class);
        if (method.equals("GET") && path.equals("/collections")) {
            List<Map<String, Object>> names = new ArrayList<>();
            for (String name : collections.keySet()) names.add(Map.of("name", name));
            return Map.of("collections", names);
        }
        Matcher m = POINTS.matcher(path);
        if (!m.matches()) throw new NotFound("Not found: " + path);
        String name = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        Collection c = collections.get(name);
        if (c == null) throw new NotFound("Collection `" + name + "` doesn't exist!");
        String op = method + " " + (m.group(2) == null ? "" : m.group(2));
        switch (op) {
            case "PUT " -> {
                for (Map<String, Object> p : (List<Map<String, Object>>) body.getOrDefault("points", List.of())) {
                    List<Number> vector = (List<Number>) p.get("vector");
                    if (vector == null || vector.size() != c.size()) {
                        throw new IllegalArgumentException("Wrong input: Vector dimension error: expected dim: " + c.size());
                    }
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("id", pointId(p.get("id")));
                    point.put("vector", vector);
                    point.put("payload", p.get("payload") == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) p.get("payload")));
                    c.points().put(String.valueOf(point.get("id")), point);
                }
                return Map.of("operation_id", 0, "status", "completed");
            }
            case "POST " -> {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Object id : (List<Object>) body.getOrDefault("ids", List.of())) {
                    Map<String, Object> point = c.points().get(String.valueOf(pointId(id)));
                    if (point != null) out.add(view(point, body.get("with_payload"), body.get("with_vector"), null));
                }
                return out;
            }
            case "POST /search" -> {
                List<Number> q = (List<Number>) body.get("vector");
                if (q == null || q.size() != c.size()) throw new IllegalArgumentException("Wrong input: Vector dimension error: expected dim: " + c.size());
                int limit = body.get("limit") instanceof Number n ? n.intValue() : 10;
                Number threshold = (Number) body.get("score_threshold");
                boolean euclid = "Euclid".equals(c.distance());
                List<Map<String, Object>> hits = new ArrayList<>();
                for (Map<String, Object> point : c.points().values()) {
                    if (!matchesFilter((Map<String, Object>) point.get("payload"), (Map<String, Object>) body.get("filter"))) continue;
                    double score = score(c.distance(), q, (List<Number>) point.get("vector"));
                    // score_threshold is a lower bound on similarity, an upper bound on Euclid distance
                    if (threshold != null && (euclid ? score > threshold.doubleValue() : score < threshold.doubleValue())) continue;
                    hits.add(view(point, body.get("with_payload"), body.get("with_vector"), score));
                }
                Comparator<Map<String, Object>> byScore = Comparator.comparingDouble(h -> ((Number) h.get("score")).doubleValue());
                hits.sort(euclid ? byScore : byScore.reversed());
                return hits.subList(0, Math.min(limit, hits.size()));
            }
            case "POST /delete" -> {
                for (Object id : (List<Object>) body.getOrDefault("points", List.of())) c.points().remove(String.valueOf(pointId(id)));
                return Map.of("operation_id", 0, "status", "completed");
            }
            case "POST /payload" -> {
                for (Object id : (List<Object>) body.getOrDefault("points", List.of())) {
                    Map<String, Object> point = c.points().get(String.valueOf(pointId(id)));
                    if (point == null) throw new NotFound("No point with id " + id + " found");
                    ((Map<String, Object>) point.get("payload")).putAll((Map<String, Object>) body.get("payload"));
                }
                return Map.of("operation_id", 0, "status", "completed");
            }
            default -> throw new NotFound("Not found: " + method + " " + path);
        }
    }

    /** Unsigned integers (as numbers or digit strings) or UUIDs, as Qdrant accepts. */
    private static Object pointId(Object raw) {
        if (raw instanceof Number n && n.longValue() >= 0) return n.longValue();
        String s = String.valueOf(raw);
        if (s.matches("\\d+")) return Long.parseLong(s);
        try {
            return UUID.fromString(s).toString();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unable to parse point id " + s + " as unsigned integer or UUID");
        }
    }

    private static Map<String, Object> view(Map<String, Object> point, Object withPayload, Object withVector, Double score) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", point.get("id"));
        out.put("version", 0);
        if (score != null) out.put("score", score);
        if (Boolean.TRUE.equals(withPayload)) out.put("payload", point.get("payload"));
        if (Boolean.TRUE.equals(withVector)) out.put("vector", point.get("vector"));
        return out;
    }

    private static double score(String distance, List<Number> a, List<Number> b) {
        double dot = 0, na = 0, nb = 0, dist = 0;
        for (int i = 0; i < a.size(); i++) {
            double x = a.get(i).doubleValue(), y = b.get(i).doubleValue();
            dot += x * y;
            na += x * x;
            nb += y * y;
            dist += (x - y) * (x - y);
        }
        return switch (distance) {
            case "Dot" -> dot;
            case "Euclid" -> Math.sqrt(dist);
            default -> na == 0 || nb == 0 ? 0 : dot / (Math.sqrt(na) * Math.sqrt(nb));
        };
    }

    @SuppressWarnings("unchecked")
    private static boolean matchesFilter(Map<String, Object> payload, Map<String, Object> filter) {
        if (filter == null) return true;
        for (Object cond : (List<Object>) filter.getOrDefault("must", List.of())) {
            if (!condition(payload, (Map<String, Object>) cond)) return false;
        }
        for (Object cond : (List<Object>) filter.getOrDefault("must_not", List.of())) {
            if (condition(payload, (Map<String, Object>) cond)) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean condition(Map<String, Object> payload, Map<String, Object> cond) {
        Object actual = payload.get(String.valueOf(cond.get("key")));
        Map<String, Object> match = (Map<String, Object>) cond.get("match");
        if (match == null) throw new IllegalArgumentException("only match conditions are supported");
        if (match.containsKey("any")) return ((List<Object>) match.get("any")).contains(actual);
        return Objects.equals(actual, match.get("value"));
    }
}
