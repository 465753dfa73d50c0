/*
 * Wraps one vector-database adapter behind map-based operations. The constructor copies the
 * options and asks VectorAdapterFactory for an adapter matching the configured type. Data and
 * index operations go through ensureConnected, so connect() must succeed first, because both the
 * service's initialized flag and the adapter's own connection state are checked. Helpers such as
 * upsertOne, findSimilar, fetchOne, exists and deleteByIds build option maps and delegate to
 * upsert, query, fetch and delete, which fall back to the configured namespace and metric.
 */
package app.zalravan.sdk.vector;

import app.zalravan.sdk.vector.adapters.BaseVectorAdapter;
import app.zalravan.sdk.vector.adapters.VectorAdapterFactory;
import app.zalravan.sdk.vector.types.VectorTypes;
import app.zalravan.sdk.vector.utils.VectorError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unified facade over a vector database adapter.
 */
public class VectorService {

	private final BaseVectorAdapter adapter;
	private final VectorServiceOptions config;
	/**
	 * A factory is created per service instance and is used only in the constructor.
	 */
	private final VectorAdapterFactory adapterFactory = new VectorAdapterFactory();
	/**
	 * Set by connect and cleared by disconnect, this flag tracks the service side of the
	 * connection separately from the adapter.
	 */
	private boolean initialized = false;

	public VectorService(VectorServiceOptions config) {
		if (config == null) {
			throw new VectorError("VectorService config is required", VectorTypes.VectorErrorType.CONFIGURATION_ERROR);
		}
		// Rebuilding the record reruns its compact constructor, so a null metric or extra in the
		// caller's options is replaced with COSINE or an empty map.
		this.config = new VectorServiceOptions(
			config.type(),
			config.endpoint(),
			config.apiKey(),
			config.index(),
			config.namespace(),
			config.dimensions(),
			config.metric(),
			config.region(),
			config.timeout(),
			config.extra()
		);
		this.adapter = adapterFactory.create(config.type());
	}

	public BaseVectorAdapter rawAdapter() {
		return adapter;
	}

	public VectorTypes.VectorDBType getDbType() {
		return config.type();
	}

	public boolean isConnected() {
		return adapter.isConnected() && initialized;
	}

	public String getNamespace() {
		// The adapter's namespace wins, and the configured namespace is used only when the adapter
		// reports null.
		return adapter.getNamespace() != null ? adapter.getNamespace() : config.namespace();
	}

	public int getDimensions() {
		return config.dimensions();
	}

	public VectorTypes.DistanceMetric getMetric() {
		return config.metric();
	}

	public Map<String, Object> connect() {
		Map<String, Object> result = adapter.connect(config.toConnectionMap());
		Object c = result.get("connected");
		// A missing connected key counts as success; only a present non-true value, such as false,
		// leaves the service uninitialized.
		initialized = Boolean.TRUE.equals(c) || c == null;
		return result;
	}

	public void disconnect() {
		adapter.disconnect();
		initialized = false;
	}

