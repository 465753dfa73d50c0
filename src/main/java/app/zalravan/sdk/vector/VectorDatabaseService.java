/*
 * Routes vector-store work for product/environment/tag triples to connected VectorService
 * instances and records each step as a structured log row. Configuration create and update go
 * through ProductsService, while query, upsert, fetch, delete, namespace, stats and schema calls
 * go through VectorService instances. Those instances are cached per object under
 * "product:env:tag" and in a static registry shared by every instance of this class for the same
 * workspace. connect records a context that later calls merge into their options through
 * RuntimeDefaults. Connect and disconnect log rows are debounced per key and outcome, while data
 * operations always log initiated and success or failed rows.
 */
package app.zalravan.sdk.vector;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.core.observability.LogRows;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.secrets.SecretsService;
import app.zalravan.sdk.secrets.SecretsTypes;
import app.zalravan.sdk.vector.actions.VectorActionManager;
import app.zalravan.sdk.vector.types.VectorTypes;
import app.zalravan.sdk.vector.utils.VectorError;
import app.zalravan.sdk.vector.utils.VectorMetadataSchemaInferer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorDatabaseService {
	private static final Logger LOG = LoggerFactory.getLogger(VectorDatabaseService.class);

	/**
	 * Static, so every instance of this class in the JVM sees the same map. Keys are
	 * "workspace:product:tag:env", with tag and env in the opposite order to the per-instance
	 * "product:env:tag" keys. Entries are added only when the auth context has a non-empty
	 * workspace id.
	 */
	private static final ConcurrentHashMap<String, VectorService> SHARED_VECTOR_REGISTRY = new ConcurrentHashMap<>();

	/**
	 * Window within which a repeated connect or disconnect log row for the same key and outcome is
	 * dropped.
	 */
	static final long VECTOR_LOG_DEBOUNCE_MS = 15_000L;

	/**
	 * Last emitted time in milliseconds for each outcome of one connect or disconnect log key.
	 * Each outcome is tracked separately, so an initiated row does not suppress the success row
	 * that follows it.
	 */
	private static final class ConnectLogState {
		volatile Long initiated;
		volatile Long success;
		volatile Long failed;
	}

	private final EnvType env;
	private final RequestContext auth;
	private final ProductsService productsService;
	/**
	 * Contexts recorded by connect, keyed by connectionKey. A plain HashMap, so concurrent callers
	 * share it without locking.
	 */
	private final Map<String, Map<String, Object>> activeConnections = new HashMap<>();
	/**
	 * Per-instance service cache keyed "product:env:tag". It is filled by
	 * createAndConnectVectorService and by getVectorService when that method adopts a shared
	 * registry entry.
	 */
	private final Map<String, VectorService> vectorServices = new HashMap<>();
	public final VectorActionManager actions;
	private volatile CacheManager cacheManager;
	private volatile LogApiService logApiService;
	/**
	 * Debounce stamps for connect rows, keyed "product:tag:env". Disconnect rows use a separate
	 * map, so each kind has its own window.
	 */
	private final Map<String, ConnectLogState> lastConnectLogAt = new ConcurrentHashMap<>();
	private final Map<String, ConnectLogState> lastDisconnectLogAt = new ConcurrentHashMap<>();
	/**
	 * Time source for connect and disconnect timestamps and debouncing only. Data operations read
	 * System.currentTimeMillis directly.
	 */
	private volatile LongSupplier clock = System::currentTimeMillis;
	private RuntimeDefaults runtimeDefaults;
	/**
	 * Key of the context from the last successful connect. resolveOptions merges this context into
	 * later calls.
	 */
	private String currentConnectionKey;

	/**
	 * Builds a default ProductsService from the same env and auth.
	 */
	public VectorDatabaseService(EnvType env, RequestContext auth) {
		this(env, auth, new ProductsService(env, auth));
	}

	/**
	 * Supplies a default LogApiService for the environment.
	 */
	public VectorDatabaseService(EnvType env, RequestContext auth, ProductsService productsService) {
		this(env, auth, productsService, new LogApiService(env));
	}

	/**
	 * ProductsService must not be null. logApiService may be null, and then every log emit is
	 * skipped.
	 */
	public VectorDatabaseService(EnvType env, RequestContext auth, ProductsService productsService, LogApiService logApiService) {
		this.env = env;
		this.auth = auth;
		this.productsService = Objects.requireNonNull(productsService);
		this.actions = new VectorActionManager();
		this.logApiService = logApiService;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void setLogApiService(LogApiService logApiService) {
		this.logApiService = logApiService;
	}

	/**
	 * Wire {@link RuntimeDefaults} for service connection fallback.
	 */
	public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
		this.runtimeDefaults = runtimeDefaults;
	}

	/**
	 * Returns null until a connect has succeeded, which lets RuntimeDefaults merge with no
	 * context.
	 */
	private Map<String, Object> getCurrentContext() {
		if (this.currentConnectionKey == null) return null;
		return this.activeConnections.get(this.currentConnectionKey);
	}

	/**
	 * Without RuntimeDefaults this returns a mutable copy, or an empty map for null, so callers
	 * can read keys from it without further null checks. With RuntimeDefaults the caller's config
	 * is merged with the current connection context.
	 */
	private Map<String, Object> resolveOptions(Map<String, Object> config) {
		if (this.runtimeDefaults == null) return new HashMap<>(config != null ? config : Map.of());
		return this.runtimeDefaults.merge(config, this.getCurrentContext());
	}

	public void updateConfig(Map<String, Object> updates) {
		if (updates == null) return;
	}

	// ── Connection management ────────────────────────────────────────────────

	public Map<String, Object> connect(Map<String, Object> options) {
		// Options are merged with defaults first, so product, env and tag may come from
		// RuntimeDefaults rather than from the caller.
		options = resolveOptions(options);
		String product = String.valueOf(options.get("product"));
		String envSlug = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String processId = UUID.randomUUID().toString();
		long start = clock.getAsLong();
		// The debounce key orders its parts as product:tag:env. For example "shop:docs:prod"
		// groups repeated connects to the same vector.
		String logKey = product + ":" + tag + ":" + envSlug;
		// Emit initiation log via debouncer
		emitDebouncedConnectLog(lastConnectLogAt, logKey, "initiated", product, envSlug, tag, "connect", processId,
				"Vector connect - initiated", "processing", false, false, start, null, connectLogData(tag, envSlug, "connect", null, null));
		try {
			// The service is fetched or created before any context is stored. A configuration or
			// connection failure therefore reaches the catch block without registering a
			// connection.
			VectorService vs = getVectorService(product, envSlug, tag);
			String key = connectionKey(options);
			Map<String, Object> ctx = new HashMap<>();
			ctx.put("product", options.get("product"));
			ctx.put("env", options.get("env"));
			ctx.put("tag", tag);
			ctx.put("connectedAt", Instant.now().toString());
			// Storing the context and moving currentConnectionKey onto it make this connection the
			// one that later resolveOptions calls merge with.
			activeConnections.put(key, ctx);
			this.currentConnectionKey = key;
			long end = clock.getAsLong();
			emitDebouncedConnectLog(lastConnectLogAt, logKey, "success", product, envSlug, tag, "connect", processId,
					"Vector connect - success", "success", true, false, start, end, connectLogData(tag, envSlug, "connect", true, null));
			// Returns an immutable map. "type" is the enum name of the connected database type,
			// and "context" is the same map that is held in activeConnections.
			return Map.of("success", true, "context", ctx, "type", vs.getDbType().name());
		} catch (RuntimeException e) {
			long end = clock.getAsLong();
			emitDebouncedConnectLog(lastConnectLogAt, logKey, "failed", product, envSlug, tag, "connect", processId,
					"Vector connect - failed", "fail", false, true, start, end, connectLogData(tag, envSlug, "connect", null, e.getMessage()));
			throw e;
		}
	}

	/**
	 * Unlike connect, the options are not merged with defaults, so product, env and tag must be
	 * present in the caller's map for the key to match.
	 */
	public void disconnect(Map<String, Object> options) {
		String product = String.valueOf(options.get("product"));
		String envSlug = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String processId = UUID.randomUUID().toString();
		long start = clock.getAsLong();
		String logKey = product + ":" + tag + ":" + envSlug;
		// Emit initiation log via debouncer
		emitDebouncedConnectLog(lastDisconnectLogAt, logKey, "initiated", product, envSlug, tag, "disconnect", processId,
				"Vector disconnect - initiated", "processing", false, false, start, null, connectLogData(tag, envSlug, "disconnect", null, null));
		try {
			String key = connectionKey(options);
			// connectionKey yields "product:env:tag", the same format getVectorService uses. This
			// removes the cached service that was built for these options.
			VectorService vs = vectorServices.remove(key);
			if (vs != null) {
				vs.disconnect();
			}
			// The shared registry entry is removed only for a non-empty workspace id. The key is
			// rebuilt in its workspace:product:tag:env order.
			String ws = auth.workspaceId();
			if (ws != null && !ws.isEmpty()) {
				SHARED_VECTOR_REGISTRY.remove(sharedVectorKey(ws, product, tag, envSlug));
			}
			activeConnections.remove(key);
			long end = clock.getAsLong();
			emitDebouncedConnectLog(lastDisconnectLogAt, logKey, "success", product, envSlug, tag, "disconnect", processId,
					"Vector disconnect - success", "success", true, false, start, end, connectLogData(tag, envSlug, "disconnect", null, null));
		} catch (RuntimeException e) {
			long end = clock.getAsLong();
			emitDebouncedConnectLog(lastDisconnectLogAt, logKey, "failed", product, envSlug, tag, "disconnect", processId,
					"Vector disconnect - failed", "fail", false, true, start, end, connectLogData(tag, envSlug, "disconnect", null, e.getMessage()));
			throw e;
		}
	}

	/**
	 * Package-visible hook for tests. Passing null restores the system clock.
	 */
	void setClockForTest(LongSupplier clock) {
		this.clock = clock == null ? System::currentTimeMillis : clock;
	}

	/**
	 * LinkedHashMap keeps the field order vector, env, operation, then connected and error only
	 * when they are non-null.
	 */
	private static Map<String, Object> connectLogData(String vectorTag, String envSlug, String operation, Boolean connected, String error) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("vector", vectorTag);
		data.put("env", envSlug);
		data.put("operation", operation);
		if (connected != null) {
			data.put("connected", connected.booleanValue());
		}
		if (error != null) {
			data.put("error", error);
		}
		return data;
	}

	private void emitDebouncedConnectLog(
			Map<String, ConnectLogState> stamps,
			String logKey,
			String bucket,
			String productTag,
			String envSlug,
			String vectorTag,
			String childTag,
			String processId,
			String message,
			String status,
			boolean successfulExecution,
			boolean failedExecution,
			Long startMs,
			Long endMs,
			Map<String, Object> data) {
		// With no log service the method returns before any stamp is written, so attaching a log
		// service later starts with no debounce history.
		if (logApiService == null) {
			return;
		}
		// The reference time is the end stamp when present, then the start stamp, then the clock.
		// Initiated rows therefore use the start time, and outcome rows use the end time.
		long now = endMs != null ? endMs : (startMs != null ? startMs : clock.getAsLong());
		// computeIfAbsent on the ConcurrentHashMap creates one state per key.
		ConnectLogState state = stamps.computeIfAbsent(logKey, k -> new ConnectLogState());
		Long last = switch (bucket) {
			case "success" -> state.success;
			case "failed" -> state.failed;
			default -> state.initiated;
		};
		// Suppresses the row when an earlier row with this outcome was emitted less than 15000 ms
		// before. For example, with a last success at 1000, a success at 10000 is dropped because
		// 9000 < 15000, and a success at 16000 is logged because 15000 is not less than 15000.
		if (last != null && now - last < VECTOR_LOG_DEBOUNCE_MS) {
			return;
		}
		// The stamp is updated only when a row is emitted, so the window is measured from the last
		// emitted row, not the last attempt.
		switch (bucket) {
			case "success" -> state.success = now;
			case "failed" -> state.failed = now;
			default -> state.initiated = now;
		}
		emitVectorLog(productTag, envSlug, vectorTag, childTag, processId, message, status, successfulExecution,
				failedExecution, startMs, endMs, data, null, null, null);
	}

	// ── CRUD (handled via Products service) ───────────────────────────

	@SuppressWarnings("unchecked")
	public void create(Map<String, Object> options) {
		// Rejects a null options map at once, naming "options" in the exception.
		Objects.requireNonNull(options, "options");
		String productTag = String.valueOf(options.get("product"));
		if (productTag == null || productTag.isBlank()) {
			throw VectorError.configurationError("product is required for vector create");
		}
		String pid = productsService.resolveProductIdByTag(productTag);
		if (pid == null || pid.isBlank()) {
			throw VectorError.configurationError("Product not found: " + productTag);
		}
		Map<String, Object> payload = new LinkedHashMap<>();
		// Only these keys are copied into the payload, and only when present, so other option keys
		// never reach ProductsService.
		for (String k : List.of("tag", "name", "description", "type", "dimensions", "metric", "envs")) {
			if (options.containsKey(k)) {
				payload.put(k, options.get(k));
			}
		}
		// str maps a missing value to "", so a missing tag or name fails here before any remote
		// create is attempted.
		if (str(payload.get("tag")).isBlank()) {
			throw new VectorError("Vector tag is required", VectorTypes.VectorErrorType.INVALID_OPERATION);
		}
		if (str(payload.get("name")).isBlank()) {
			throw new VectorError("Vector name is required", VectorTypes.VectorErrorType.INVALID_OPERATION);
		}
		// The product is passed by tag. The resolved id is used only to check that the product
		// exists.
		productsService.createVector(productTag, payload);
	}

	/**
	 * The vector is identified by "tag". Renaming goes through "newTag" or "new_tag", not through
	 * "tag".
	 */
	public void update(Map<String, Object> options) {
		Objects.requireNonNull(options, "options");
		String productTag = String.valueOf(options.get("product"));
		String vectorTag = str(options.get("tag"));
		if (productTag == null || productTag.isBlank()) {
			throw VectorError.configurationError("product is required for vector update");
		}
		if (vectorTag.isBlank()) {
			throw new VectorError("tag is required for vector update", VectorTypes.VectorErrorType.INVALID_OPERATION);
		}
		String pid = productsService.resolveProductIdByTag(productTag);
		if (pid == null || pid.isBlank()) {
			throw VectorError.configurationError("Product not found: " + productTag);
		}
		Map<String, Object> partial = new LinkedHashMap<>();
		for (String k : List.of("name", "description", "dimensions", "metric", "envs", "type")) {
			if (options.containsKey(k)) {
				partial.put(k, options.get(k));
			}
		}
		// "newTag" takes precedence when both spellings are present. The value is sent under "tag"
		// in the partial update.
		if (options.containsKey("newTag")) {
			partial.put("tag", str(options.get("newTag")));
		} else if (options.containsKey("new_tag")) {
			partial.put("tag", str(options.get("new_tag")));
		}
		productsService.updateVector(productTag, vectorTag, partial);
		// Cached services for the old tag are cleared after the remote update succeeds. The next
		// operation then reconnects with the updated configuration.
		clearCachedVectorServicesForConfig(productTag, vectorTag);
	}

	/**
	 * Drops every cached service for this product and vector tag across all environments, both in
	 * this instance and in the shared registry for the current workspace.
	 */
	private void clearCachedVectorServicesForConfig(String productTag, String vectorTag) {
		List<String> keys = new ArrayList<>();
		// Matching keys are collected first and removed in a second loop, because removing from a
		// HashMap while iterating its key set would throw ConcurrentModificationException. For
		// product "shop" and tag "docs", the key "shop:prod:docs" matches.
		for (String key : vectorServices.keySet()) {
			if (key.startsWith(productTag + ":") && key.endsWith(":" + vectorTag)) {
				keys.add(key);
			}
		}
		for (String key : keys) {
			VectorService vs = vectorServices.remove(key);
			if (vs != null) {
				// Disconnect failures are logged at debug and swallowed, so one failing service
				// does not stop the rest from being cleared.
				try {
					vs.disconnect();
				} catch (Exception e) {
					LOG.debug("Vector service disconnect during clearCachedVectorServicesForConfig({}/{}) failed: {}", productTag, vectorTag, e.toString(), e);
				}
			}
		}
		String ws = auth.workspaceId();
		if (ws != null && !ws.isEmpty()) {
			// For workspace "w1", the prefix is "w1:shop:docs:", which matches the shared entries
			// for every environment of that vector.
			String prefix = ws + ":" + productTag + ":" + vectorTag + ":";
			SHARED_VECTOR_REGISTRY.entrySet().removeIf(e -> e.getKey().startsWith(prefix));
		}
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	/**
	 * The options are not merged with defaults. This reads the stored configuration, not the live
	 * index.
	 */
	public Map<String, Object> fetch(Map<String, Object> options) {
		String product = String.valueOf(options.get("product"));
		// getOrDefault falls back to "vector" only when the "tag" key is absent, not when it is
		// present with a null value.
		String tag = String.valueOf(options.getOrDefault("tag", options.get("vector")));
		return fetchConfig(product, tag);
	}

	public List<Map<String, Object>> fetchAll(Map<String, Object> options) {
		return fetchConfigs(String.valueOf(options.get("product")));
	}

	/**
	 * Performs only disconnect. No ProductsService call is made, so the stored configuration is
	 * left in place.
	 */
	public void delete(Map<String, Object> options) {
		disconnect(options);
	}

	// ── Vector operations ────────────────────────────────────────────────────

	public Map<String, Object> query(Map<String, Object> options) {
		// Options are merged with runtime defaults before product, env, tag and cache are read.
		options = resolveOptions(options);
		String product = String.valueOf(options.get("product"));
		String env = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String cacheTag = cacheTag(options.get("cache"));
		// Caching applies only when a cache tag, a CacheManager and a non-blank workspace private
		// key are all present. If any of them is missing, every call goes to the vector store.
		String pk = auth.workspacePrivateKey();
		String processId = UUID.randomUUID().toString();
		long start = System.currentTimeMillis();

		// The routing keys are removed so that the adapter receives only query parameters.
		// "vector" is kept here because it is the query's own vector.
		Map<String, Object> qo = new HashMap<>(options);
		qo.remove("product");
		qo.remove("env");
		qo.remove("tag");
		qo.remove("cache");

		Map<String, Object> baseData = new LinkedHashMap<>();
		baseData.put("vector", tag);
		baseData.put("env", env);
		baseData.put("operation", "query");
		baseData.put("topK", qo.get("topK"));
		baseData.put("namespace", qo.get("namespace"));
		// Logs the initiated row before any cache or store access, so every call produces at least
		// one row.
		emitVectorLog(product, env, tag, "query", processId, "Vector query - initiated", "PROCESSING", false, false, start, null, baseData, cacheTag, null, null);

		try {
			// The cache lookup passes a null expiry. Expiry is supplied only on store.
			if (cacheTag != null && cacheManager != null && pk != null && !pk.isBlank()) {
				CacheManager.CacheOperationOptions cop = new CacheManager.CacheOperationOptions(
						cacheTag, product, tag, "vector", null, queryCacheInput(qo), pk, null);
				// A hit returns the cached map directly without touching a VectorService. The log
				// row records the cache source name in lower case and the cache key.
				CacheManager.CacheFetchResult<Map> hit = cacheManager.fetch(cop, Map.class);
				if (hit.hit() && hit.data() != null) {
					long end = System.currentTimeMillis();
					emitVectorLog(product, env, tag, "query", processId, "Vector query - cache hit (" + (hit.source() == null ? "" : hit.source().name().toLowerCase()) + ")", "SUCCESS", true, false, start, end, baseData, cacheTag, hit.key(), true);
					@SuppressWarnings("unchecked")
					Map<String, Object> cached = hit.data();
					return cached;
				}
			}
			// The query is retried once with a fresh connection if the first attempt fails with a
			// connection-like error.
			Map<String, Object> result = runVectorWithConnectRetry(product, env, tag, vs -> vs.query(qo));
			if (cacheTag != null && cacheManager != null && pk != null && !pk.isBlank()) {
				// cacheExpiry queries ProductsService for the cache component each time a result
				// is stored.
				CacheManager.CacheOperationOptions cop = new CacheManager.CacheOperationOptions(
						cacheTag, product, tag, "vector", null, queryCacheInput(qo), pk, cacheExpiry(product, cacheTag));
				cacheManager.store(cop, result);
			}
			long end = System.currentTimeMillis();
			Map<String, Object> okData = new LinkedHashMap<>(baseData);
			Object matches = result == null ? null : result.get("matches");
			// The log records the number of matches, or 0 when "matches" is missing or not a list.
			okData.put("matches", matches instanceof List<?> ml ? ml.size() : 0);
			emitVectorLog(product, env, tag, "query", processId, "Vector query - success", "SUCCESS", true, false, start, end, okData, cacheTag, null, null);
			return result;
		} catch (RuntimeException e) {
			long end = System.currentTimeMillis();
			Map<String, Object> errData = new LinkedHashMap<>(baseData);
			errData.put("error", String.valueOf(e));
			emitVectorLog(product, env, tag, "query", processId, "Vector query - failed", "FAIL", false, true, start, end, errData, cacheTag, null, null);
			throw e;
		}
	}

	/**
	 * Unlike query, "vector" is stripped here as a routing key along with product, env and tag.
	 */
	public Map<String, Object> upsert(Map<String, Object> options) {
		options = resolveOptions(options);
		String product = String.valueOf(options.get("product"));
		String env = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String processId = UUID.randomUUID().toString();
		long start = System.currentTimeMillis();
		// The adapter receives a copy of the options, so the removals do not alter the caller's
		// map.
		Map<String, Object> o = new HashMap<>(options);
		o.remove("product");
		o.remove("env");
		o.remove("tag");
		o.remove("vector");

		Map<String, Object> baseData = new LinkedHashMap<>();
		baseData.put("vector", tag);
		baseData.put("env", env);
		baseData.put("operation", "upsert");
		Object vecsObj = o.get("vectors");
		// The initiated row logs how many vectors were supplied, or 0 when "vectors" is not a
		// list.
		baseData.put("count", vecsObj instanceof List<?> vl ? vl.size() : 0);
		emitVectorLog(product, env, tag, "upsert", processId, "Vector upsert - initiated", "PROCESSING", false, false, start, null, baseData, null, null, null);

		try {
			VectorService vs = getVectorService(product, env, tag);
			// No connection retry is done here. A failure is logged and rethrown.
			Map<String, Object> r = vs.upsert(o);
			Object cnt = r.get("upsertedCount");
			int c = cnt instanceof Number n ? n.intValue() : 0;
			long end = System.currentTimeMillis();
			Map<String, Object> okData = new LinkedHashMap<>(baseData);
			okData.put("upserted", c);
			emitVectorLog(product, env, tag, "upsert", processId, "Vector upsert - success", "SUCCESS", true, false, start, end, okData, null, null, null);
			// Only the count is returned, taken from "upsertedCount" and defaulting to 0 when that
			// value is not a Number.
			return Map.of("upserted", c);
		} catch (RuntimeException e) {
			long end = System.currentTimeMillis();
			Map<String, Object> errData = new LinkedHashMap<>(baseData);
			errData.put("error", String.valueOf(e));
			emitVectorLog(product, env, tag, "upsert", processId, "Vector upsert - failed", "FAIL", false, true, start, end, errData, null, null, null);
			throw e;
		}
	}

	/**
	 * Has two paths. With a non-empty "ids" list it fetches those ids, with optional caching, and
	 * returns the service's fetch result. Otherwise it reads every vector through the raw adapter
	 * and returns {"vectors": list}.
	 */
	public Map<String, Object> fetchVectors(Map<String, Object> options) {
		options = resolveOptions(options);
		String product = String.valueOf(options.get("product"));
		String env = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String cacheTag = cacheTag(options.get("cache"));
		String pk = auth.workspacePrivateKey();
		String processId = UUID.randomUUID().toString();
		long start = System.currentTimeMillis();

		Map<String, Object> o = new HashMap<>(options);
		o.remove("product");
		o.remove("env");
		o.remove("tag");
		o.remove("vector");
		o.remove("cache");

		Object idsObj = o.get("ids");
		int idCount = idsObj instanceof List<?> il ? il.size() : 0;
		Map<String, Object> baseData = new LinkedHashMap<>();
		baseData.put("vector", tag);
		baseData.put("env", env);
		baseData.put("operation", "fetch");
		baseData.put("idCount", idCount);
		baseData.put("namespace", o.get("namespace"));
		emitVectorLog(product, env, tag, "fetch", processId, "Vector fetch - initiated", "PROCESSING", false, false, start, null, baseData, cacheTag, null, null);

		try {
			// An empty or missing id list falls through to the read-everything path below.
			if (idsObj instanceof List<?> ids && !ids.isEmpty()) {
				// Caching follows the same rules as query, but the cache input is only the ids and
				// the namespace.
				if (cacheTag != null && cacheManager != null && pk != null && !pk.isBlank()) {
					CacheManager.CacheOperationOptions cop = new CacheManager.CacheOperationOptions(
							cacheTag, product, tag, "vector", null, fetchCacheInput(o), pk, null);
					CacheManager.CacheFetchResult<Map> hit = cacheManager.fetch(cop, Map.class);
					if (hit.hit() && hit.data() != null) {
						long end = System.currentTimeMillis();
						emitVectorLog(product, env, tag, "fetch", processId, "Vector fetch - cache hit (" + (hit.source() == null ? "" : hit.source().name().toLowerCase()) + ")", "SUCCESS", true, false, start, end, baseData, cacheTag, hit.key(), true);
						@SuppressWarnings("unchecked")
						Map<String, Object> cached = hit.data();
						return cached;
					}
				}
				VectorService vs = getVectorService(product, env, tag);
				Map<String, Object> result = vs.fetch(o);
				if (cacheTag != null && cacheManager != null && pk != null && !pk.isBlank()) {
					CacheManager.CacheOperationOptions cop = new CacheManager.CacheOperationOptions(
							cacheTag, product, tag, "vector", null, fetchCacheInput(o), pk, cacheExpiry(product, cacheTag));
					cacheManager.store(cop, result);
				}
				long end = System.currentTimeMillis();
				emitVectorLog(product, env, tag, "fetch", processId, "Vector fetch - success", "SUCCESS", true, false, start, end, baseData, cacheTag, null, null);
				return result;
			}
			// This path skips the cache and the ids, and any namespace in the options is not
			// passed to the adapter query.
			VectorService vs = getVectorService(product, env, tag);
			Map<String, Object> qo = new HashMap<>();
			// Integer.MAX_VALUE as topK asks the adapter for every stored row.
			qo.put("topK", Integer.MAX_VALUE);
			List<Map<String, Object>> all = vs.rawAdapter().query(qo);
			long end = System.currentTimeMillis();
			Map<String, Object> okData = new LinkedHashMap<>(baseData);
			okData.put("count", all.size());
			emitVectorLog(product, env, tag, "fetch", processId, "Vector fetch - success", "SUCCESS", true, false, start, end, okData, null, null, null);
			return Map.of("vectors", all);
		} catch (RuntimeException e) {
			long end = System.currentTimeMillis();
			Map<String, Object> errData = new LinkedHashMap<>(baseData);
			errData.put("error", String.valueOf(e));
			emitVectorLog(product, env, tag, "fetch", processId, "Vector fetch - failed", "FAIL", false, true, start, end, errData, cacheTag, null, null);
			throw e;
		}
	}

	/**
	 * Options are merged with defaults, and the routing keys are removed before the adapter call,
	 * as in upsert.
	 */
	public Map<String, Object> deleteVectors(Map<String, Object> options) {
		options = resolveOptions(options);
		String product = String.valueOf(options.get("product"));
		String env = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String processId = UUID.randomUUID().toString();
		long start = System.currentTimeMillis();
		Map<String, Object> o = new HashMap<>(options);
		o.remove("product");
		o.remove("env");
		o.remove("tag");
		o.remove("vector");

		Map<String, Object> baseData = new LinkedHashMap<>();
		baseData.put("vector", tag);
		baseData.put("env", env);
		baseData.put("operation", "delete");
		baseData.put("namespace", o.get("namespace"));
		Object idsObj = o.get("ids");
		baseData.put("idCount", idsObj instanceof List<?> il ? il.size() : 0);
		emitVectorLog(product, env, tag, "delete", processId, "Vector delete - initiated", "PROCESSING", false, false, start, null, baseData, null, null, null);

		try {
			VectorService vs = getVectorService(product, env, tag);
			Map<String, Object> r = vs.delete(o);
			// The deleted count is passed through as the adapter returned it, or 0 when
			// "deletedCount" is absent.
			Object deleted = r.getOrDefault("deletedCount", 0);
			long end = System.currentTimeMillis();
			Map<String, Object> okData = new LinkedHashMap<>(baseData);
			okData.put("deleted", deleted);
			emitVectorLog(product, env, tag, "delete", processId, "Vector delete - success", "SUCCESS", true, false, start, end, okData, null, null, null);
			return Map.of("deleted", deleted);
		} catch (RuntimeException e) {
			long end = System.currentTimeMillis();
			Map<String, Object> errData = new LinkedHashMap<>(baseData);
			errData.put("error", String.valueOf(e));
			emitVectorLog(product, env, tag, "delete", processId, "Vector delete - failed", "FAIL", false, true, start, end, errData, null, null, null);
			throw e;
		}
	}

	/**
	 * Plain pass-through, without logging or retry.
	 */
	public Map<String, Object> listNamespaces(Map<String, Object> options) {
		options = resolveOptions(options);
		return getVectorService(String.valueOf(options.get("product")), String.valueOf(options.get("env")), tagFromOptions(options)).listNamespaces();
	}

	public Map<String, Object> getStats(Map<String, Object> options) {
		options = resolveOptions(options);
		return getVectorService(String.valueOf(options.get("product")), String.valueOf(options.get("env")), tagFromOptions(options)).getStats();
	}

	/** {@code describeIndex} plus a {@code metadataSchema} inferred from {@code query} rows. */
	public Map<String, Object> describeIndex(Map<String, Object> options) {
		// The index name comes from the adapter, falling back to the options' "tag" and then "".
		// The status falls back to "ready".
		options = resolveOptions(options);
		VectorService vs = getVectorService(String.valueOf(options.get("product")), String.valueOf(options.get("env")), tagFromOptions(options));
		Map<String, Object> fromAdapter = vs.describeIndex();
		Map<String, Object> stats = vs.getStats();
		int total = 0;
		// vectorCount is 0 unless the stats carry a numeric "vectorCount".
		if (stats.get("vectorCount") instanceof Number n) {
			total = n.intValue();
		}
		List<Map<String, Object>> all = new ArrayList<>();
		// The sample read is best effort. On failure the schema is inferred from an empty list
		// rather than failing the whole call.
		try {
			Map<String, Object> qo = new HashMap<>();
			qo.put("topK", Integer.MAX_VALUE);
			all.addAll(vs.rawAdapter().query(qo));
		} catch (Exception e) {
			LOG.debug("Schema snapshot best-effort sample query failed: {}", e.toString(), e);
		}
		// Map.of builds an immutable result.
		return Map.of(
				"name", fromAdapter.getOrDefault("name", options.getOrDefault("tag", "")),
				"status", fromAdapter.getOrDefault("status", "ready"),
				"vectorCount", total,
				"metadataSchema", VectorMetadataSchemaInferer.inferFromVectorRowsToMap(all));
	}

	/**
	 * Fetches vector configurations for a product.
	 */
	public List<Map<String, Object>> fetchConfigs(String productTag) {
		// A null from ProductsService becomes an immutable empty list.
		List<Map<String, Object>> out = productsService.fetchProductComponents(productTag, "vector");
		return out == null ? Collections.emptyList() : out;
	}

	/**
	 * Fetches a single vector configuration by product and vector tag.
	 */
	public Map<String, Object> fetchConfig(String productTag, String vectorTag) {
		return productsService.fetchProductComponentByTag(productTag, "vector", vectorTag);
	}

	/**
	 * Uses the bootstrap endpoint, which takes an environment. A blank env returns null without a
	 * remote call.
	 */
	private Map<String, Object> fetchConfigWithBootstrap(String productTag, String vectorTag, String envSlug) {
		if (envSlug == null || envSlug.isBlank()) return null;

		BootstrapModels.BootstrapVectorResponse boot = productsService.bootstrapVector(
				new BootstrapModels.BootstrapVectorParams(productTag, envSlug, vectorTag));
		// A null response, a null vector map or an empty vector map all yield null, which
		// createAndConnectVectorService reports as a configuration error.
		return boot != null && boot.vector() != null && !boot.vector().isEmpty()
				? boot.vector()
				: null;
	}

	/** Index stats, namespaces and scanned metadata schema. */
	public Map<String, Object> getSchemaSnapshot(String productTag, String env, String vectorTag) {
		Map<String, Object> opts = new HashMap<>();
		opts.put("product", productTag);
		opts.put("env", env);
		opts.put("tag", vectorTag);
		return getSchemaSnapshot(opts);
	}

	/** Accepts optional {@code namespace}, {@code sampleSize} and {@code includeNamespaces}. */
	public Map<String, Object> getSchemaSnapshot(Map<String, Object> options) {
		// Options are merged with defaults before product, env, tag and namespace are read.
		options = resolveOptions(options);
		String product = String.valueOf(options.get("product"));
		String env = String.valueOf(options.get("env"));
		String tag = tagFromOptions(options);
		String namespace = options.get("namespace") == null ? null : String.valueOf(options.get("namespace"));
		// sampleSize defaults to 100 and is clamped to between 1 and 1000. For example, 5000
		// becomes 1000 and 0 becomes 1. Non-numeric values keep 100.
		int sampleSize = 100;
		if (options.get("sampleSize") instanceof Number n) {
			sampleSize = Math.max(1, Math.min(n.intValue(), 1000));
		}
		// Namespaces are included unless the option is exactly Boolean.FALSE. The string "false"
		// still includes them.
		boolean includeNamespaces = !Boolean.FALSE.equals(options.get("includeNamespaces"));

		// An unknown vector yields an empty snapshot instead of an exception, and no connection is
		// opened. This branch always carries an empty "namespaces" list.
		if (fetchConfig(product, tag) == null) {
			return Map.of(
					"vectorTag", tag,
					"env", env,
					"index", Map.of(),
					"stats", Map.of(),
					"namespaces", List.of(),
					"metadataSchema", VectorMetadataSchemaInferer.toWireMap(VectorMetadataSchemaInferer.inferVectorMetadataSchema(List.of())),
					"generatedAt", Instant.now().toString());
		}

		VectorService vs = getVectorService(product, env, tag);
		Map<String, Object> index = vs.describeIndex();
		Map<String, Object> stats = vs.getStats();
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("vectorTag", tag);
		out.put("env", env);
		out.put("index", index);
		out.put("stats", stats);

		// When namespaces are excluded, the "namespaces" key is left out entirely.
		if (includeNamespaces) {
			Map<String, Object> nsr = vs.listNamespaces();
			out.put("namespaces", nsr.get("namespaces"));
		}

		Map<String, Object> listOpts = new HashMap<>();
		if (namespace != null && !namespace.isEmpty()) {
			listOpts.put("namespace", namespace);
		}
		listOpts.put("limit", sampleSize);
		// Lists up to sampleSize ids, restricted to the namespace when one is given. The ids are
		// then fetched for their metadata.
		Map<String, Object> listed = vs.list(listOpts);
		List<String> ids = listed.get("ids") instanceof List<?> lid
				? lid.stream().map(String::valueOf).toList()
				: List.of();
		List<Map<String, Object>> metadataSamples = new ArrayList<>();
		// When no ids are listed, the schema is inferred from an empty sample list.
		if (!ids.isEmpty()) {
			Map<String, Object> fetchOpts = new HashMap<>();
			fetchOpts.put("ids", ids);
			if (namespace != null && !namespace.isEmpty()) {
				fetchOpts.put("namespace", namespace);
			}
			// Values are excluded, since only metadata is needed for schema inference.
			fetchOpts.put("includeValues", false);
			Map<String, Object> fetched = vs.fetch(fetchOpts);
			Object vecs = fetched.get("vectors");
			// Rows are read only when "vectors" is a map of id to row. Rows without a metadata map
			// are skipped, and metadata keys are stringified.
			if (vecs instanceof Map<?, ?> vm) {
				for (Object v : vm.values()) {
					if (v instanceof Map<?, ?> row) {
						Object meta = row.get("metadata");
						if (meta instanceof Map<?, ?> mm) {
							Map<String, Object> copy = new HashMap<>();
							for (Map.Entry<?, ?> e : mm.entrySet()) {
								copy.put(String.valueOf(e.getKey()), e.getValue());
							}
							metadataSamples.add(copy);
						}
					}
				}
			}
		}
		// generatedAt is an ISO-8601 instant taken at the end of the scan.
		out.put("metadataSchema", VectorMetadataSchemaInferer.toWireMap(VectorMetadataSchemaInferer.inferVectorMetadataSchema(metadataSamples)));
		out.put("generatedAt", Instant.now().toString());
		return out;
	}

	/**
	 * Unlike the operations above, the options are not merged with runtime defaults before the
	 * service is looked up.
	 */
	public VectorService getService(Map<String, Object> options) {
		return getVectorService(String.valueOf(options.get("product")), String.valueOf(options.get("env")), tagFromOptions(options));
	}

	/**
	 * Runs the operation on a cached or new service. A connection-like failure leads to exactly
	 * one rebuilt-service retry, and a failure on the retry propagates.
	 */
	private <T> T runVectorWithConnectRetry(String product, String env, String tag, VectorOperation<T> operation) {
		VectorService vs = getVectorService(product, env, tag);
		try {
			return operation.run(vs);
		} catch (RuntimeException error) {
			// Other errors are rethrown at once, without a reconnect.
			if (!isVectorConnectionError(error)) {
				throw error;
			}
			// Only the per-instance entry is dropped before the rebuild.
			// createAndConnectVectorService stores the replacement under the same key.
			String key = product + ":" + env + ":" + tag;
			vectorServices.remove(key);
			VectorService reconnected = createAndConnectVectorService(product, env, tag, key);
			return operation.run(reconnected);
		}
	}

	/**
	 * Matches the lower-cased exception message against fixed substrings, then walks the cause
	 * chain recursively until a match is found or the cause is null.
	 */
	private static boolean isVectorConnectionError(Throwable error) {
		if (error == null) {
			return false;
		}
		String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
		// Substring matching is broad. For example, "Read timeout" matches "timeout", and any
		// message containing "disconnected" matches "connect".
		for (String needle : new String[]{"connection", "connect", "closed", "reset", "timeout", "refused", "broken pipe", "not connected", "eof", "network"}) {
			if (message.contains(needle)) {
				return true;
			}
		}
		return isVectorConnectionError(error.getCause());
	}

	/**
	 * The lookup order is the connected entry in this instance, then a connected shared entry for
	 * the workspace, then a newly created and connected service. An empty tag is rejected before
	 * any lookup.
	 */
	public VectorService getVectorService(String product, String env, String tag) {
		if (tag == null || tag.isEmpty()) {
			throw new VectorError("vector tag is required", VectorTypes.VectorErrorType.CONFIGURATION_ERROR);
		}
		// A missing product or env appears as the text "null" in the key, because String.valueOf
		// was applied by the callers.
		String key = product + ":" + env + ":" + tag;
		VectorService existing = vectorServices.get(key);
		// A cached service is reused only while it reports itself connected.
		if (existing != null && existing.isConnected()) {
			return existing;
		}
		// Stale disconnected entries are dropped so they are not returned later.
		if (existing != null) {
			vectorServices.remove(key);
		}
		String ws = auth.workspaceId();
		// Without a workspace id there is no cross-instance sharing, and each instance builds its
		// own services.
		if (ws != null && !ws.isEmpty()) {
			String sk = sharedVectorKey(ws, product, tag, env);
			VectorService shared = SHARED_VECTOR_REGISTRY.get(sk);
			if (shared != null && shared.isConnected()) {
				vectorServices.put(key, shared);
				return shared;
			}
		}
		// createAndConnectVectorService has already stored the service in vectorServices. The
		// shared registry entry is then set to this same object.
		VectorService created = createAndConnectVectorService(product, env, tag, key);
		if (ws != null && !ws.isEmpty()) {
			SHARED_VECTOR_REGISTRY.put(sharedVectorKey(ws, product, tag, env), created);
		}
		return created;
	}

	/**
	 * Disconnects only the services held by this instance. Shared entries for the workspace are
	 * removed from the registry without a disconnect call.
	 */
	public void disconnectAll() {
		for (VectorService vs : vectorServices.values()) {
			if (vs != null) {
				try {
					vs.disconnect();
				} catch (Exception e) {
					LOG.debug("Vector service disconnect during disconnectAll failed: {}", e.toString(), e);
				}
			}
		}
		String ws = auth.workspaceId();
		if (ws != null && !ws.isEmpty()) {
			// With no workspace id the whole static registry is cleared, which affects every
			// instance.
			SHARED_VECTOR_REGISTRY.entrySet().removeIf(e -> e.getKey().startsWith(ws + ":"));
		} else {
			SHARED_VECTOR_REGISTRY.clear();
		}
		vectorServices.clear();
		activeConnections.clear();
	}

	// ── Private helpers ──────────────────────────────────────────────────────

	private VectorService createAndConnectVectorService(String product, String env, String tag, String key) {
		// The vector configuration is taken from bootstrap for this environment. A null result
		// means the vector or the environment was not found there.
		Map<String, Object> vectorConfig = fetchConfigWithBootstrap(product, tag, env);
		if (vectorConfig == null) {
				throw new VectorError(
					"Vector configuration '" + tag + "' not found in product '" + product + "'",
					VectorTypes.VectorErrorType.CONFIGURATION_ERROR);
		}
		Map<String, Object> envConfig = findEnvConfig(vectorConfig, env);
		// Secret references are resolved only when a global SecretsService is registered.
		// Otherwise the environment config is used as stored.
		if (envConfig != null && SecretsService.getSecretsService() != null) {
			envConfig = SecretsService.getSecretsService().resolve(envConfig, new SecretsTypes.ResolveSecretsOptions(null, env)).value();
		}
		if (envConfig == null) {
			throw new VectorError(
					"Environment '" + env + "' not configured for vector '" + tag + "'",
					VectorTypes.VectorErrorType.CONFIGURATION_ERROR);
		}
		VectorServiceOptions opts = toVectorServiceOptions(vectorConfig, envConfig, tag);
		VectorService vs = new VectorService(opts);
		Map<String, Object> result = vs.connect();
		// Only an explicit false in "connected" fails. A result without that key is treated as
		// connected.
		if (Boolean.FALSE.equals(result.get("connected"))) {
			throw new VectorError(
					"Failed to connect to vector '" + tag + "': " + result.get("error"),
					VectorTypes.VectorErrorType.CONNECTION_ERROR);
		}
		// The service is cached before return, so the caller and later lookups share the same
		// instance.
		vectorServices.put(key, vs);
		return vs;
	}

	/**
	 * The order is workspace, product, tag, env, which clearCachedVectorServicesForConfig and
	 * disconnectAll rely on when matching prefixes.
	 */
	private static String sharedVectorKey(String workspaceId, String product, String tag, String env) {
		return workspaceId + ":" + product + ":" + tag + ":" + env;
	}

	/**
	 * Returns a copy of the first "envs" entry whose "slug" equals env, with keys stringified. It
	 * returns null when "envs" is not a list or no entry matches.
	 */
	private static Map<String, Object> findEnvConfig(Map<String, Object> vectorConfig, String env) {
		Object envs = vectorConfig.get("envs");
		if (!(envs instanceof List<?> list)) {
			return null;
		}
		for (Object o : list) {
			if (o instanceof Map<?, ?> m) {
				// Comparing against String.valueOf means an entry without a slug compares as
				// "null".
				if (env.equals(String.valueOf(m.get("slug")))) {
					Map<String, Object> out = new HashMap<>();
					for (Map.Entry<?, ?> e : m.entrySet()) {
						out.put(String.valueOf(e.getKey()), e.getValue());
					}
					return out;
				}
			}
		}
		return null;
	}

	/**
	 * Defaults are dimensions 0 when non-numeric, endpoint "", a null apiKey, namespace and region
	 * when absent, and a null timeout unless numeric. Extra options are always an empty map.
	 */
	private static VectorServiceOptions toVectorServiceOptions(Map<String, Object> vectorConfig, Map<String, Object> envConfig, String tag) {
		VectorTypes.VectorDBType type = parseVectorDbType(vectorConfig.get("type"));
		int dim = 0;
		if (vectorConfig.get("dimensions") instanceof Number n) {
			dim = n.intValue();
		}
		String endpoint = envConfig.get("endpoint") == null ? "" : String.valueOf(envConfig.get("endpoint"));
		String apiKey = envConfig.get("apiKey") == null ? null : String.valueOf(envConfig.get("apiKey"));
		// An absent or empty index falls back to the vector tag as the index name.
		String indexVal = envConfig.get("index") != null && !String.valueOf(envConfig.get("index")).isEmpty()
				? String.valueOf(envConfig.get("index"))
				: tag;
		String namespace = envConfig.get("namespace") == null ? null : String.valueOf(envConfig.get("namespace"));
		String region = envConfig.get("region") == null ? null : String.valueOf(envConfig.get("region"));
		Integer timeout = null;
		if (envConfig.get("timeout") instanceof Number t) {
			timeout = t.intValue();
		}
		VectorTypes.DistanceMetric metric = parseDistanceMetric(vectorConfig.get("metric"));
		return new VectorServiceOptions(
				type,
				endpoint,
				apiKey,
				indexVal,
				namespace,
				dim,
				metric,
				region,
				timeout,
				Map.of());
	}

	/**
	 * A missing type defaults to MEMORY. An enum value passes through, and anything else goes to
	 * fromWire as text.
	 */
	private static VectorTypes.VectorDBType parseVectorDbType(Object raw) {
		if (raw == null) {
			return VectorTypes.VectorDBType.MEMORY;
		}
		if (raw instanceof VectorTypes.VectorDBType t) {
			return t;
		}
		return VectorTypes.VectorDBType.fromWire(String.valueOf(raw));
	}

	/**
	 * A missing metric defaults to COSINE, and otherwise follows the same rules as the database
	 * type.
	 */
	private static VectorTypes.DistanceMetric parseDistanceMetric(Object raw) {
		if (raw == null) {
			return VectorTypes.DistanceMetric.COSINE;
		}
		if (raw instanceof VectorTypes.DistanceMetric m) {
			return m;
		}
		return VectorTypes.DistanceMetric.fromWire(String.valueOf(raw));
	}

	/**
	 * Uses "" for a missing product or env. For example, {product: "shop", env: "prod", tag:
	 * "docs"} gives "shop:prod:docs".
	 */
	private String connectionKey(Map<String, Object> options) {
		return options.getOrDefault("product", "") + ":" + options.getOrDefault("env", "") + ":"
				+ tagFromOptions(options);
	}

	// Prefers "tag", falling back to "vector"
	private String tagFromOptions(Map<String, Object> options) {
		// An empty "tag" counts as absent. When neither key is set the result is "", which
		// getVectorService rejects.
		Object t = options.get("tag");
		if (t != null && !String.valueOf(t).isEmpty()) {
			return String.valueOf(t);
		}
		return String.valueOf(options.getOrDefault("vector", ""));
	}

	/** The cache component's expiry in ms; 300000 when it has no numeric expiry. */
	private long cacheExpiry(String productTag, String cacheTag) {
		// The product tag is resolved to an id before the cache component is looked up.
		Map<String, Object> cache = productsService.fetchProductComponentByTag(productsService.resolveProductIdByTag(productTag), "cache", cacheTag);
		return cache != null && cache.get("expiry") instanceof Number n ? n.longValue() : 300_000L;
	}

	/**
	 * Trims the value and maps a blank tag to null, which turns caching off for the call.
	 */
	private static String cacheTag(Object raw) {
		if (raw == null) {
			return null;
		}
		String s = String.valueOf(raw).trim();
		return s.isEmpty() ? null : s;
	}

	/**
	 * Only these four values form the cache input. Other query options do not change which cached
	 * entry is hit.
	 */
	private static Map<String, Object> queryCacheInput(Map<String, Object> queryOptions) {
		Map<String, Object> in = new LinkedHashMap<>();
		in.put("vector", queryOptions.get("vector"));
		in.put("topK", queryOptions.get("topK"));
		in.put("filter", queryOptions.get("filter"));
		in.put("namespace", queryOptions.get("namespace"));
		return in;
	}

	/**
	 * Only the ids and the namespace form the cache input, so the same ids with different other
	 * options share an entry.
	 */
	private static Map<String, Object> fetchCacheInput(Map<String, Object> fetchOptions) {
		Map<String, Object> in = new LinkedHashMap<>();
		in.put("ids", fetchOptions.get("ids"));
		in.put("namespace", fetchOptions.get("namespace"));
		return in;
	}

	private void emitVectorLog(
			String productTag,
			String envSlug,
			String vectorTag,
			String childTag,
			String processId,
			String message,
			String status,
			boolean successfulExecution,
			boolean failedExecution,
			Long startMs,
			Long endMs,
			Map<String, Object> data,
			String cacheTag,
			String cacheKey,
			Boolean cacheStatus
	) {
		// The field is read once, so a concurrent setLogApiService cannot change the service
		// partway through one emit.
		LogApiService logs = logApiService;
		if (logs == null) {
			return;
		}
		try {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("product_tag", productTag);
			row.put("workspace_id", auth.workspaceId());
			row.put("env", envSlug);
			row.put("app_env", envSlug);
			row.put("process_id", processId);
			row.put("type", LogRows.normalizeType("VECTOR"));
			row.put("parent_tag", vectorTag);
			row.put("child_tag", childTag);
			row.put("message", message);
			row.put("status", LogRows.normalizeStatus(status));
			row.put("successful_execution", successfulExecution);
			row.put("failed_execution", failedExecution);
			if (startMs != null) {
				row.put("start", startMs);
			}
			if (endMs != null) {
				row.put("end", endMs);
			}
			// Latency is written only when both stamps exist, so initiated rows carry no latency.
			if (startMs != null && endMs != null) {
				row.put("latency", endMs - startMs);
			}
			if (cacheTag != null) {
				row.put("cache_tag", cacheTag);
			}
			if (cacheKey != null) {
				row.put("cache_key", cacheKey);
			}
			if (cacheStatus != null) {
				row.put("cache_status", cacheStatus);
			}
			// A null data map is logged as an empty one.
			row.put("data", LogRows.stringifyData(data == null ? new LinkedHashMap<>() : data));
			logs.logData(List.of(row), auth);
		} catch (RuntimeException e) {
			LOG.debug("Vector structured log emit failed: {}", e.toString(), e);
		}
	}

	/**
	 * Lets runVectorWithConnectRetry run the same operation against the first service and, after a
	 * reconnect, against the replacement.
	 */
	@FunctionalInterface
	private interface VectorOperation<T> {
		T run(VectorService service);
	}
}
