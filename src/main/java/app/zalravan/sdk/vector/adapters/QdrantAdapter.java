/*
 * Reads and writes points in one Qdrant collection over REST. connect stores the api key, base
 * URL, collection name and timeout without contacting the server. Every later call builds a path
 * under /collections/{name} and sends it through the private request helper. Vectors map to
 * points, with values as vector and metadata as payload, and responses are unwrapped from their
 * result field into string-keyed maps.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Qdrant REST data plane. */
public class QdrantAdapter extends AbstractInMemoryVectorAdapter {
    private final HttpClient http = HttpClient.newHttpClient();
    private String apiKey = "";
    private String baseUrl = "";
    private String collectionName = "";
    private Integer timeoutMs;

    @Override
    public VectorTypes.VectorDBType type() {
        return VectorTypes.VectorDBType.QDRANT;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        connectionOptions = options == null ? Map.of() : options;
        apiKey = stringValue(connectionOptions.get("apiKey"));
        baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        collectionName = stringValue(connectionOptions.get("index"));
        timeoutMs = HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("timeout"), 30_000);
        // Always reports connected: no field is checked and nothing is sent, so a bad endpoint
        // only shows up on the first data call.
        connected = true;
        return Map.of(
                "connected", true,
                "index", collectionName,
                "dimensions", HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("dimensions"), 0)
        );
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Replaces the connection settings except the collection name, then lists collections as
        // the check; success is returned only after request comes back.
        connectionOptions = options == null ? Map.of() : options;
        baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        apiKey = stringValue(connectionOptions.get("apiKey"));
        timeoutMs = HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("timeout"), 30_000);
        request("GET", "/collections", null);
        return Map.of("success", true, "type", type().name());
    }

    @Override
    public int upsert(List<Map<String, Object>> vectors) {
        List<Map<String, Object>> points = new ArrayList<>();
        for (Map<String, Object> v : vectors) {
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("id", v.get("id"));
            point.put("vector", v.get("values"));
            // A vector with no metadata key gets an empty payload; an explicit null metadata is
            // sent as null.
            point.put("payload", v.getOrDefault("metadata", Map.of()));
            points.add(point);
        }
        request("PUT", "/collections/" + enc(collectionName) + "/points", Map.of("points", points));
        return points.size();
    }

    @Override
    public List<Map<String, Object>> query(Map<String, Object> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("vector", options.get("vector"));
        body.put("limit", options.get("topK"));
        body.put("with_vector", Boolean.TRUE.equals(options.get("includeValues")));
        body.put("with_payload", !Boolean.FALSE.equals(options.get("includeMetadata")));
        if (options.get("filter") != null) body.put("filter", options.get("filter"));
        // minScore goes to the server as score_threshold, and no client-side filtering follows.
        if (options.get("minScore") != null) body.put("score_threshold", options.get("minScore"));
        Map<String, Object> response = request("POST", "/collections/" + enc(collectionName) + "/points/search", body);
        // A response whose result is not a list gives an empty list.
        return listOfMaps(response.get("result"));
    }

    @Override
    public List<Map<String, Object>> fetch(List<String> ids) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ids", ids);
        // Fetch always asks for both vector and payload, unlike query.
        body.put("with_vector", true);
        body.put("with_payload", true);
        Map<String, Object> response = request("POST", "/collections/" + enc(collectionName) + "/points", body);
        return listOfMaps(response.get("result"));
    }

    @Override
    public int delete(List<String> ids) {
        request("POST", "/collections/" + enc(collectionName) + "/points/delete", Map.of("points", ids));
        return ids.size();
    }

    @Override
    public Map<String, Object> updateVector(Map<String, Object> options) {
        // With values present the whole point is rewritten by PUT, taking its payload from
        // setMetadata, else mergeMetadata, else an empty map; without values only the payload
        // endpoint is called.
        if (options.get("values") != null) {
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("id", options.get("id"));
            point.put("vector", options.get("values"));
            // The inner getOrDefault matters only when setMetadata is absent; a setMetadata key
            // mapped to null yields a null payload.
            point.put("payload", options.getOrDefault("setMetadata", options.getOrDefault("mergeMetadata", Map.of())));
            request("PUT", "/collections/" + enc(collectionName) + "/points", Map.of("points", List.of(point)));
        } else if (options.get("setMetadata") != null) {
            request("POST", "/collections/" + enc(collectionName) + "/points/payload",
                    Map.of("payload", options.get("setMetadata"), "points", List.of(options.get("id"))));
        } else if (options.get("mergeMetadata") != null) {
            // Same request shape as the setMetadata branch, just with the mergeMetadata map.
            request("POST", "/collections/" + enc(collectionName) + "/points/payload",
                    Map.of("payload", options.get("mergeMetadata"), "points", List.of(options.get("id"))));
        }
        // Also returned when none of values, setMetadata or mergeMetadata is given, in which case
        // no request is made.
        return Map.of("success", true, "id", String.valueOf(options.get("id")));
    }

    private Map<String, Object> request(String method, String path, Object body) {
        // The api-key header is sent only when the key is non-blank; otherwise requests go without
        // headers.
        Map<String, String> headers = HttpVectorAdapterSupport.nonBlank(apiKey) ? Map.of("api-key", apiKey) : Map.of();
        return HttpVectorAdapterSupport.request(http, method, baseUrl, path, headers, body, timeoutMs);
    }

    private static String enc(String raw) {
        return HttpVectorAdapterSupport.encode(raw);
    }

    private static List<Map<String, Object>> listOfMaps(Object raw) {
        if (!(raw instanceof List<?> list)) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> m) out.add(copyMap(m));
        }
        return out;
    }

    private static Map<String, Object> copyMap(Map<?, ?> raw) {
        // Keys are turned into text and order is kept; values are shared with the response.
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
