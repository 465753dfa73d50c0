/*
 * Adapts a Vertex AI Vector Search index endpoint to the adapter contract, for nearest-neighbour
 * queries only. connect reads the endpoint, index ids and token from the options, with the nested
 * "extra" map taking precedence, and stores them in fields. query then uses those fields to build
 * a findNeighbors POST and flattens the first result set into id, score and metadata rows. Upserts
 * are refused outright.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;
import app.zalravan.sdk.vector.utils.VectorError;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VertexVectorSearchAdapter extends AbstractInMemoryVectorAdapter {

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Empty until connect fills them; query reads all four, so connect has to run before any
     * request.
     */
    private String baseUrl = "";
    private String indexEndpoint = "";
    private String deployedIndexId = "";
    private String accessToken = "";

    @Override
    public VectorTypes.VectorDBType type() {
        return VectorTypes.VectorDBType.VERTEX_VECTOR_SEARCH;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        connectionOptions = options == null ? Map.of() : options;
        Object extra = connectionOptions.get("extra");
        Map<String, Object> opts = extra instanceof Map<?, ?> m ? copyMap(m) : Map.of();
        // Keys in extra win over the top-level ones; a key present in extra with a null value
        // still wins and yields an empty string through stringValue.
        indexEndpoint = stringValue(opts.getOrDefault("indexEndpointId", connectionOptions.get("index")));
        deployedIndexId = stringValue(opts.getOrDefault("deployedIndexId", connectionOptions.get("namespace")));
        String projectId = stringValue(opts.get("projectId"));
        String location = stringValue(opts.getOrDefault("location", connectionOptions.get("region")));
        if (location.isBlank()) {
            location = "us-central1";
        }
        // An explicit endpoint takes precedence; otherwise the regional base URL is assembled from
        // location and project, and with neither the adapter stays disconnected.
        baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        if (baseUrl.isBlank() && !projectId.isBlank()) {
            baseUrl = "https://" + location + "-aiplatform.googleapis.com/v1/projects/" + projectId + "/locations/" + location;
        }
        accessToken = stringValue(connectionOptions.get("apiKey"));
        connected = !baseUrl.isBlank();
        return Map.of("connected", connected, "index", deployedIndexId);
    }

    @Override
    public int upsert(List<Map<String, Object>> vectors) {
        // Always throws, so nothing can be written through this adapter.
        throw new VectorError("Vertex AI Vector Search upsert requires batch index updates via GCP Data API");
    }

    @Override
    public List<Map<String, Object>> query(Map<String, Object> options) {
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("deployedIndexId", deployedIndexId);
        // One query datapoint with the fixed id "query"; because Map.of rejects nulls, options
        // must carry non-null vector and topK values.
        body.put("queries", List.of(Map.of(
                "datapoint", Map.of("datapointId", "query", "featureVector", options.get("vector")),
                "neighborCount", options.get("topK")
        )));
        Map<String, String> headers = new LinkedHashMap<>();
        if (!accessToken.isBlank()) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        // Sent with a 60000 ms timeout; the Bearer header is added only when connect found an
        // apiKey.
        Map<String, Object> response = HttpVectorAdapterSupport.request(http, "POST", baseUrl, "/indexEndpoints/" + indexEndpoint + ":findNeighbors", headers, body, 60000);
        Object neighborsObj = response.get("nearestNeighbors");
        // Only the first entry of nearestNeighbors is read, matching the single query sent; any
        // other response shape yields an empty list.
        if (neighborsObj instanceof List<?> outer && !outer.isEmpty()) {
            Object first = outer.get(0);
            if (first instanceof Map<?, ?> firstMap) {
                Object neighbors = firstMap.get("neighbors");
                if (neighbors instanceof List<?> list) {
                    List<Map<String, Object>> out = new ArrayList<>();
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> n) {
                            Object dp = n.get("datapoint");
                            // A neighbour without a datapoint map gets an empty id, while a
                            // missing datapointId becomes "null" via String.valueOf; the raw
                            // distance is the score and the whole datapoint map is the metadata.
                            String id = dp instanceof Map<?, ?> dpm ? String.valueOf(dpm.get("datapointId")) : "";
                            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                            row.put("id", id);
                            row.put("score", n.get("distance"));
                            row.put("metadata", dp);
                            out.add(row);
                        }
                    }
                    return out;
                }
                return List.of();
            }
            return List.of();
        }
        return List.of();
    }

    private static Map<String, Object> copyMap(Map<?, ?> m) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Keys are stringified so the String-keyed lookups in connect work whatever key type the
        // extra map held.
        m.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    private static String stringValue(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }
}
