/*
 * Talks to a Pinecone index host over REST for upserts, queries, fetches, deletes and updates.
 * connect keeps the api key, host and timeout that every request reuses, so it must run before any
 * data call; it fails only when the api key is blank. The one-argument data calls forward to their
 * namespaced forms with the namespace from the connection options. Each form builds a JSON body or
 * query string that the private request helper sends with the Api-Key header, and responses are
 * copied into string-keyed maps before they are returned.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pinecone data plane via REST. */
public class PineconeAdapter extends AbstractInMemoryVectorAdapter {
    private final HttpClient http = HttpClient.newHttpClient();
    private String apiKey = "";
    private String indexHost = "";
    /**
     * Taken from the timeout option in connect, with 30000 ms as the default; null until connect
     * runs.
     */
    private Integer timeoutMs;

    @Override
    public VectorTypes.VectorDBType type() {
        return VectorTypes.VectorDBType.PINECONE;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        connectionOptions = options == null ? Map.of() : options;
        apiKey = stringValue(connectionOptions.get("apiKey"));
        indexHost = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        timeoutMs = HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("timeout"), 30_000);
        // Only the api key is checked; a blank endpoint still counts as connected.
        if (!HttpVectorAdapterSupport.nonBlank(apiKey)) {
            connected = false;
            return Map.of("connected", false, "error", "API key is required for Pinecone");
        }
        connected = true;
        return Map.of(
                "connected", true,
                "index", stringValue(connectionOptions.get("index")),
                "dimensions", HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("dimensions"), 0)
        );
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Makes no network call: it re-runs connect with the given options, replacing the stored
        // settings.
        return connect(options);
    }

    @Override
    public int upsert(List<Map<String, Object>> vectors) {
        return upsert(vectors, getNamespace());
    }

    @Override
    public int upsert(List<Map<String, Object>> vectors, String namespace) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> v : vectors) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", v.get("id"));
            row.put("values", v.get("values"));
            // containsKey rather than a null check, so an explicit null sparseValues or metadata
            // is still sent.
            if (v.containsKey("sparseValues")) row.put("sparseValues", v.get("sparseValues"));
            if (v.containsKey("metadata")) row.put("metadata", v.get("metadata"));
            rows.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("vectors", rows);
        if (HttpVectorAdapterSupport.nonBlank(namespace)) body.put("namespace", namespace);
        Map<String, Object> response = request("POST", "/vectors/upsert", body);
        // Prefers the count the server reports, with the number of rows sent as the default when
        // upsertedCount is absent.
        return HttpVectorAdapterSupport.intOrDefault(response.get("upsertedCount"), rows.size());
    }

    @Override
    public List<Map<String, Object>> query(Map<String, Object> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("vector", options.get("vector"));
        body.put("topK", options.get("topK"));
        // includeValues is on only when given as true; includeMetadata is on unless given as
        // false.
        body.put("includeValues", Boolean.TRUE.equals(options.get("includeValues")));
        body.put("includeMetadata", !Boolean.FALSE.equals(options.get("includeMetadata")));
        // getOrDefault falls back to the connection namespace only when the key is absent, so an
        // explicit null namespace sends the query with no namespace.
        Object namespace = options.getOrDefault("namespace", getNamespace());
        if (namespace != null && !String.valueOf(namespace).isBlank()) body.put("namespace", namespace);
        if (options.get("filter") != null) body.put("filter", options.get("filter"));
        if (options.get("sparseVector") != null) body.put("sparseVector", options.get("sparseVector"));
        Map<String, Object> response = request("POST", "/query", body);
        // The API has no score threshold, so matches below minScore are dropped here.
        List<Map<String, Object>> matches = new ArrayList<>(listOfMaps(response.get("matches")));
        if (options.get("minScore") instanceof Number min) {
            // Matches without a numeric score are dropped as well; with minScore 0.8, scores 0.9
            // and 0.75 leave only the 0.9 match.
            matches.removeIf(m -> !(m.get("score") instanceof Number s) || s.doubleValue() < min.doubleValue());
        }
        return matches;
    }

    @Override
    public List<Map<String, Object>> fetch(List<String> ids) {
        return fetch(ids, getNamespace());
    }

    @Override
    public List<Map<String, Object>> fetch(List<String> ids, String namespace) {
        StringBuilder path = new StringBuilder("/vectors/fetch?");
        // Each id becomes its own ids= parameter: ids a and b with namespace ns give
        // /vectors/fetch?ids=a&ids=b&namespace=ns.
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) path.append("&");
            path.append("ids=").append(HttpVectorAdapterSupport.encode(ids.get(i)));
        }
        if (HttpVectorAdapterSupport.nonBlank(namespace)) {
            // The & is left out when there are no ids, so the namespace follows the ? directly.
            path.append(ids.isEmpty() ? "" : "&").append("namespace=").append(HttpVectorAdapterSupport.encode(namespace));
        }
        Map<String, Object> response = request("GET", path.toString(), null);
        Object vectors = response.get("vectors");
        // The response keys vectors by id; only the values are kept, in the map's iteration order.
        if (vectors instanceof Map<?, ?> map) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object value : map.values()) {
                if (value instanceof Map<?, ?> m) out.add(copyMap(m));
            }
            return out;
        }
        return List.of();
    }

    @Override
    public int delete(List<String> ids) {
        return delete(ids, getNamespace());
    }

    @Override
    public int delete(List<String> ids, String namespace) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ids", ids);
        if (HttpVectorAdapterSupport.nonBlank(namespace)) body.put("namespace", namespace);
        request("POST", "/vectors/delete", body);
        // Returns how many ids were sent, whatever the response says.
        return ids.size();
    }

    @Override
    public Map<String, Object> updateVector(Map<String, Object> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", options.get("id"));
        if (options.get("values") != null) body.put("values", options.get("values"));
        if (options.get("sparseValues") != null) body.put("sparseValues", options.get("sparseValues"));
        // setMetadata wins when both are given; mergeMetadata is sent under the same setMetadata
        // key.
        if (options.get("setMetadata") != null) body.put("setMetadata", options.get("setMetadata"));
        else if (options.get("mergeMetadata") != null) body.put("setMetadata", options.get("mergeMetadata"));
        Object namespace = options.getOrDefault("namespace", getNamespace());
        if (namespace != null && !String.valueOf(namespace).isBlank()) body.put("namespace", namespace);
        request("POST", "/vectors/update", body);
        // Reports success once request returns, without reading the response body.
        return Map.of("success", true, "id", String.valueOf(options.get("id")));
    }

    private static List<Map<String, Object>> listOfMaps(Object raw) {
        if (!(raw instanceof List<?> list)) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> m) out.add(copyMap(m));
        }
        return out;
    }

    private Map<String, Object> request(String method, String path, Object body) {
        // Every call goes to the host and timeout stored by connect, with the api key in the
        // Api-Key header.
        return HttpVectorAdapterSupport.request(
                http,
                method,
                indexHost,
                path,
                Map.of("Api-Key", apiKey),
                body,
                timeoutMs
        );
    }

    private static Map<String, Object> copyMap(Map<?, ?> raw) {
        // Keys are copied as text into a LinkedHashMap that keeps the source order; values are
        // shared, not copied.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    private static String stringValue(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }
}
