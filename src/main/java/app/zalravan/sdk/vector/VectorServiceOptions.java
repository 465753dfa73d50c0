/*
 * Holds the vector service settings, fills in defaults for a null metric or extra, and flattens
 * everything into the string-keyed map that adapters receive on connect and testConnection.
 */
package app.zalravan.sdk.vector;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.util.HashMap;
import java.util.Map;

/** Configuration for a VectorService. */
public record VectorServiceOptions(
	VectorTypes.VectorDBType type,
	String endpoint,
	String apiKey,
	String index,
	String namespace,
	int dimensions,
	VectorTypes.DistanceMetric metric,
	String region,
	Integer timeout,
	Map<String, Object> extra
) {

	public VectorServiceOptions {
		if (metric == null) {
			metric = VectorTypes.DistanceMetric.COSINE;
		}
		if (extra == null) {
			extra = Map.of();
		}
	}

	/**
	 * Each call builds a new HashMap: a null endpoint becomes empty, the type is lower-cased
	 * (MEMORY becomes memory), a null type is reported as memory, and timeout is added only when
	 * set.
	 */
	public Map<String, Object> toConnectionMap() {
		Map<String, Object> m = new HashMap<>();
		m.put("endpoint", endpoint == null ? "" : endpoint);
		m.put("apiKey", apiKey);
		m.put("index", index);
		m.put("namespace", namespace);
		m.put("dimensions", dimensions);
		m.put("metric", metric);
		m.put("region", region);
		m.put("type", type != null ? type.name().toLowerCase() : "memory");
		if (timeout != null) {
			m.put("timeout", timeout);
		}
		m.put("options", extra);
		return m;
	}
}
