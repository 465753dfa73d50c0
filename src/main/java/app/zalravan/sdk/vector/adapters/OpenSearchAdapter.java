/*
 * Stores and searches vectors in one OpenSearch index over REST. connect reads endpoint, index and
 * apiKey and must run first, because upsert and query build every path from the index name and
 * send it to the stored base URL through the private request helper. Each vector becomes a
 * document with its values under the embedding field plus its metadata keys, and a query runs a
 * k-NN search whose hits are mapped back to id, score and metadata.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** OpenSearch k-NN search via REST. */
public class OpenSearchAdapter extends AbstractInMemoryVectorAdapter {
    /**
     * Field that holds the vector; upsert writes it and the k-NN query targets it, so both must
     * agree.
     */
    private static final String VECTOR_FIELD = "embedding";

    private final HttpClient http = HttpClient.newHttpClient();
    private String baseUrl = "";
    private String indexName = "";
    private String apiKey = "";

    @Override
    public VectorTypes.VectorDBType type() {
        return VectorTypes.VectorDBType.OPENSEARCH;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        // Fields are overwritten before the endpoint check, so a failed connect still replaces the
        // earlier index and key.
        connectionOptions = options == null ? Map.of() : options;
        baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        indexName = stringValue(connectionOptions.get("index"));
        apiKey = stringValue(connectionOptions.get("apiKey"));
        if (baseUrl.isBlank()) {
            connected = false;
            return Map.of("connected", false, "error", "OpenSearch endpoint is required");
        }
        connected = true;
        return Map.of("connected", true, "index", indexName);
    }

    @Override
    public int upsert(List<Map<String, Object>> vectors) {
        for (Map<String, Object> v : vectors) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put(VECTOR_FIELD, v.get("values"));
            if (v.get("metadata") instanceof Map<?, ?> meta) {
                // Metadata keys are copied after the vector, so a metadata key named embedding
                // would replace the stored values.
                meta.forEach((k, val) -> doc.put(String.valueOf(k), val));
            }
            // One PUT per vector, keyed by the id as text; a missing id becomes the document id
            // "null".
            request("PUT", "/" + indexName + "/_doc/" + HttpVectorAdapterSupport.encode(String.valueOf(v.get("id"))), doc);
        }
        return vectors.size();
    }

    @Override
    public List<Map<String, Object>> query(Map<String, Object> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        // topK sets both the number of hits returned and k in the k-NN clause: topK 5 gives size 5
        // and k 5.
        body.put("size", options.get("topK"));
        body.put("query", Map.of("knn", Map.of(VECTOR_FIELD, Map.of("vector", options.get("vector"), "k", options.get("topK")))));
        Map<String, Object> response = request("POST", "/" + indexName + "/_search", body);
        Object hitsObj = response.get("hits");
        // A response without a hits.hits list gives an empty result rather than an error.
        if (!(hitsObj instanceof Map<?, ?> hitsMap)) return List.of();
        Object hits = hitsMap.get("hits");
        if (!(hits instanceof List<?> list)) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> hit) {
                out.add(Map.of(
                        "id", hit.get("_id"),
                        "score", hit.get("_score"),
                        "metadata", hit.get("_source")
                ));
            }
        }
        return out;
    }

    private Map<String, Object> request(String method, String path, Object body) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (HttpVectorAdapterSupport.nonBlank(apiKey)) {
            // Basic auth with the fixed user admin and the apiKey as password, sent as Base64 of
            // "admin:" plus the key.
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + apiKey).getBytes()));
        }
        return HttpVectorAdapterSupport.request(http, method, baseUrl, path, headers, body, 30_000);
    }

    private static String stringValue(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }
}
