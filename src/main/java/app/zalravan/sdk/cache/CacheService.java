/*
 * Wraps a remote cache processor with an optional local Redis layer, with entries tagged by
 * product and cache tag. Reads try Redis first and fall back to the remote store, copying remote
 * hits into Redis. Writes land in Redis synchronously and reach the remote store on a background
 * task, and deletes clear Redis before calling the remote service. Product-scoped calls first
 * resolve the product tag through the products service, storing the product id that every log
 * event carries. Each cache operation builds a timing event for a swappable log sink that runs off
 * the caller's thread, and wraps unexpected runtime failures in CacheError with an
 * operation-specific code.
 */
package app.zalravan.sdk.cache;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.products.services.ProductsService;

import io.lettuce.core.KeyScanArgs;
import io.lettuce.core.RedisClient;
import io.lettuce.core.ScanIterator;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** High-level cache service. */
public class CacheService {
    /**
     * Receives only debug-level notes about failures that are swallowed rather than thrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CacheService.class);

    /**
     * Callback for each finished log event map; it is invoked from a background task, so
     * implementations must accept calls from other threads, possibly out of order.
     */
    @FunctionalInterface
    public interface CacheLogSink {
        void accept(Map<String, Object> event);
    }

    private final EnvType env;
    /**
     * Not final because updateAuth replaces it; lambdas read the field when they run, so a later
     * update also affects background work still pending.
     */
    private RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApi;
    /**
     * Document id of the most recently initialised product; it starts empty and is stamped into
     * every log event, so events emitted before any product lookup report an empty id.
     */
    private String productId = "";

    /**
     * Set by connectRedis and cleared by disconnectRedisQuietly together with the connection;
     * every Redis path checks both the flag and the connection before use.
     */
    private RedisClient redisClient;
    private StatefulRedisConnection<String, String> redisConnection;
    private boolean redisConnected;
    /**
     * Kept non-null: the constructor and setLogSink install a no-op when nothing is given, so
     * emitLog never checks for null.
     */
    private CacheLogSink cacheLogSink;
    /**
     * Optional; while null, every resolve overload returns its argument untouched.
     */
    private RuntimeDefaults runtimeDefaults;

    /**
     * Uses the production environment.
     */
    public CacheService(RequestContext auth) {
        this(EnvType.PRODUCTION, auth);
    }

    /**
     * Builds its own products and processor services for the same environment; the four-argument
     * constructor allows injecting them instead.
     */
    public CacheService(EnvType env, RequestContext auth) {
        this(env, auth, new ProductsService(env, auth), new ProcessorApiService(env));
    }

    /**
     * All dependencies except env are required, so a null auth or service fails here with
     * NullPointerException rather than on first use.
     */
    public CacheService(EnvType env, RequestContext auth, ProductsService productsService, ProcessorApiService processorApi) {
        this.env = env;
        this.auth = Objects.requireNonNull(auth);
        this.productsService = Objects.requireNonNull(productsService);
        this.processorApi = Objects.requireNonNull(processorApi);
        this.cacheLogSink = event -> {};
    }

    public EnvType env() {
        return env;
    }

    public RequestContext auth() {
        return auth;
    }

    /**
     * Also pushes the new context into the products service, so product lookups and cache calls
     * use the same credentials; the processor service receives the context on each call instead.
     */
    public void updateAuth(RequestContext next) {
        this.auth = Objects.requireNonNull(next);
        productsService.updateAuth(next);
    }

    /**
     * Merges partial credentials: a null argument keeps the current value, and the workspace
     * private key is always carried over. For example, updateConfig(null, "u2", null, null, null)
     * changes only the user id.
     */
    public void updateConfig(
            String workspaceId, String userId, String publicKey, String token, String accessKey) {
        RequestContext current = auth;
        RequestContext next =
                new RequestContext(
                        workspaceId != null ? workspaceId : current.workspaceId(),
                        userId != null ? userId : current.userId(),
                        publicKey != null ? publicKey : current.publicKey(),
                        token != null ? token : current.token(),
                        accessKey != null ? accessKey : current.accessKey(),
                        current.workspacePrivateKey());
        updateAuth(next);
    }

