/*
 * Scopes vector upserts and queries to the product, env and tag fixed at construction, adding them
 * to every request sent to VectorDatabaseService.
 */
package app.zalravan.sdk.agents.executor;

import app.zalravan.sdk.vector.VectorDatabaseService;

import java.util.List;
import java.util.Map;

/**
 * Adapter over VectorDatabaseService bound to one product, env and tag.
 */
public class VectorStoreAdapter {
    private final VectorDatabaseService vectors;
    private final String product;
    private final String env;
    private final String tag;

    public VectorStoreAdapter(VectorDatabaseService vectors, String product, String env, String tag) {
        this.vectors = vectors;
        this.product = product;
        this.env = env;
        this.tag = tag;
    }

    public Map<String, Object> upsert(List<Map<String, Object>> rows) {
        // Map.of rejects null values, so the scope fields and the rows must all be non-null;
        // queries use the singular vector key plus topK.
        return vectors.upsert(Map.of("product", product, "env", env, "tag", tag, "vectors", rows));
    }

    public Map<String, Object> query(List<Double> vector, int topK) {
        return vectors.query(Map.of("product", product, "env", env, "tag", tag, "vector", vector, "topK", topK));
    }
}
