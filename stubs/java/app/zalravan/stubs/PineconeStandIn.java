// Stand-in for a Pinecone index's REST data plane, for tests. It is NOT the real service: one index
// kept in memory, serving only the endpoints PineconeAdapter calls, with real similarity scoring.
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
import java.util.function.IntPredicate;

/**
 * One Pinecone index at {@link #baseUrl()} (the index host): POST /vectors/upsert, POST /query,
 * GET /vectors/fetch, POST /vectors/delete, POST /vectors/update. Every call needs the
 * {@code Api-Key} header given to the constructor. Vectors live per namespace ("" is the default
 * one); query scores with the index metric (cosine, dotproduct or squared euclidean) and applies metadata
 * filters ({@code field: value}, {@code $eq}, {@code $ne}, {@code $in}, {@code $gt/$gte/$lt/$lte}).
 */
public final class PineconeStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String apiKey;
    private final String metric;
    private final int dimension;
    private final Map<String, Map<String, Map<String, Object>>> namespaces = new LinkedHashMap<>();
    private final HttpServer server;

    public PineconeStandIn(String apiKey, String metric, int dimension) throws IOException {
        this.apiKey = apiKey;
        this.metric = metric;
        this.dimension = dimension;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("Api-Key"))) {
                status = 401;
                out = Map.of("code", 16, "message", "Invalid API key");
            } else {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestBody().readAllBytes());
                if (out == null) {
                    status = 404;
                    out = Map.of("code", 5, "message", "Not found: " + ex.getRequestURI().getPath());
                }
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            out = Map.of("code", 3, "message", e.getMessage());
        }
        byte[] bytes = JSON.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized Object route(String method, String path, String query, byte[] raw) throws IOException {
        Map<String, Object> body = raw.length == 0 ? Map.of() : JSON.readValue(raw, Map.class);
        String key = method + " " + path;
        switch (key) {
            case "POST /vectors/upsert" -> {
                Map<String, Map<String, Object>> ns = ns(body.get("namespace"));
                List<Map<String, Object>> vectors = (List<Map<String, Object>>) body.getOrDefault("vectors", List.of());
                for (Map<String, Object> v : vectors) {
                    List<Number> values = (List<Number>) v.get("values");
                    if (v.get("id") == null || values == null) throw new IllegalArgumentException("id and values are required");
                    if (values.size() != dimension) {
                        throw new IllegalArgumentException("Vector dimension " + values.size() + " does not match the dimension of the index " + dimension);
                    }
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", String.valueOf(v.get("id")));
                    row.put("values", values);
                    if (v.get("metadata") != null) row.put("metadata", v.get("metadata"));
                    ns.put(String.valueOf(v.get("id")), row);
                }
                return Map.of("upsertedCount", vectors.size());
            }
            case "POST /query" -> {
                // Only queries by vector are served. The real endpoint also accepts the id of a
                // stored vector in place of a vector, which here gives 400.
                List<Number> q = (List<Number>) body.get("vector");
                if (q == null || q.size() != dimension) throw new IllegalArgumentException("query vector must have dimension " + dimension);
                // A missing topK falls back to 10 here, whereas the real query endpoint requires
                // topK.
                int topK = body.get("topK") instanceof Number n ? n.intValue() : 10;
                Map<String, Object> filter = (Map<String, Object>) body.get("filter");
                List<Map<String, Object>> matches = new ArrayList<>();
                for (Map<String, Object> row : ns(body.get("namespace")).values()) {
                    if (filter != null && !matchesFilter((Map<String, Object>) row.get("metadata"), filter)) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", row.get("id"));
                    m.put("score", score(q, (List<Number>) row.get("values")));
                    if (Boolean.TRUE.equals(body.get("includeValues"))) m.put("values", row.get("values"));
                    if (Boolean.TRUE.equals(body.get("includeMetadata")) && row.get("metadata") != null) m.put("metadata", row.get("metadata"));
                    matches.add(m);
                }
                // Higher is closer, except for euclidean, whose score is the squared distance.
                Comparator<Map<String, Object>> byScore = Comparator.comparingDouble(m -> ((Number) m.get("score")).doubleValue());
                matches.sort("euclidean".equals(metric) ? byScore : byScore.reversed());
                return Map.of("matches", matches.subList(0, Math.min(topK, matches.size())), "namespace", str(body.get("namespace")));
            }
            case "GET /vectors/fetch" -> {
                List<String> ids = new ArrayList<>();
                String namespace = "";
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                    if (kv[0].equals("ids")) ids.add(value);
                    if (kv[0].equals("namespace")) namespace = value;
                }
                Map<String, Map<String, Object>> ns = ns(namespace);
                Map<String, Object> vectors = new LinkedHashMap<>();
                for (String id : ids) if (ns.containsKey(id)) vectors.put(id, ns.get(id));
                return Map.of("vectors", vectors, "namespace", namespace);
            }
            case "POST /vectors/delete" -> {
                Map<String, Map<String, Object>> ns = ns(body.get("namespace"));
                if (Boolean.TRUE.equals(body.get("deleteAll"))) ns.clear();
                for (Object id : (List<Object>) body.getOrDefault("ids", List.of())) ns.remove(String.valueOf(id));
                return Map.of();
            }
            case "POST /vectors/update" -> {
                Map<String, Object> row = ns(body.get("namespace")).get(str(body.get("id")));
                if (row == null) throw new IllegalArgumentException("Vector " + body.get("id") + " not found");
                // New values replace the old ones without the dimension check that upsert makes.
                // The real service rejects values of the wrong dimension on update too.
                if (body.get("values") != null) row.put("values", body.get("values"));
                if (body.get("setMetadata") instanceof Map<?, ?> set) {
                    Map<String, Object> meta = new LinkedHashMap<>(row.get("metadata") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of());
                    meta.putAll((Map<String, Object>) set);
                    row.put("metadata", meta);
                }
                return Map.of();
            }
            default -> {
                return null;
            }
        }
    }

    private Map<String, Map<String, Object>> ns(Object name) {
        return namespaces.computeIfAbsent(str(name), k -> new LinkedHashMap<>());
    }

    private double score(List<Number> a, List<Number> b) {
        double dot = 0, na = 0, nb = 0, dist = 0;
        for (int i = 0; i < a.size(); i++) {
            double x = a.get(i).doubleValue(), y = b.get(i).doubleValue();
            dot += x * y;
            na += x * x;
            nb += y * y;
            dist += (x - y) * (x - y);
        }
        return switch (metric) {
            case "dotproduct" -> dot;
            case "euclidean" -> dist;
            default -> na == 0 || nb == 0 ? 0 : dot / (Math.sqrt(na) * Math.sqrt(nb));
        };
    }

    @SuppressWarnings("unchecked")
    private static boolean matchesFilter(Map<String, Object> metadata, Map<String, Object> filter) {
        Map<String, Object> meta = metadata == null ? Map.of() : metadata;
        for (Map.Entry<String, Object> f : filter.entrySet()) {
            Object actual = meta.get(f.getKey());
            // Only field conditions are read. A top-level $and or $or key is taken as a metadata
            // field name with an implicit $eq, so such a filter compares that field to the whole
            // list instead of combining its clauses as Pinecone does.
            Map<String, Object> ops = f.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of("$eq", f.getValue());
            for (Map.Entry<String, Object> op : ops.entrySet()) {
                boolean ok = switch (op.getKey()) {
                    case "$eq" -> same(actual, op.getValue());
                    case "$ne" -> !same(actual, op.getValue());
                    case "$in" -> ((List<Object>) op.getValue()).stream().anyMatch(v -> same(actual, v));
                    case "$nin" -> ((List<Object>) op.getValue()).stream().noneMatch(v -> same(actual, v));
                    case "$gt" -> compare(actual, op.getValue(), c -> c > 0);
                    case "$gte" -> compare(actual, op.getValue(), c -> c >= 0);
                    case "$lt" -> compare(actual, op.getValue(), c -> c < 0);
                    case "$lte" -> compare(actual, op.getValue(), c -> c <= 0);
                    // Operators that Pinecone also accepts, such as $exists, land here and give
                    // 400.
                    default -> throw new IllegalArgumentException("Unsupported filter operator " + op.getKey());
                };
                if (!ok) return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return Objects.equals(a, b);
    }

    /** Range operators match numbers only. */
    private static boolean compare(Object a, Object b, IntPredicate test) {
        return a instanceof Number x && b instanceof Number y && test.test(Double.compare(x.doubleValue(), y.doubleValue()));
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