	public boolean testConnection() {
		Map<String, Object> r = adapter.testConnection(config.toConnectionMap());
		// Works without a prior connect(), and only an explicit Boolean true under success returns
		// true.
		return Boolean.TRUE.equals(r.get("success"));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> upsert(Map<String, Object> options) {
		ensureConnected();
		List<Map<String, Object>> list = new ArrayList<>();
		Object vecs = options.get("vectors");
		// A vectors option that is not a list is ignored, as are entries that are not maps, and
		// keys are stringified, so an entry {1: x} becomes {"1": x}.
		if (vecs instanceof List<?> l) {
			for (Object o : l) {
				if (o instanceof Map<?, ?> m) {
					Map<String, Object> row = new HashMap<>();
					for (Map.Entry<?, ?> e : m.entrySet()) {
						row.put(String.valueOf(e.getKey()), e.getValue());
					}
					list.add(row);
				}
			}
		}
		int n = adapter.upsert(list, namespaceOf(options));
		// The reported namespace is the raw option when present, even if blank, whereas the
		// adapter received namespaceOf, which replaces a blank value with the service namespace.
		return Map.of("upsertedCount", n, "namespace", String.valueOf(options.getOrDefault("namespace", getNamespace() != null ? getNamespace() : "")));
	}

	public Map<String, Object> upsertOne(String id, List<Double> values, Map<String, Object> metadata, String namespace) {
		Map<String, Object> v = new HashMap<>();
		v.put("id", id);
		v.put("values", values);
		if (metadata != null) {
			v.put("metadata", metadata);
		}
		// A null namespace is sent as an empty string, which Map.of requires and which namespaceOf
		// resolves to the service namespace.
		return upsert(Map.of(
			"vectors", List.of(v),
			"namespace", namespace != null ? namespace : ""
		));
	}

	public Map<String, Object> query(Map<String, Object> options) {
		ensureConnected();
		Map<String, Object> q = new HashMap<>(options);
		// The configured metric is added only when the caller did not pass one.
		q.putIfAbsent("metric", config.metric());
		List<Map<String, Object>> matches = adapter.query(q);
		return Map.of("matches", matches, "total", matches.size());
	}

	public Map<String, Object> findSimilar(List<Double> vector, int topK, Map<String, Object> more) {
		Map<String, Object> q = new HashMap<>();
		if (more != null) {
			q.putAll(more);
		}
		// The vector and topK keys are set after the extras are merged, so they override the same
		// keys in more.
		q.put("vector", vector);
		q.put("topK", topK);
		return query(q);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> fetch(Map<String, Object> options) {
		ensureConnected();
		Object idsObj = options.get("ids");
		// A missing, non-list or empty ids option returns an empty vectors map without calling the
		// adapter.
		if (!(idsObj instanceof List<?> idList) || idList.isEmpty()) {
			return Map.of("vectors", Map.of());
		}
		List<String> ids = idList.stream().map(String::valueOf).toList();
		List<Map<String, Object>> rows = adapter.fetch(ids, namespaceOf(options));
		Map<String, Object> byId = new LinkedHashMap<>();
		// Each requested id is pre-seeded with null, so ids the adapter did not return stay
		// present and in request order; for example, ids [a, b] with only a found give {a: row, b:
		// null}.
		for (String id : ids) {
			byId.put(id, null);
		}
		for (Map<String, Object> row : rows) {
			String id = String.valueOf(row.get("id"));
			// Only an explicit false strips values, and the removal is done on a copy so the
			// adapter's row is unchanged.
			if (Boolean.FALSE.equals(options.get("includeValues"))) {
				Map<String, Object> copy = new HashMap<>(row);
				copy.remove("values");
				byId.put(id, copy);
			} else {
				byId.put(id, row);
			}
		}
		return Map.of("vectors", byId);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> fetchOne(String id, String namespace) {
		Map<String, Object> o = new HashMap<>();
		o.put("ids", List.of(id));
		if (namespace != null) {
			o.put("namespace", namespace);
		}
		Map<String, Object> r = fetch(o);
		Object vectors = r.get("vectors");
		Map<String, Object> out = new HashMap<>();
		if (vectors instanceof Map<?, ?> m) {
			out.put("vector", m.get(id));
		} else {
			out.put("vector", null);
		}
		return out;
	}

	public Map<String, Object> update(Map<String, Object> options) {
		ensureConnected();
		return adapter.updateVector(options);
	}

	public Map<String, Object> updateMetadata(String id, Map<String, Object> metadata, Boolean merge, String namespace) {
		Map<String, Object> o = new HashMap<>();
		o.put("id", id);
		// A true merge flag selects mergeMetadata, while null or false selects setMetadata.
		o.put(merge != null && merge ? "mergeMetadata" : "setMetadata", metadata);
		if (namespace != null) {
			o.put("namespace", namespace);
		}
		return update(o);
	}

	public Map<String, Object> delete(Map<String, Object> options) {
		ensureConnected();
		// The deleteAll option takes priority over ids and calls the adapter without a namespace
		// argument.
		if (Boolean.TRUE.equals(options.get("deleteAll"))) {
			return Map.of("deletedCount", adapter.deleteAll());
		}
		Object idsObj = options.get("ids");
		if (idsObj instanceof List<?> idList) {
			List<String> ids = idList.stream().map(String::valueOf).toList();
			return Map.of("deletedCount", adapter.delete(ids, namespaceOf(options)));
		}
		// With neither deleteAll nor a list of ids, the adapter is not called and the count is 0.
		return Map.of("deletedCount", 0);
	}

	public Map<String, Object> deleteByIds(List<String> ids, String namespace) {
		return delete(Map.of("ids", ids, "namespace", namespace != null ? namespace : ""));
	}

	public Map<String, Object> deleteAll(String namespace) {
		return delete(Map.of("deleteAll", true, "namespace", namespace));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> list(Map<String, Object> options) {
		ensureConnected();
		if (options == null) {
			options = Map.of();
		}
		// The adapter receives a mutable copy rather than the caller's map.
		return adapter.listVectorIds(new HashMap<>(options));
	}

	public List<String> listAll(Map<String, Object> pageOptions) {
		List<String> all = new ArrayList<>();
		String cursor = null;
		// Pages with a limit of 1000 for at most 10000 pages, up to 10,000,000 ids, and stops
		// early when nextCursor is missing, empty or the text null.
		for (int page = 0; page < 10000; page++) {
			Map<String, Object> o = new HashMap<>();
			if (pageOptions != null) {
				o.putAll(pageOptions);
			}
			// The limit key is set after copying pageOptions, so it overrides any limit the caller
			// passed.
			o.put("limit", 1000);
			if (cursor != null) {
				o.put("cursor", cursor);
			}
			Map<String, Object> r = list(o);
			@SuppressWarnings("unchecked")
			List<String> ids = (List<String>) r.get("ids");
			if (ids != null) {
				all.addAll(ids);
			}
			Object nc = r.get("nextCursor");
			if (nc == null) {
				break;
			}
			String next = String.valueOf(nc);
			if (next.isEmpty() || "null".equals(next)) {
				break;
			}
			cursor = next;
		}
		return all;
	}

	public Map<String, Object> listNamespaces() {
		ensureConnected();
		return adapter.listNamespacesResult();
	}

	public void deleteNamespace(String namespace) {
		ensureConnected();
		adapter.deleteNamespace(namespace);
	}

	public Map<String, Object> describeIndex() {
		ensureConnected();
		return adapter.describeIndexResult();
	}

	public Map<String, Object> getStats() {
		ensureConnected();
		return adapter.getIndexStatsResult();
	}

	public Map<String, Object> createIndex(Map<String, Object> options) {
		ensureConnected();
		return adapter.createIndexResult(options);
	}

	public Map<String, Object> deleteIndex(Map<String, Object> options) {
		ensureConnected();
		return adapter.deleteIndexResult(options);
	}

	public List<Map<String, Object>> listIndexes() {
		ensureConnected();
		return adapter.listIndexesResult();
	}

	public boolean supportsFeature(VectorTypes.VectorFeature feature) {
		return adapter.supportsFeature(feature);
	}

	/**
	 * Checks every VectorFeature constant against the adapter and keeps the supported ones in enum
	 * order.
	 */
	public List<VectorTypes.VectorFeature> getSupportedFeatures() {
		List<VectorTypes.VectorFeature> out = new ArrayList<>();
		for (VectorTypes.VectorFeature f : VectorTypes.VectorFeature.values()) {
			if (supportsFeature(f)) {
				out.add(f);
			}
		}
		return out;
	}

	public int count(String namespace) {
		Map<String, Object> stats = getStats();
		// A per-namespace vectorCount wins when the stats hold one; otherwise the top-level count
		// is used, or 0. For example, namespace ns with stats {namespaces: {ns: {vectorCount: 7}},
		// vectorCount: 20} returns 7.
		if (namespace != null && !namespace.isEmpty() && stats.get("namespaces") instanceof Map<?, ?> nsm) {
			Object n = nsm.get(namespace);
			if (n instanceof Map<?, ?> ni && ni.get("vectorCount") instanceof Number num) {
				return num.intValue();
			}
		}
		if (stats.get("vectorCount") instanceof Number n) {
			return n.intValue();
		}
		return 0;
	}

	public boolean exists(String id, String namespace) {
		// Values are excluded because only presence matters, and an id counts as present only if
		// the adapter returned a row for it.
		Map<String, Object> f = fetch(Map.of("ids", List.of(id), "namespace", namespace, "includeValues", false));
		Object vectors = f.get("vectors");
		if (vectors instanceof Map<?, ?> m) {
			return m.get(id) != null;
		}
		return false;
	}

	/** A missing or blank namespace option means the service's own namespace. */
	private String namespaceOf(Map<String, Object> options) {
		Object namespace = options.get("namespace");
		return namespace == null || String.valueOf(namespace).isBlank() ? getNamespace() : String.valueOf(namespace);
	}

	private void ensureConnected() {
		if (!initialized || !adapter.isConnected()) {
			// The connection error carries the configured database type.
			throw VectorError.connectionError("Not connected. Call connect() first.", config.type());
		}
	}

	public static VectorService createVectorService(VectorServiceOptions options) {
		return new VectorService(options);
	}

	public static VectorService createMemoryVectorService(String index, int dimensions) {
		return createMemoryVectorService(index, dimensions, null);
	}

	/**
	 * A null metric becomes COSINE in VectorServiceOptions, and the remaining settings are left
	 * empty or null.
	 */
	public static VectorService createMemoryVectorService(String index, int dimensions, VectorTypes.DistanceMetric metric) {
		return new VectorService(new VectorServiceOptions(
			VectorTypes.VectorDBType.MEMORY,
			"",
			null,
			index,
			null,
			dimensions,
			metric,
			null,
			null,
			null
		));
	}
}