    /**
     * Reads snake_case keys such as workspace_id. Because of asString, a blank or missing entry
     * keeps the current value, so {"token": " "} leaves the token as it was. A null or empty map
     * changes nothing.
     */
    public void updateConfig(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            return;
        }
        updateConfig(
                asString(config.get("workspace_id")),
                asString(config.get("user_id")),
                asString(config.get("public_key")),
                asString(config.get("token")),
                asString(config.get("access_key")));
    }

    /**
     * Passing null switches the defaults off again.
     */
    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    /**
     * Without defaults this returns a mutable copy of config, or an empty map when config is null;
     * otherwise it returns whatever the merge produces.
     */
    private Map<String, Object> resolveMap(Map<String, Object> config) {
        if (runtimeDefaults == null) return new LinkedHashMap<>(config != null ? config : Map.of());
        return runtimeDefaults.merge(config, null);
    }

    /**
     * Map.of rejects null values, so a missing product or env goes to the merge as an empty
     * string. The merged values are turned back into strings, and every other field is copied
     * unchanged. The overloads below repeat the same pattern.
     */
    private CacheTypes.FetchValuesOptions resolve(final CacheTypes.FetchValuesOptions o) {
        if (runtimeDefaults == null) return o;
        var merged = runtimeDefaults.merge(Map.of("product", o.product() != null ? o.product() : "", "env", o.env() != null ? o.env() : ""), null);
        return new CacheTypes.FetchValuesOptions(String.valueOf(merged.get("product")), o.cache(), String.valueOf(merged.get("env")), o.page(), o.limit(), o.expiryFilter());
    }

    private CacheTypes.DashboardOptions resolve(final CacheTypes.DashboardOptions o) {
        if (runtimeDefaults == null) return o;
        var merged = runtimeDefaults.merge(Map.of("product", o.product() != null ? o.product() : "", "env", o.env() != null ? o.env() : ""), null);
        return new CacheTypes.DashboardOptions(String.valueOf(merged.get("product")), o.cache(), String.valueOf(merged.get("env")));
    }

    private CacheTypes.SetValueOptions resolve(final CacheTypes.SetValueOptions o) {
        if (runtimeDefaults == null) return o;
        var merged = runtimeDefaults.merge(Map.of("product", o.product() != null ? o.product() : "", "env", o.env() != null ? o.env() : ""), null);
        return new CacheTypes.SetValueOptions(String.valueOf(merged.get("product")), o.cache(), o.key(), o.value(), o.componentTag(), o.componentType(), o.expiry(), String.valueOf(merged.get("env")));
    }

    private CacheTypes.ClearAllOptions resolve(final CacheTypes.ClearAllOptions o) {
        if (runtimeDefaults == null) return o;
        var merged = runtimeDefaults.merge(Map.of("product", o.product() != null ? o.product() : "", "env", o.env() != null ? o.env() : ""), null);
        return new CacheTypes.ClearAllOptions(String.valueOf(merged.get("product")), o.cache(), String.valueOf(merged.get("env")));
    }

    /**
     * Null restores the no-op sink, keeping the field non-null.
     */
    public void setLogSink(CacheLogSink sink) {
        this.cacheLogSink = sink != null ? sink : event -> {};
    }

    /**
     * Sends each event as a one-element batch to the log API, using the auth that is current when
     * the event is sent. A failing call is logged at debug level and dropped, so logging cannot
     * break cache operations.
     */
    public void enableApiLogging() {
        LogApiService logs = new LogApiService(env);
        setLogSink(
                event -> {
                    try {
                        logs.logData(List.of(event), auth);
                    } catch (RuntimeException e) {
                        LOG.debug("Cache log emission failed: {}", e.toString(), e);
                    }
                });
    }

    /**
     * Any earlier client is torn down first, so reconnecting does not leak connections. The client
     * is stored before connect() so that, if connecting throws, the cleanup in the catch can still
     * shut it down. redisConnected becomes true only after both steps succeed.
     */
    public void connectRedis(String url) {
        try {
            disconnectRedisQuietly();
            RedisClient client = RedisClient.create(url);
            this.redisClient = client;
            StatefulRedisConnection<String, String> conn = client.connect();
            this.redisConnection = conn;
            this.redisConnected = true;
        } catch (Exception e) {
            disconnectRedisQuietly();
            throw new CacheError(
                    "Failed to connect to Redis: " + e.getMessage(),
                    "REDIS_CONNECTION_FAILED",
                    e);
        }
    }

    public void disconnectRedis() {
        disconnectRedisQuietly();
    }

    /**
     * Reports the flag only; it does not check whether the server is still reachable.
     */
    public boolean isRedisConnected() {
        return redisConnected;
    }

    /**
     * Resolves the product, which refreshes productId, then posts a paged query. A page or limit
     * that is absent or below 1 falls back to 1 and 20: page 0 with limit null is sent as page 1,
     * limit 20. Those values also fill the result when the response omits them.
     */
    public CacheTypes.FetchValuesResult fetchValues(CacheTypes.FetchValuesOptions options) {
        options = resolve(options);
        long start = System.currentTimeMillis();
        try {
            initializeProductByTag(options.product());
            int page = options.page() != null && options.page() > 0 ? options.page() : 1;
            int limit = options.limit() != null && options.limit() > 0 ? options.limit() : 20;
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("product_tag", options.product());
            payload.put("cache_tag", options.cache());
            // env and expiryFilter are left out of the payload when null rather than sent as null.
            if (options.env() != null) {
                payload.put("env", options.env());
            }
            payload.put("page", page);
            payload.put("limit", limit);
            if (options.expiryFilter() != null) {
                payload.put("expiryFilter", options.expiryFilter());
            }
            Map<String, Object> result = processorApi.fetchCacheValues(payload, auth);
            CacheTypes.FetchValuesResult out = CacheTypes.toFetchResult(result, page, limit);
            emitLog(
                    "fetchValues",
                    true,
                    Map.of("product", options.product(), "cache", options.cache(), "total", out.total()),
                    start);
            return out;
        } catch (CacheError e) {
            throw e;
        } catch (RuntimeException e) {
            emitLog(
                    "fetchValues",
                    false,
                    Map.of(
                            "product", options.product(),
                            "cache", options.cache(),
                            "error", String.valueOf(e.getMessage())),
                    start);
            throw new CacheError(
                    "Failed to fetch cache values: " + e.getMessage(), "FETCH_VALUES_FAILED", e);
        }
    }

    /**
     * Same flow as fetchValues without paging: resolve the product, post product, cache and
     * optional env, and map the response to counts that default to zero when missing.
     */
    public CacheTypes.DashboardMetrics fetchDashboard(CacheTypes.DashboardOptions options) {
        options = resolve(options);
        long start = System.currentTimeMillis();
        try {
            initializeProductByTag(options.product());
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("product_tag", options.product());
            payload.put("cache_tag", options.cache());
            if (options.env() != null) {
                payload.put("env", options.env());
            }
            Map<String, Object> result = processorApi.fetchCacheValuesDashboard(payload, auth);
            CacheTypes.DashboardMetrics out = CacheTypes.toDashboard(result);
            emitLog(
                    "fetchDashboard",
                    true,
                    Map.of(
                            "product", options.product(),
                            "cache", options.cache(),
                            "totalValues", out.totalValues()),
                    start);
            return out;
        } catch (CacheError e) {
            throw e;
        } catch (RuntimeException e) {
            emitLog(
                    "fetchDashboard",
                    false,
                    Map.of(
                            "product", options.product(),
                            "cache", options.cache(),
                            "error", String.valueOf(e.getMessage())),
                    start);
            throw new CacheError(
                    "Failed to fetch cache dashboard: " + e.getMessage(),
                    "FETCH_DASHBOARD_FAILED",
                    e);
        }
    }

    /**
     * Read-through lookup. A Redis hash counts as a hit only if it has a value field, and it is
     * served when its expiry is absent, empty, unparseable or not yet reached. An expired hash is
     * deleted and the remote store is asked instead, and a remote hit is copied back into Redis.
     * Returns null on a miss.
     */
    public CacheTypes.CacheValue get(CacheTypes.GetValueOptions options) {
        String key = options.key();
        long start = System.currentTimeMillis();
        try {
            if (redisConnected && redisConnection != null) {
                RedisCommands<String, String> sync = redisConnection.sync();
                Map<String, String> redisData = sync.hgetall(key);
                if (redisData != null && redisData.containsKey("value")) {
                    String expiryStr = redisData.get("expiry");
                    if (expiryStr == null || expiryStr.isEmpty()) {
                        emitLog("get", true, Map.of("key", key, "source", "redis"), start);
                        return redisHitToValue(key, redisData);
                    }
                    Instant expiry = CacheTypes.parseExpiry(expiryStr);
                    if (expiry == null || !Instant.now().isAfter(expiry)) {
                        emitLog("get", true, Map.of("key", key, "source", "redis"), start);
                        return redisHitToValue(key, redisData);
                    }
                    // Removes the stale hash so it is not read again, then falls through to the
                    // remote lookup.
                    sync.del(key);
                }
            }

            Map<String, Object> result = null;
            // Remote failures and non-map responses are treated as a miss, so get returns null for
            // them instead of throwing.
            try {
                Object raw = processorApi.fetchRemoteCacheByKey(key, auth);
                result = raw instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
            } catch (RuntimeException e) {
                result = null;
            }
            if (result == null || result.isEmpty()) {
                emitLog("get", true, Map.of("key", key, "source", "miss"), start);
                return null;
            }

            // valueFromMap fills absent fields with empty strings, so none of the hash fields
            // written below is null.
            CacheTypes.CacheValue cv = CacheTypes.valueFromMap(result, key);
            if (redisConnected && redisConnection != null) {
                Map<String, String> hash = new LinkedHashMap<>();
                hash.put("value", cv.value());
                hash.put("cache_tag", cv.cacheTag());
                hash.put("product_tag", cv.productTag());
                hash.put("component_tag", cv.componentTag());
                hash.put("component_type", cv.componentType());
                if (cv.expiry() != null) {
                    hash.put("expiry", cv.expiry().toString());
                }
                RedisCommands<String, String> sync = redisConnection.sync();
                sync.hset(key, hash);
                if (cv.expiry() != null) {
                    // Rounds the remaining time up to whole seconds, so Redis drops the key no
                    // earlier than the stored expiry: 1500 ms gives 2 s and 1 ms gives 1 s. When
                    // the expiry has already passed, no TTL is set, and the stored expiry field
                    // makes the next get delete the hash.
                    long ttlMs = cv.expiry().toEpochMilli() - System.currentTimeMillis();
                    if (ttlMs > 0) {
                        sync.expire(key, (ttlMs + 999) / 1000);
                    }
                }
            }
            emitLog("get", true, Map.of("key", key, "source", "remote"), start);
            return cv;
        } catch (CacheError e) {
            throw e;
        } catch (RuntimeException e) {
            emitLog("get", false, Map.of("key", key, "error", String.valueOf(e.getMessage())), start);
            throw new CacheError(
                    "Failed to get cache value: " + e.getMessage(), "GET_VALUE_FAILED", e);
        }
    }

    /**
     * Write-through. The entry is stored in Redis synchronously when connected and sent to the
     * remote store on a background task, so true means the write was accepted locally and queued,
     * not that the remote store holds it. The product lookup runs only while productId is still
     * empty.
     */
    public boolean set(CacheTypes.SetValueOptions options) {
        options = resolve(options);
        long start = System.currentTimeMillis();
        try {
            String product = options.product();
            if ((productId == null || productId.isEmpty()) && product != null && !product.isEmpty()) {
                initializeProductByTag(product);
            }

            if (redisConnected && redisConnection != null) {
                Map<String, String> hash = new LinkedHashMap<>();
                hash.put("value", options.value());
                hash.put("cache_tag", options.cache());
                hash.put("product_tag", product);
                // A missing component tag falls back to the cache tag and a missing component type
                // to "cache"; the remote payload below uses the same defaults, so both copies
                // agree.
                hash.put(
                        "component_tag",
                        options.componentTag() != null ? options.componentTag() : options.cache());
                hash.put(
                        "component_type",
                        options.componentType() != null ? options.componentType() : "cache");
                if (options.expiry() != null) {
                    hash.put("expiry", options.expiry().toString());
                }
                RedisCommands<String, String> sync = redisConnection.sync();
                sync.hset(options.key(), hash);
                if (options.expiry() != null) {
                    long ttlMs = options.expiry().toEpochMilli() - System.currentTimeMillis();
                    if (ttlMs > 0) {
                        // Same round-up as in get: an expiry 1500 ms away gives a 2 second TTL.
                        sync.expire(options.key(), (ttlMs + 999) / 1000);
                    }
                }
            }

            Map<String, Object> payload = new HashMap<>();
            payload.put("key", options.key());
            payload.put("value", options.value());
            payload.put("cache_tag", options.cache());
            payload.put("product_tag", product);
            payload.put(
                    "component_tag",
                    options.componentTag() != null ? options.componentTag() : options.cache());
            payload.put(
                    "component_type",
                    options.componentType() != null ? options.componentType() : "cache");
            if (options.expiry() != null) {
                payload.put("expiry", options.expiry().toString());
            }
            // Runs on the common fork-join pool; a remote failure is only logged at debug level
            // and never reaches the caller.
            CompletableFuture.runAsync(
                    () -> {
                        try {
                            processorApi.addToRemoteCache(payload, auth);
                        } catch (RuntimeException e) {
                            LOG.debug("Remote cache write failed: {}", e.toString(), e);
                        }
                    });
            emitLog(
                    "set",
                    true,
                    Map.of("key", options.key(), "cache", options.cache(), "product", product != null ? product : ""),
                    start);
            return true;
        } catch (CacheError e) {
            throw e;
        } catch (RuntimeException e) {
            emitLog(
                    "set",
                    false,
                    Map.of(
                            "key", options.key(),
                            "cache", options.cache(),
                            "error", String.valueOf(e.getMessage())),
                    start);
            throw new CacheError(
                    "Failed to set cache value: " + e.getMessage(), "SET_VALUE_FAILED", e);
        }
    }

    /**
     * Deletes the Redis copy first and then asks the remote service; the returned flag is the
     * remote service's answer, not whether a Redis key existed.
     */
    public boolean clear(CacheTypes.ClearKeyOptions options) {
        long start = System.currentTimeMillis();
        try {
            if (redisConnected && redisConnection != null) {
                redisConnection.sync().del(options.key());
            }
            boolean out = processorApi.deleteCacheValue(options.key(), auth);
            emitLog("clear", true, Map.of("key", options.key(), "deleted", out), start);
            return out;
        } catch (RuntimeException e) {
            emitLog("clear", false, Map.of("key", options.key(), "error", String.valueOf(e.getMessage())), start);
            throw new CacheError(
                    "Failed to clear cache value: " + e.getMessage(), "CLEAR_VALUE_FAILED", e);
        }
    }

    /**
     * Alias of clear.
     */
    public boolean delete(CacheTypes.ClearKeyOptions options) {
        return clear(options);
    }

    public CacheTypes.ClearAllResult clearAll(CacheTypes.ClearAllOptions options) {
        options = resolve(options);
        long start = System.currentTimeMillis();
        try {
            initializeProductByTag(options.product());
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("product_tag", options.product());
            payload.put("cache_tag", options.cache());
            if (options.env() != null) {
                payload.put("env", options.env());
            }
            // As in clear, the Redis copies (the hashes of this product and cache) go first.
            if (redisConnected && redisConnection != null) {
                RedisCommands<String, String> sync = redisConnection.sync();
                // SCAN walks the whole keyspace in batches, limited to hash keys, and each key
                // costs two HGET calls, so the time grows with the total number of hashes rather
                // than with the matches. A key is deleted only when its product_tag equals the
                // product and its cache_tag equals the cache, the latter compared null-safely.
                ScanIterator<String> keys = ScanIterator.scan(sync, KeyScanArgs.Builder.type("hash"));
                while (keys.hasNext()) {
                    String k = keys.next();
                    if (options.product().equals(sync.hget(k, "product_tag"))
                            && Objects.equals(options.cache(), sync.hget(k, "cache_tag"))) {
                        sync.del(k);
                    }
                }
            }
            Map<String, Object> res = processorApi.deleteCacheValues(payload, auth);
            // A missing or non-numeric deleted count is reported as 0.
            int deleted = CacheTypes.intVal(res.get("deleted"), 0);
            emitLog(
                    "clearAll",
                    true,
                    Map.of("product", options.product(), "cache", options.cache(), "deleted", deleted),
                    start);
            return new CacheTypes.ClearAllResult(deleted);
        } catch (CacheError e) {
            throw e;
        } catch (RuntimeException e) {
            emitLog(
                    "clearAll",
                    false,
                    Map.of(
                            "product", options.product(),
                            "cache", options.cache(),
                            "error", String.valueOf(e.getMessage())),
                    start);
            throw new CacheError(
                    "Failed to clear cache values: " + e.getMessage(), "CLEAR_VALUES_FAILED", e);
        }
    }

    /**
     * Alias of clearAll.
     */
    public CacheTypes.ClearAllResult deleteAll(CacheTypes.ClearAllOptions options) {
        return clearAll(options);
    }

    /**
     * Fetches the product by tag and keeps its document id for log events. A null or empty
     * response fails with PRODUCT_INIT_FAILED, which the public callers rethrow unchanged.
     */
    private void initializeProductByTag(String productTag) {
        Map<String, Object> product = productsService.initProduct(productTag);
        if (product == null || product.isEmpty()) {
            throw new CacheError(
                    "Product with tag \"" + productTag + "\" not found or failed to fetch",
                    "PRODUCT_INIT_FAILED",
                    null);
        }
        this.productId = ProductsService.productDocumentId(product);
    }

    /**
     * Rebuilds the map shape that valueFromMap reads, so Redis hits and remote hits are parsed the
     * same way; absent tags become empty strings, and the stored expiry text is parsed again.
     */
    private static CacheTypes.CacheValue redisHitToValue(String key, Map<String, String> redisData) {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("value", redisData.get("value"));
        m.put("cache_tag", redisData.getOrDefault("cache_tag", ""));
        m.put("product_tag", redisData.getOrDefault("product_tag", ""));
        m.put("component_tag", redisData.getOrDefault("component_tag", ""));
        m.put("component_type", redisData.getOrDefault("component_type", ""));
        if (redisData.get("expiry") != null) {
            m.put("expiry", redisData.get("expiry"));
        }
        return CacheTypes.valueFromMap(m, key);
    }

    /**
     * Each resource is released in its own try, so a failed close still lets the client shut down.
     * The fields are nulled so repeated calls do nothing, and the flag is cleared in every case.
     */
    private void disconnectRedisQuietly() {
        if (redisConnection != null) {
            try {
                redisConnection.close();
            } catch (Exception e) {
                LOG.debug("Redis cache connection close failed: {}", e.toString(), e);
            }
            redisConnection = null;
        }
        if (redisClient != null) {
            try {
                redisClient.shutdown();
            } catch (Exception e) {
                LOG.debug("Redis cache client shutdown failed: {}", e.toString(), e);
            }
            redisClient = null;
        }
        redisConnected = false;
    }

    /**
     * The event is built on the caller's thread, so start, end and latency measure the operation
     * itself. Only the sink call moves to a background task, so a slow sink does not delay the
     * caller, and its failures are logged at debug level. Latency reads the clock again and is
     * clamped at zero in case the clock steps back.
     */
    private void emitLog(String operation, boolean success, Map<String, Object> data, long startMs) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "cache");
        event.put("operation", operation);
        event.put("successful_execution", success);
        event.put("workspace_id", auth.workspaceId());
        event.put("user_id", auth.userId());
        event.put("product_id", productId);
        event.put("env", env.name().toLowerCase());
        event.put("start", startMs);
        event.put("end", System.currentTimeMillis());
        event.put("latency", Math.max(0, System.currentTimeMillis() - startMs));
        event.put("data", data);
        CompletableFuture.runAsync(
                () -> {
                    try {
                        cacheLogSink.accept(event);
                    } catch (RuntimeException e) {
                        LOG.debug("Cache log sink failed: {}", e.toString(), e);
                    }
                });
    }

    /**
     * Converts any value through String.valueOf and maps blank text to null, so 42 gives "42" and
     * " " gives null.
     */
    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        return s.isBlank() ? null : s;
    }
}
