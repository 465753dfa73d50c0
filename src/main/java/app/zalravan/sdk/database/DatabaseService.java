/*
 * Runs database work for products. Each instance keeps maps keyed by product:database:env that
 * hold adapters, schema managers, connection contexts and tunnel handles, and a static registry
 * lets all instances in one process reuse a connected adapter per workspace. A connect merges the
 * platform's bootstrap env, may resolve cloud-linked credentials and open a local tunnel, then
 * connects under per-key monitors so that concurrent callers share one attempt. Data, schema,
 * index, transaction and migration calls resolve their options, connect on demand, and delegate to
 * the adapter or SchemaManager. Action, trigger and migration records go to ProductsService when a
 * product scope is given, else to local managers.
 */
package app.zalravan.sdk.database;

import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.cloud.CloudRuntimeUtil;
import app.zalravan.sdk.cloud.VpcConnectorTunnelClient;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.core.observability.ConnectLogDebouncer;
import app.zalravan.sdk.core.observability.LogRows;
import app.zalravan.sdk.database.actions.ActionManager;
import app.zalravan.sdk.database.adapters.AdapterFactory;
import app.zalravan.sdk.database.adapters.BaseAdapter;
import app.zalravan.sdk.database.migrations.MigrationEngine;
import app.zalravan.sdk.database.operators.AggregationBuilder;
import app.zalravan.sdk.database.operators.QueryBuilder;
import app.zalravan.sdk.database.presave.PreSaveProcessor;
import app.zalravan.sdk.database.schema.SchemaManager;
import app.zalravan.sdk.database.transactions.TransactionManager;
import app.zalravan.sdk.database.triggers.TriggerProcessor;
import app.zalravan.sdk.database.types.AggregationTypes;
import app.zalravan.sdk.database.types.ConnectionTypes;
import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.types.MigrationTypes;
import app.zalravan.sdk.database.types.QueryTypes;
import app.zalravan.sdk.database.types.TransactionTypes;
import app.zalravan.sdk.database.types.TriggerTypes;
import app.zalravan.sdk.database.types.WriteTypes;
import app.zalravan.sdk.database.utils.DatabaseError;
import app.zalravan.sdk.products.services.ProductsService;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database service — database execution, table management, and triggers.
 */
public class DatabaseService {

    /**
     * Used only to record, at debug level, a failure while building a connect log row.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseService.class);

    /**
     * Pairs an adapter with its connection context, so that a later connect for the same shared
     * key can install both into its own maps without connecting again.
     */
    private record SharedConnectionEntry(BaseAdapter adapter, Map<String, Object> context) {}

    /** Process-wide pool keyed by workspace:product:db:env. */
    private static final Map<String, SharedConnectionEntry> sharedConnectionRegistry = new ConcurrentHashMap<>();
    /**
     * Futures for shared-key connects that are under way. A waiter adopts the completed entry or
     * rethrows its failure, and the connecting call removes the future in its finally block.
     */
    private static final Map<String, CompletableFuture<SharedConnectionEntry>> sharedConnectInFlight = new ConcurrentHashMap<>();
    /**
     * One lock object per shared key, created on demand while holding this map's own lock because
     * a plain HashMap is not thread-safe. This class never removes entries. disconnect and
     * closeAll also lock this map around their registry removals.
     */
    private static final Map<String, Object> sharedConnectMonitors = new HashMap<>();

    /**
     * Supplies the default env name for trigger contexts, and the env passed to tunnels and to the
     * dashboard log service.
     */
    private final EnvType env;
    /**
     * Supplies workspace, user and token when updateConfig has not set them, and is passed to the
     * products, tunnel and log calls.
     */
    private final RequestContext auth;

    private final ProductsService productsService;

    /**
     * Raw values stored by updateConfig. They take precedence over auth in the getters below.
     */
    private Map<String, Object> serviceConfig = new HashMap<>();
    /**
     * Connection context per context key: a mutable map with product, database, env, type,
     * connectedAt and the connected flag that connect and disconnect read and write.
     */
    private final Map<String, Map<String, Object>> connections = new ConcurrentHashMap<>();
    /**
     * Entries are added by registerDatabase, testConnection and connect, and are replaced when a
     * connect adopts a shared adapter. Nothing in this class removes them.
     */
    private final Map<String, BaseAdapter> adapters = new ConcurrentHashMap<>();
    /**
     * Each manager is built around the adapter of the same key and is returned by the schema calls
     * after a connect check.
     */
    private final Map<String, SchemaManager> schemaManagers = new ConcurrentHashMap<>();
    /**
     * The open tunnel per context key. A new tunnelled connect replaces it, and disconnect and
     * closeAll close it.
     */
    private final Map<String, VpcConnectorTunnelClient.VpcConnectorTunnelHandle> tunnelHandles =
            new ConcurrentHashMap<>();
    /**
     * Per-instance lock objects for connectLocal, one per context key, guarded by locking this map
     * itself.
     */
    private final Map<String, Object> connectMonitors = new HashMap<>();
    /** Per-context connect in flight. */
    private final Map<String, CompletableFuture<Map<String, Object>>> connectFutures = new ConcurrentHashMap<>();
    private final AdapterFactory adapterFactory = new AdapterFactory();
    /**
     * Holds trigger registrations. Every connect sets its default product and database.
     */
    private final TriggerProcessor triggerProcessor = new TriggerProcessor();
    private final ActionManager actionManager = new ActionManager();
    private final TransactionManager transactionManager = new TransactionManager();
    /** One migration history per product:database:env key, as the schema managers. */
    private final Map<String, MigrationEngine> migrationEngines = new HashMap<>();
    /** The engine of the scope the last migration call bound. */
    private MigrationEngine migrationEngine = new MigrationEngine();
    /**
     * Applied to each row before insert and to the value map of an update.
     */
    private final PreSaveProcessor preSaveProcessor = new PreSaveProcessor();
    /**
     * Key of the last successful connect on this instance. disconnect and getCurrentContext act on
     * it, and resolveOptions passes its context to the runtime defaults. Unlike the log and cloud
     * services, it is not volatile.
     */
    private String currentContextKey;

    /**
     * Decides, per product/database/env key and per bucket, whether a connect log row is sent.
     * setClockForTest can swap its clock.
     */
    private final ConnectLogDebouncer connectLogDebouncer = new ConnectLogDebouncer();
    /**
     * Read once into a local in emitDebouncedConnectLog. When it is null, no connect log row is
     * sent.
     */
    private volatile LogApiService logApiService;
    /** When set, configs with authMode cloud_connection resolve cloud-linked credentials and may open a VPC tunnel. */
    private volatile CloudApiService cloudApiService;

    /** When set, merges runtime defaults into operation options. */
    private RuntimeDefaults runtimeDefaults;

    /**
     * Builds its own ProductsService from the same env and auth. That service handles every remote
     * registry, action, trigger, migration and bootstrap call in this class.
     */
    public DatabaseService(EnvType env, RequestContext auth) {
        this.env = env;
        this.auth = auth;
        this.productsService = new ProductsService(env, auth);
    }

    public void setLogApiService(LogApiService logApiService) {
        this.logApiService = logApiService;
    }

    public void setCloudApiService(CloudApiService cloudApiService) {
        this.cloudApiService = cloudApiService;
    }

    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    /**
     * Without runtime defaults, the result is a fresh HashMap copy, so callers can mutate it
     * without touching their input, and a null config becomes an empty map. With defaults, the
     * merge also receives the current connection context, which is null before the first connect.
     */
    private Map<String, Object> resolveOptions(Map<String, Object> config) {
        if (runtimeDefaults == null) {
            return new HashMap<>(config != null ? config : Map.of());
        }
        return runtimeDefaults.merge(config, getCurrentContext());
    }

    /** Test hook — inject deterministic clock for debounce checks. */
    void setClockForTest(java.util.function.LongSupplier clock) {
        connectLogDebouncer.withClock(clock);
    }

    /** Stores raw config (workspace_id, user_id, token, env_type). */
    public void updateConfig(Map<String, Object> config) {
        // Entries are merged over earlier ones, so a later call replaces only the keys it names. A
        // null or empty map changes nothing.
        if (config != null && !config.isEmpty()) {
            this.serviceConfig.putAll(config);
            return;
        }
    }

    /** workspace_id from updateConfig, else auth. */
    public String getWorkspaceId() {
        // A stored value of any type is turned into text, so a numeric 42 becomes "42". auth is
        // consulted only when the key is absent or mapped to null.
        Object ws = serviceConfig.get("workspace_id");
        return ws != null ? String.valueOf(ws) : auth.workspaceId();
    }

    public String getUserId() {
        Object uid = serviceConfig.get("user_id");
        return uid != null ? String.valueOf(uid) : auth.userId();
    }

    public String getToken() {
        Object token = serviceConfig.get("token");
        return token != null ? String.valueOf(token) : auth.token();
    }

    public String getEnvType() {
        Object envType = serviceConfig.get("env_type");
        // Falls back to the constant name of the EnvType given to the constructor.
        return envType != null ? String.valueOf(envType) : env.name();
    }

    // --- Registry ---

    /**
     * Register database config locally. When a product is given, skips if the remote config already exists.
     */
    public void create(Map<String, Object> config) {
        // Values are trimmed, so a name of only spaces fails validation like a missing one. envs
        // must be a non-empty list, but its entries are only checked in the loop below.
        Objects.requireNonNull(config, "config");
        String name = str(config.get("name"));
        String tag = str(config.get("tag"));
        String type = str(config.get("type"));
        String productTag = str(config.get("product"));
        Object envsObj = config.get("envs");

        if (name.isBlank() || tag.isBlank() || type.isBlank() || !(envsObj instanceof List<?> envs) || envs.isEmpty()) {
            throw new DatabaseError(
                    "Missing required fields: name, tag, type, and envs are required",
                    DatabaseTypes.DatabaseErrorType.VALIDATION_ERROR);
        }

        // With a product tag, the remote registry is consulted first, and an existing remote
        // config ends the call before any local registration. Without a product tag, only local
        // registration happens.
        if (!productTag.isBlank()) {
            Map<String, Object> existing = fetchDatabase(productTag, tag);
            if (existing != null && !existing.isEmpty()) {
                return;
            }

            // Only name, tag, type, an optional description and the envs list go to the remote
            // create, not the rest of config.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", name);
            data.put("tag", tag);
            data.put("type", type);
            if (config.containsKey("description")) {
                data.put("description", config.get("description"));
            }
            data.put("envs", envs);
            productsService.createDatabase(productTag, data);
        }

        // Registers one local adapter per env slug. For tag main, product shop and envs [{slug:
        // dev}, {slug: prd}], keys shop:main:dev and shop:main:prd get adapters. Non-map entries
        // and blank slugs are skipped.
        for (Object envEntry : envs) {
            if (!(envEntry instanceof Map<?, ?> envMap)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> env = (Map<String, Object>) envMap;
            String slug = str(env.get("slug"));
            if (slug.isBlank()) {
                continue;
            }
            // The copy keeps every key of config, including type, which resolveDatabaseType reads,
            // so no remote lookup is needed here.
            Map<String, Object> local = new LinkedHashMap<>(config);
            local.put("tag", tag);
            local.put("type", type);
            local.put("env", slug);
            registerDatabase(productTag, local);
        }
    }

    /**
     * Creates an adapter and schema manager for product:tag:env without connecting; env defaults
     * to prd. The factory runs even when the key already has an adapter, but putIfAbsent keeps the
     * first. The type comes from data's type, else from a bootstrap lookup when data carries
     * product and database keys, else POSTGRESQL.
     */
    public void registerDatabase(String productTag, Map<String, Object> data) {
        String databaseTag = String.valueOf(data.getOrDefault("tag", ""));
        String envSlug = String.valueOf(data.getOrDefault("env", "prd"));
        // Map.of rejects null values, so productTag must be non-null here.
        String key = contextKey(Map.of("product", productTag, "database", databaseTag, "env", envSlug));
        DatabaseType type = resolveDatabaseType(data);
        adapters.putIfAbsent(key, adapterFactory.create(type));
        schemaManagers.putIfAbsent(key, new SchemaManager(adapters.get(key)));
    }

    public List<Map<String, Object>> fetchConfigs(String productTag) {
        // A null answer from ProductsService becomes an empty immutable list.
        List<Map<String, Object>> out = productsService.fetchProductComponents(productTag, "database");
        return out == null ? Collections.emptyList() : out;
    }

    public Map<String, Object> fetchConfig(String productTag, String databaseTag) {
        return productsService.fetchProductComponentByTag(productTag, "database", databaseTag);
    }

    public List<Map<String, Object>> fetchAllDatabases(String productTag) {
        return fetchConfigs(productTag);
    }

    public Map<String, Object> fetchDatabase(String productTag, String databaseTag) {
        return fetchConfig(productTag, databaseTag);
    }

    public void updateDatabase(String productTag, String databaseTag, Map<String, Object> data) {
        // The remote update runs only with a non-blank product and non-empty data. Local
        // registration runs either way, with env taken from data or defaulting to prd. The map
        // passed down has no type, product or database key, so a newly created adapter defaults to
        // POSTGRESQL, while an existing one is kept.
        if (productTag != null && !productTag.isBlank() && data != null && !data.isEmpty()) {
            productsService.updateDatabase(productTag, databaseTag, data);
        }
        registerDatabase(productTag, Map.of("tag", databaseTag, "env", data != null ? data.getOrDefault("env", "prd") : "prd"));
    }

    /**
     * Null becomes an empty string and other values become their trimmed text, so a blank check on
     * the result also covers missing keys.
     */
    private static String str(Object value) {
        return value != null ? String.valueOf(value).trim() : "";
    }

    // --- Connection Management ---

    /**
     * Connect to database (Map convenience).
     */
    public Map<String, Object> connect(Map<String, Object> config) {
        // Without runtime defaults this is a fresh copy, so the bootstrap merge and cloud rewrite
        // below change the copy and not the caller's config.
        Map<String, Object> resolvedConfig = resolveOptions(config);
        String productTag = String.valueOf(resolvedConfig.getOrDefault("product", ""));
        String databaseTag = String.valueOf(resolvedConfig.getOrDefault("database", ""));
        String envSlug = String.valueOf(resolvedConfig.getOrDefault("env", ""));
        // Logs are debounced per product/database/env key, and each bucket (initiated, success,
        // failed) is decided separately.
        String logKey = ConnectLogDebouncer.key(productTag, databaseTag, envSlug);
        long start = System.currentTimeMillis();
        // One process id links the initiated row with the success or failed row of the same call.
        String processId = "db_connect_" + UUID.randomUUID();

        emitDebouncedConnectLog(logKey, ConnectLogDebouncer.Bucket.INITIATED, productTag, databaseTag, envSlug,
                processId, "Database connect - initiated", "PROCESSING", false, false, start, null,
                connectLogData(databaseTag, envSlug, "connect", null, null));

        // Only runtime exceptions are logged as failures; they are rethrown unchanged after the
        // failed row is queued.
        try {
            Map<String, Object> result = connectInternal(resolvedConfig);
            long end = System.currentTimeMillis();
            emitDebouncedConnectLog(logKey, ConnectLogDebouncer.Bucket.SUCCESS, productTag, databaseTag, envSlug,
                    processId, "Database connect - success", "SUCCESS", true, false, start, end,
                    connectLogData(databaseTag, envSlug, "connect", true, null));
            return result;
        } catch (RuntimeException error) {
            long end = System.currentTimeMillis();
            emitDebouncedConnectLog(logKey, ConnectLogDebouncer.Bucket.FAILED, productTag, databaseTag, envSlug,
                    processId, "Database connect - failed", "FAIL", false, true, start, end,
                    connectLogData(databaseTag, envSlug, "connect", false, error.getMessage()));
            throw error;
        }
    }

    private Map<String, Object> connectInternal(Map<String, Object> resolvedConfig) {
        // Computed before the merge and the cloud rewrite, so it reflects the caller's product,
        // database and env, for example shop:main:dev. The same key indexes the local maps and the
        // tunnel handle.
        String key = contextKey(resolvedConfig);
        // The whole env the platform holds for the component fills what the caller left out, on
        // every connect and before the cloud step, so that step sees its authMode, cloud and URL.
        mergeBootstrappedEnv(resolvedConfig);
        // May return a new map with cloud-linked credentials and, when a tunnel opens, a URL
        // rewritten to the local proxy.
        resolvedConfig = resolveCloudLinkedCredentialsIfNeeded(resolvedConfig, key);

        // The shared registry is used only when both a workspace id and a product are known.
        // Otherwise the connection stays local to this instance.
        String workspaceId = getWorkspaceId() != null ? getWorkspaceId() : "";
        String product = String.valueOf(resolvedConfig.getOrDefault("product", ""));
        boolean useShared = !workspaceId.isBlank() && !product.isBlank();
        // The shared key puts the workspace in front of the context key, for example
        // ws1:shop:main:dev, so different workspaces never share an adapter.
        String sharedKey =
                useShared
                        ? getSharedConnectionKey(
                                workspaceId,
                                product,
                                String.valueOf(resolvedConfig.getOrDefault("database", "")),
                                String.valueOf(resolvedConfig.getOrDefault("env", "")))
                        : null;

        if (useShared) {
            // All work for one shared key is serialized on its monitor, across every instance in
            // the process.
            synchronized (sharedMonitorFor(sharedKey)) {
                // A registered entry is reused only while its context says connected and its
                // adapter confirms it. A stale entry falls through to a new connect, which
                // overwrites it.
                SharedConnectionEntry existingShared = sharedConnectionRegistry.get(sharedKey);
                if (existingShared != null
                        && Boolean.TRUE.equals(existingShared.context().get("connected"))
                        && existingShared.adapter().isConnected()) {
                    // Adoption puts the shared adapter and context into this instance's maps under
                    // its own context key, replacing any adapter there, and makes that key
                    // current.
                    adapters.put(key, existingShared.adapter());
                    connections.put(key, existingShared.context());
                    schemaManagers.putIfAbsent(key, new SchemaManager(existingShared.adapter()));
                    currentContextKey = key;
                    triggerProcessor.setDefaultContext(
                            String.valueOf(resolvedConfig.getOrDefault("product", "")),
                            String.valueOf(resolvedConfig.getOrDefault("database", "")));
                    return existingShared.context();
                }

                // A connect already registered for this key is joined and its result adopted the
                // same way. Its failure is rethrown here.
                CompletableFuture<SharedConnectionEntry> sharedInFlight =
                        sharedConnectInFlight.get(sharedKey);
                if (sharedInFlight != null) {
                    SharedConnectionEntry entry = awaitSharedConnectFuture(sharedInFlight);
                    adapters.put(key, entry.adapter());
                    connections.put(key, entry.context());
                    schemaManagers.putIfAbsent(key, new SchemaManager(entry.adapter()));
                    currentContextKey = key;
                    triggerProcessor.setDefaultContext(
                            String.valueOf(resolvedConfig.getOrDefault("product", "")),
                            String.valueOf(resolvedConfig.getOrDefault("database", "")));
                    return entry.context();
                }

                // The future is registered before connecting so that waiters can join it. After
                // connectLocal succeeds, the adapter it left under the context key is stored with
                // the new context. The in-flight entry is removed in finally, whatever the
                // outcome.
                CompletableFuture<SharedConnectionEntry> sharedFuture = new CompletableFuture<>();
                sharedConnectInFlight.put(sharedKey, sharedFuture);
                try {
                    Map<String, Object> connected = connectLocal(resolvedConfig, key);
                    SharedConnectionEntry entry =
                            new SharedConnectionEntry(adapters.get(key), connected);
                    sharedConnectionRegistry.put(sharedKey, entry);
                    sharedFuture.complete(entry);
                    return connected;
                } catch (Exception e) {
                    // Failing the future lets any waiter see the same error before it propagates
                    // here.
                    sharedFuture.completeExceptionally(e);
                    throw e;
                } finally {
                    sharedConnectInFlight.remove(sharedKey);
                }
            }
        }

        // Without a workspace or a product, only the per-instance path runs.
        return connectLocal(resolvedConfig, key);
    }

    private Map<String, Object> resolveCloudLinkedCredentialsIfNeeded(Map<String, Object> resolvedConfig, String key) {
        // Runs only when a CloudApiService is set and authMode, trimmed, equals cloud_connection.
        // Otherwise the config passes through unchanged.
        CloudApiService cloudApi = cloudApiService;
        if (cloudApi == null) {
            return resolvedConfig;
        }
        if (!"cloud_connection".equals(str(resolvedConfig.get("authMode")))) {
            return resolvedConfig;
        }
        CloudRuntimeUtil.CloudRuntimeContext ctx =
                new CloudRuntimeUtil.CloudRuntimeContext(
                        auth,
                        String.valueOf(resolvedConfig.getOrDefault("product", "")),
                        String.valueOf(resolvedConfig.getOrDefault("database", "")),
                        String.valueOf(resolvedConfig.getOrDefault("env", "")));
        // The cloud-resolved config is copied into a HashMap, so the tunnel step reads a stable
        // map and writes its changes to another copy.
        Map<String, Object> resolved =
                new HashMap<>(
                        CloudRuntimeUtil.resolveCloudLinkedEnvConfig(cloudApi, resolvedConfig, ctx));
        // connection_url wins over connectionUrl. An empty result is still handed to the tunnel
        // option builder.
        String connectionUrl = str(resolved.get("connection_url"));
        if (connectionUrl.isEmpty()) {
            connectionUrl = str(resolved.get("connectionUrl"));
        }
        Map<String, Object> tunnelOptions =
                CloudRuntimeUtil.buildVpcConnectorTunnelOptions(resolved, connectionUrl);
        // No tunnel options means the cloud-resolved config is used as it is, with its own URL.
        if (tunnelOptions == null) {
            return resolved;
        }
        return openVpcTunnelAndRewriteUrl(resolved, tunnelOptions, connectionUrl, key);
    }

    private Map<String, Object> openVpcTunnelAndRewriteUrl(
            Map<String, Object> resolved,
            Map<String, Object> tunnelOptions,
            String connectionUrl,
            String key) {
        String cloudTag = str(tunnelOptions.get("cloudTag"));
        String host = str(tunnelOptions.get("host"));
        // A missing or non-numeric port becomes 0 in the tunnel target.
        int port = tunnelOptions.get("port") instanceof Number n ? n.intValue() : 0;
        // Any tunnel left from an earlier connect under the same key is removed and closed first,
        // so each key holds at most one open tunnel.
        VpcConnectorTunnelClient.VpcConnectorTunnelHandle previous = tunnelHandles.remove(key);
        if (previous != null) {
            previous.close();
            // The adapter still targets the closed tunnel's port, so it must connect again.
            BaseAdapter stale = adapters.get(key);
            if (stale != null) {
                stale.disconnect();
            }
        }
        VpcConnectorTunnelClient.VpcConnectorTunnelTarget target =
                new VpcConnectorTunnelClient.VpcConnectorTunnelTarget(cloudTag, host, port);
        VpcConnectorTunnelClient.VpcConnectorTunnelHandle handle =
                VpcConnectorTunnelClient.open(target, env, auth);
        int localPort;
        // The local proxy is started with a 20-second duration. If starting throws, the new handle
        // is closed before rethrowing, so nothing is stored under the key and no tunnel is left
        // open.
        try {
            localPort = handle.startLocalProxy(Duration.ofSeconds(20));
        } catch (RuntimeException e) {
            handle.close();
            throw e;
        }
        // Kept under the context key so that disconnect and closeAll can close it.
        tunnelHandles.put(key, handle);
        Map<String, Object> next = new HashMap<>(resolved);
        String rewrittenUrl = rewriteHostPort(connectionUrl, localPort);
        next.put("connection_url", rewrittenUrl);
        if (next.containsKey("connectionUrl")) {
            next.put("connectionUrl", rewrittenUrl);
        }
        next.put("connectionString", rewrittenUrl);
        return next;
    }

    /** Rewrite the host:port portion of a connection URL for a local proxy. */
    private static String rewriteHostPort(String connectionUrl, int localPort) {
        // A null or blank URL is returned unchanged, so the maps receive the same blank value.
        if (connectionUrl == null || connectionUrl.isBlank()) {
            return connectionUrl;
        }
        String normalized = connectionUrl.contains("://") ? connectionUrl : "postgresql://" + connectionUrl;
        try {
            java.net.URI uri = java.net.URI.create(normalized);
            // The raw getters keep percent-encoding in the user info, path and query, so an
            // encoded password survives the rewrite.
            String userInfo = uri.getRawUserInfo();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            String scheme = uri.getScheme() == null ? "postgresql" : uri.getScheme();
            StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://");
            if (userInfo != null) {
                sb.append(userInfo).append('@');
            }
            sb.append("127.0.0.1").append(':').append(localPort).append(path).append(query);
            return sb.toString();
        } catch (RuntimeException e) {
            // When URI.create rejects the text, the result keeps only a postgresql scheme and the
            // local port, dropping user info, path and query.
            return "postgresql://127.0.0.1:" + localPort;
        }
    }

    private Map<String, Object> connectLocal(Map<String, Object> resolvedConfig, String key) {
        // Serializes connects for one context key within this instance.
        synchronized (monitorFor(key)) {
            CompletableFuture<Map<String, Object>> inFlight = connectFutures.get(key);
            // A registered future is joined, and its context or error is returned instead of
            // connecting again.
            if (inFlight != null) {
                return awaitConnectFuture(inFlight);
            }

            // The type comes from an existing adapter, an explicit type, or a remote bootstrap
            // lookup. It must be known before an adapter can be created.
            DatabaseType connectType = resolveConnectTypeForInitialize(key, resolvedConfig);
            // computeIfAbsent keeps an adapter already under this key, such as one from
            // registerDatabase, and creates one only when none exists.
            BaseAdapter adapter =
                    adapters.computeIfAbsent(key, k -> adapterFactory.create(connectType, resolvedConfig));
            schemaManagers.putIfAbsent(key, new SchemaManager(adapter));

            Map<String, Object> existing = connections.get(key);
            // An existing context is reused only while both its flag and the adapter report
            // connected. disconnect sets the flag to false, which forces a new adapter.connect
            // here.
            if (existing != null
                    && Boolean.TRUE.equals(existing.get("connected"))
                    && adapter.isConnected()) {
                triggerProcessor.setDefaultContext(
                        String.valueOf(resolvedConfig.getOrDefault("product", "")),
                        String.valueOf(resolvedConfig.getOrDefault("database", "")));
                currentContextKey = key;
                return existing;
            }

            CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
            connectFutures.put(key, future);
            try {
                // The context is built only after the adapter connects. connection_url is copied
                // under the camel-case key connectionUrl, which fetchAll and updateLocalConfig
                // read.
                Map<String, Object> adapterResult = adapter.connect(resolvedConfig);
                Map<String, Object> ctx = new HashMap<>();
                ctx.put("database", resolvedConfig.get("database"));
                ctx.put("env", resolvedConfig.get("env"));
                ctx.put("product", resolvedConfig.get("product"));
                ctx.put("type", connectType.name());
                if (resolvedConfig.get("name") != null) {
                    ctx.put("name", resolvedConfig.get("name"));
                }
                if (resolvedConfig.get("description") != null) {
                    ctx.put("description", resolvedConfig.get("description"));
                }
                if (resolvedConfig.get("connection_url") != null) {
                    ctx.put("connectionUrl", resolvedConfig.get("connection_url"));
                }
                ctx.put("connectedAt", Instant.now().toString());
                // connected defaults to true when the adapter result has no connected entry.
                ctx.put("connected", adapterResult.getOrDefault("connected", true));
                connections.put(key, ctx);
                currentContextKey = key;
                triggerProcessor.setDefaultContext(
                        String.valueOf(resolvedConfig.getOrDefault("product", "")),
                        String.valueOf(resolvedConfig.getOrDefault("database", "")));
                future.complete(ctx);
                return ctx;
            } catch (Exception e) {
                // Failing the future lets any joiner see the same error. finally removes it, so
                // the next connect for the key starts fresh.
                future.completeExceptionally(e);
                throw e;
            } finally {
                connectFutures.remove(key);
            }
        }
    }

    public DatabaseConnection connect(ConnectionTypes.ConnectionConfig config) {
        // Only env, product, database and options are passed, so any type or URL must come from
        // the bootstrap env or the runtime defaults. The returned handle uses the config's own
        // values, not values the defaults may fill in.
        Map<String, Object> m = new HashMap<>();
        m.put("env", config.env());
        m.put("product", config.product());
        m.put("database", config.database());
        if (config.options() != null) {
            m.put("options", config.options());
        }
        connect(m);
        return new DatabaseConnection(this, config.database(), config.env(), config.product());
    }

    public DatabaseConnection connectScoped(Map<String, Object> config) {
        // Scoped by the connected context, so the product and env the runtime defaults filled in
        // carry over.
        Map<String, Object> ctx = connect(config);
        return new DatabaseConnection(this,
                String.valueOf(ctx.getOrDefault("database", "")),
                String.valueOf(ctx.getOrDefault("env", "")),
                String.valueOf(ctx.getOrDefault("product", "")));
    }

    public Map<String, Object> testConnection(Map<String, Object> config) {
        // Uses the raw config without runtime defaults. An adapter created here stays in the
        // adapters map under the config's context key, with no schema manager or connection
        // context.
        String key = contextKey(config);
        BaseAdapter adapter = adapters.computeIfAbsent(key, k -> adapterFactory.create(resolveDatabaseType(config), config));
        return adapter.testConnection(config);
    }

    private void closeTunnelHandle(String key) {
        // Removing the handle before closing it means a second call for the same key does nothing.
        VpcConnectorTunnelClient.VpcConnectorTunnelHandle handle = tunnelHandles.remove(key);
        if (handle != null) {
            handle.close();
        }
    }

    public void disconnect() {
        // Acts only on the current context. Other keys on this instance keep their connections.
        if (currentContextKey == null) {
            return;
        }
        BaseAdapter adapter = adapters.get(currentContextKey);
        if (adapter != null) {
            // This adapter may also be held by other instances that adopted it from the shared
            // registry.
            adapter.disconnect();
        }
        closeTunnelHandle(currentContextKey);
        // The context stays in connections with connected set to false, so the next connect for
        // the key reconnects instead of reusing it. Its shared registry entry is dropped so that
        // other instances do not adopt it.
        Map<String, Object> ctx = connections.get(currentContextKey);
        if (ctx != null) {
            ctx.put("connected", false);
            String workspaceId = getWorkspaceId() != null ? getWorkspaceId() : "";
            String product = String.valueOf(ctx.getOrDefault("product", ""));
            if (!workspaceId.isBlank() && !product.isBlank()) {
                String sharedKey =
                        getSharedConnectionKey(
                                workspaceId,
                                product,
                                String.valueOf(ctx.getOrDefault("database", "")),
                                String.valueOf(ctx.getOrDefault("env", "")));
                synchronized (sharedConnectMonitors) {
                    sharedConnectionRegistry.remove(sharedKey);
                }
            }
        }
        currentContextKey = null;
    }

    public void closeAll() {
        // Disconnects every adapter and closes every tunnel of this instance, then flags every
        // context as disconnected and drops its shared registry entry. The maps keep their
        // entries.
        for (BaseAdapter adapter : adapters.values()) {
            adapter.disconnect();
        }
        // Keys are copied first because closeTunnelHandle removes entries from the map being
        // iterated.
        for (String key : new ArrayList<>(tunnelHandles.keySet())) {
            closeTunnelHandle(key);
        }
        for (Map<String, Object> ctx : connections.values()) {
            ctx.put("connected", false);
            String workspaceId = getWorkspaceId() != null ? getWorkspaceId() : "";
            String product = String.valueOf(ctx.getOrDefault("product", ""));
            if (!workspaceId.isBlank() && !product.isBlank()) {
                String sharedKey =
                        getSharedConnectionKey(
                                workspaceId,
                                product,
                                String.valueOf(ctx.getOrDefault("database", "")),
                                String.valueOf(ctx.getOrDefault("env", "")));
                synchronized (sharedConnectMonitors) {
                    sharedConnectionRegistry.remove(sharedKey);
                }
            }
        }
        currentContextKey = null;
    }

    /**
     * List databases from current connections.
     */
    public List<Map<String, Object>> fetchAll(String product) {
        // Groups the in-memory contexts by database tag: one entry per tag, with one env row per
        // context, and contexts without a database are skipped. The product argument is only
        // stamped on each entry and is not used as a filter. Disconnected contexts are included.
        Map<String, Map<String, Object>> databases = new LinkedHashMap<>();
        for (Map<String, Object> c : connections.values()) {
            String database = String.valueOf(c.getOrDefault("database", ""));
            if (database.isEmpty()) {
                continue;
            }
            Map<String, Object> db = databases.get(database);
            if (db == null) {
                db = new LinkedHashMap<>();
                db.put("product", product);
                // Name falls back to the tag, and a context without a type is reported as
                // POSTGRESQL.
                db.put("name", c.getOrDefault("name", database));
                db.put("tag", database);
                db.put("type", c.getOrDefault("type", DatabaseType.POSTGRESQL.name()));
                if (c.get("description") != null) {
                    db.put("description", c.get("description"));
                }
                db.put("envs", new ArrayList<Map<String, Object>>());
                databases.put(database, db);
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> envs = (List<Map<String, Object>>) db.get("envs");
            // For contexts main:dev and main:prd, the entry for main gets envs [{slug: dev},
            // {slug: prd}], in the order the connections map yields them.
            java.util.LinkedHashMap<String, Object> env = new java.util.LinkedHashMap<>();
            env.put("slug", c.getOrDefault("env", ""));
            if (c.get("connectionUrl") != null) {
                env.put("connection_url", c.get("connectionUrl"));
            }
            envs.add(env);
        }
        return new ArrayList<>(databases.values());
    }

    public Map<String, Object> fetch(String product, String database) {
        // Linear search over fetchAll by tag. Returns null when no context has that database.
        for (Map<String, Object> db : fetchAll(product)) {
            if (Objects.equals(database, String.valueOf(db.getOrDefault("tag", "")))) {
                return db;
            }
        }
        return null;
    }

    /** Update in-memory connection metadata after a product database update. */
    @SuppressWarnings("unchecked")
    public void updateLocalConfig(String tag, Map<String, Object> updates) {
        if (updates == null) {
            return;
        }
        // Only non-null name, description and per-slug connection_url values are copied, and only
        // into contexts whose database equals tag. Non-map entries in envs are ignored.
        List<Map<String, Object>> envUpdates = updates.get("envs") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                : List.of();
        for (Map<String, Object> context : connections.values()) {
            if (!Objects.equals(tag, String.valueOf(context.getOrDefault("database", "")))) {
                continue;
            }
            if (updates.get("name") != null) {
                context.put("name", updates.get("name"));
            }
            if (updates.get("description") != null) {
                context.put("description", updates.get("description"));
            }
            if (!envUpdates.isEmpty()) {
                String envSlug = String.valueOf(context.getOrDefault("env", ""));
                for (Map<String, Object> e : envUpdates) {
                    // An env update applies only where its slug matches the context's env. For
                    // example, {slug: dev, connection_url: u} changes only the dev context.
                    if (Objects.equals(envSlug, String.valueOf(e.getOrDefault("slug", "")))
                            && e.get("connection_url") != null) {
                        context.put("connectionUrl", e.get("connection_url"));
                    }
                }
            }
        }
    }

    /**
     * Query with pagination.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> query(QueryTypes.QueryOptions options) {
        return query(Objects.requireNonNull(options, "options").toMap());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> query(Map<String, Object> options) {
        // Options pass through resolveOptions first, so table, where, limit and offset may come
        // from the runtime defaults as well as from the caller.
        Map<String, Object> resolved = resolveOptions(options);
        return runWithConnectRetry(resolved, (BaseAdapter adapter) -> {
            String table = String.valueOf(resolved.getOrDefault("table", ""));
            Map<String, Object> where = QueryBuilder.where(resolved);
            // limit defaults to 100 and offset to 0. A non-numeric value makes the cast throw
            // ClassCastException.
            int limit = ((Number) resolved.getOrDefault("limit", 100)).intValue();
            int offset = ((Number) resolved.getOrDefault("offset", 0)).intValue();
            List<Map<String, Object>> rows = adapter.query(table, where, limit, offset);
            // total is the number of rows on this page, not a count of all matches. With limit 100
            // and 37 rows returned, total is 37.
            return Map.of("rows", rows, "total", rows.size());
        });
    }

    public Map<String, Object> raw(QueryTypes.RawQueryOptions options) {
        // table and query are always set, possibly to null. The other fields are added only when
        // non-null.
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("table", options.table());
        m.put("query", options.query());
        if (options.params() != null) {
            m.put("params", options.params());
        }
        if (options.collection() != null) {
            m.put("collection", options.collection());
        }
        if (options.env() != null) {
            m.put("env", options.env());
        }
        if (options.product() != null) {
            m.put("product", options.product());
        }
        if (options.database() != null) {
            m.put("database", options.database());
        }
        if (options.transaction() != null) {
            m.put("transaction", options.transaction());
        }
        if (options.cache() != null) {
            m.put("cache", options.cache());
        }
        return raw(m);
    }

    public Map<String, Object> raw(Map<String, Object> options) {
        // Connection scope goes through resolveOptions, but the adapter receives the caller's own
        // options map.
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        return adapter.rawQuery(options);
    }

    // --- CRUD ---

    @SuppressWarnings("unchecked")
    public Map<String, Object> insert(WriteTypes.InsertOptions options) {
        return insert(Objects.requireNonNull(options, "options").toMap());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> insert(Map<String, Object> options) {
        Map<String, Object> resolved = resolveOptions(options);
        // Runs under runWithConnectRetry, so a connection-like failure reconnects and runs the
        // whole insert once more.
        return runWithConnectRetry(resolved, adapter -> {
            String table = String.valueOf(resolved.getOrDefault("table", ""));
            // data wins over rows. A list inserts each element, a single map inserts one row, and
            // anything else inserts nothing. Non-map list elements become empty maps before
            // processing.
            Object rowsObj = resolved.get("data");
            if (rowsObj == null) {
                rowsObj = resolved.getOrDefault("rows", List.of());
            }
            List<Map<String, Object>> rows;
            if (rowsObj instanceof List<?> l) {
                rows = l.stream()
                        .map(v -> preSaveProcessor.process(safeMap(v)))
                        .toList();
            } else if (rowsObj instanceof Map<?, ?> m) {
                rows = List.of(preSaveProcessor.process(castMap(m)));
            } else {
                rows = List.of();
            }
            int inserted = adapter.insert(table, rows);
            return Map.of("inserted", inserted);
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> update(WriteTypes.UpdateOptions options) {
        return update(Objects.requireNonNull(options, "options").toMap());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> update(Map<String, Object> options) {
        // Only the connection scope goes through resolveOptions; table, where and values are read
        // from the caller's options. Unlike insert, this path has no reconnect retry.
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        String table = String.valueOf(options.getOrDefault("table", ""));
        Map<String, Object> where = QueryBuilder.where(options);
        // set wins over data. The value must be a map, or the cast throws ClassCastException.
        Map<String, Object> values = (Map<String, Object>) options.getOrDefault("set",
                options.getOrDefault("data", Map.of()));
        Map<String, Object> stamped = preSaveProcessor.process(values);
        // An update refreshes updated_at only; created_at keeps the value the insert gave it.
        if (!values.containsKey("created_at")) stamped.remove("created_at");
        int updated = adapter.update(table, where, stamped);
        return Map.of("updated", updated);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> delete(WriteTypes.DeleteOptions options) {
        return delete(Objects.requireNonNull(options, "options").toMap());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> delete(Map<String, Object> options) {
        // Same scope rules as update: the connection comes from the resolved options, while table
        // and where come from the caller's map.
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        String table = String.valueOf(options.getOrDefault("table", ""));
        Map<String, Object> where = QueryBuilder.where(options);
        int deleted = adapter.delete(table, where);
        return Map.of("deleted", deleted);
    }

    public Map<String, Object> upsert(WriteTypes.UpsertOptions options) {
        return upsert(Objects.requireNonNull(options, "options").toMap());
    }

    public Map<String, Object> upsert(Map<String, Object> options) {
        // Update runs first; the insert, with the same options, runs only when no row matched. For
        // example, 2 rows updated gives upserted 2 with operation update, while 0 updated and 1
        // inserted gives upserted 1 with operation insert. Without a where, the conflictKeys pick
        // the row by the values the data gives them, and without conflictKeys too, the data's id.
        Object conflictKeys = options.get("conflictKeys") != null ? options.get("conflictKeys") : List.of("id");
        // The where is filled in only when the caller gave none, conflictKeys is a list, and data
        // is a single map. The options are copied first, so the caller's map gets no where. For
        // data {id: 7, name: a} with the default keys, where becomes {id: 7}; a key missing from
        // data maps to null.
        if (options.get("where") == null && conflictKeys instanceof List<?> keys
                && options.get("data") instanceof Map<?, ?> data) {
            Map<String, Object> where = new HashMap<>();
            keys.forEach(k -> where.put(String.valueOf(k), data.get(k)));
            options = new HashMap<>(options);
            options.put("where", where);
        }
        Map<String, Object> updateResult = update(options);
        int updated = ((Number) updateResult.getOrDefault("updated", 0)).intValue();
        if (updated > 0) {
            return Map.of("upserted", updated, "operation", "update");
        }
        // The insert receives the same options, including any generated where.
        Map<String, Object> insertResult = insert(options);
        return Map.of("upserted", insertResult.getOrDefault("inserted", 0), "operation", "insert");
    }

    // --- Aggregation ---

    @SuppressWarnings("unchecked")
    public Number count(Map<String, Object> options) {
        // Counts every row the where selects, unless the caller gives a limit; an offset shifts it.
        Map<String, Object> result = query(everyRow(options));
        // Rows are fetched and counted in memory. An offset of 10 skips the first ten matches
        // before counting.
        Object rowsObj = result.get("rows");
        if (rowsObj instanceof List<?> l) {
            return l.size();
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public Number sum(Map<String, Object> options) {
        // Also fetches every matching row and sums in memory. How missing or non-numeric values
        // are summed is decided by AggregationBuilder.
        Map<String, Object> result = query(everyRow(options));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getOrDefault("rows", List.of());
        String field = String.valueOf(options.getOrDefault("field", ""));
        return AggregationBuilder.sum(rows, field);
    }

    @SuppressWarnings("unchecked")
    public Number avg(Map<String, Object> options) {
        Map<String, Object> result = query(everyRow(options));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getOrDefault("rows", List.of());
        String field = String.valueOf(options.getOrDefault("field", ""));
        // No rows returns 0. Otherwise this is the mean over the rows, e.g. a sum of 30 over 4 rows
        // gives 7.5.
        if (rows.isEmpty()) {
            return 0;
        }
        return AggregationBuilder.sum(rows, field).doubleValue() / rows.size();
    }

    @SuppressWarnings("unchecked")
    public Object min(Map<String, Object> options) {
        Map<String, Object> result = query(everyRow(options));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getOrDefault("rows", List.of());
        String field = String.valueOf(options.getOrDefault("field", ""));
        // Only Comparable values count: nulls and other values are skipped, and with no qualifying
        // value the result is null. Mixed types such as Integer and String make compareTo throw
        // ClassCastException.
        Object min = null;
        for (Map<String, Object> row : rows) {
            Object value = row.get(field);
            if (value instanceof Comparable<?> c) {
                if (min == null || ((Comparable) c).compareTo(min) < 0) {
                    min = value;
                }
            }
        }
        return min;
    }

    @SuppressWarnings("unchecked")
    public Object max(Map<String, Object> options) {
        Map<String, Object> result = query(everyRow(options));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getOrDefault("rows", List.of());
        String field = String.valueOf(options.getOrDefault("field", ""));
        // Mirrors min with the comparison reversed. For values 3, 9 and 5 it returns 9.
        Object max = null;
        for (Map<String, Object> row : rows) {
            Object value = row.get(field);
            if (value instanceof Comparable<?> c) {
                if (max == null || ((Comparable) c).compareTo(max) > 0) {
                    max = value;
                }
            }
        }
        return max;
    }

    /**
     * The options with no page limit unless the caller gives one. The offset is taken off the
     * limit, so adapters that add the two do not overflow.
     */
    private static Map<String, Object> everyRow(Map<String, Object> options) {
        Map<String, Object> all = new HashMap<>(options != null ? options : Map.of());
        // A negative offset counts as 0 here, so offset -5 leaves limit at Integer.MAX_VALUE. An
        // offset of 10 gives limit Integer.MAX_VALUE - 10.
        all.putIfAbsent("limit", Integer.MAX_VALUE - Math.max(0, ((Number) all.getOrDefault("offset", 0)).intValue()));
        return all;
    }

    public Map<String, Object> aggregate(AggregationTypes.AggregateOptions options) {
        return aggregate(Objects.requireNonNull(options, "options").toMap());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> aggregate(Map<String, Object> options) {
        // Only a map under "operations" goes to the adapter. Anything else is computed client-side
        // by queryStats.
        if (options != null && options.get("operations") instanceof Map) {
            BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
            // The builder is chosen by the adapter's database type, so the built request fits that
            // adapter.
            AggregationBuilder aggregationBuilder = new AggregationBuilder(adapter.getDatabaseType());
            Map<String, Object> built = aggregationBuilder.buildAggregation(options);
            return adapter.aggregate(built);
        }
        return queryStats(options);
    }

    public Map<String, Object> queryStats(Map<String, Object> options) {
        // Runs the five statistics as five separate full queries over the same options.
        return Map.of(
                "count", count(options),
                "sum", sum(options),
                "avg", avg(options),
                "min", min(options),
                "max", max(options));
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> groupBy(AggregationTypes.GroupByOptions options) {
        return groupBy(Objects.requireNonNull(options, "options").toMap());
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> groupBy(Map<String, Object> options) {
        // Connects first, then lets the builder for the adapter's database type shape the request
        // that the adapter runs.
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        AggregationBuilder aggregationBuilder = new AggregationBuilder(adapter.getDatabaseType());
        Map<String, Object> built = aggregationBuilder.buildGroupBy(options);
        return adapter.groupBy(built);
    }

    // --- Transactions ---

    public TransactionTypes.Transaction beginTransaction(TransactionTypes.TransactionOptions options) {
        // Map.of rejects null values, so env, product and database in the typed options must be
        // non-null. The map-based overload supplies empty strings for missing ones.
        BaseAdapter adapter = ensureConnectedAndGetAdapter(Map.of(
                "env", options.env(),
                "product", options.product(),
                "database", options.database()));
        return transactionManager.beginTransaction(adapter, options);
    }

    public TransactionTypes.Transaction beginTransaction(Map<String, Object> options) {
        return beginTransaction(txOptionsFromMap(options));
    }

    public <T> T transaction(TransactionTypes.TransactionOptions options,
            TransactionTypes.TransactionCallback<T> callback) throws Exception {
        // The callback runs through executeTransaction against the connected adapter. Whatever
        // that call throws propagates through this method's throws clause.
        BaseAdapter adapter = ensureConnectedAndGetAdapter(Map.of(
                "env", options.env(),
                "product", options.product(),
                "database", options.database()));
        return transactionManager.executeTransaction(adapter, options, callback);
    }

    @SuppressWarnings("unchecked")
    public <T> T transaction(Map<String, Object> options, TransactionTypes.TransactionCallback<T> callback)
            throws Exception {
        return transaction(txOptionsFromMap(options), callback);
    }

    // --- Tables ---

    @SuppressWarnings("unchecked")
    public void createTable(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String table = String.valueOf(options.getOrDefault("table", ""));
        // columns must be a list of maps. A missing value gives an empty list.
        List<Map<String, Object>> columns = (List<Map<String, Object>>) options.getOrDefault("columns", List.of());
        schemaManager.createTable(table, columns);
    }

    /**
     * Alter a table or collection.
     * <p>
     * Single-operation style:
     * <pre>
     * {
     *   "table": "orders",
     *   "alterations": [
     *     { "type": "addField", "field": { "name": "region", "type": "string" } }
     *   ],
     *   "options": {}
     * }
     * </pre>
     * Also accepts {@code collection} for the name and {@code operations} as the list key.
     */
    @SuppressWarnings("unchecked")
    public void alterTable(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String collection = String.valueOf(options.getOrDefault("table",
                options.getOrDefault("collection", "")));
        List<Map<String, Object>> alterations = options.get("alterations") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                : options.get("operations") instanceof List<?> operationList
                        ? operationList.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v))
                                .toList()
                        : List.of();
        // The same op options go to every change in the list.
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();

        // table wins over collection, and alterations over operations; non-map entries are
        // dropped. Changes run one by one in list order, so an unknown type throws
        // IllegalArgumentException after the earlier changes have already been applied.
        for (Map<String, Object> change : alterations) {
            String type = String.valueOf(change.getOrDefault("type", ""));
            switch (type) {
                case "addField" -> {
                    Map<String, Object> field = change.get("field") instanceof Map<?, ?> fm ? castMap(fm) : Map.of();
                    schemaManager.addField(collection, field, opOptions);
                }
                case "dropField" -> {
                    // dropField accepts either fieldName or field as the name.
                    String fieldName = String.valueOf(change.getOrDefault("fieldName",
                            change.getOrDefault("field", "")));
                    schemaManager.dropField(collection, fieldName, opOptions);
                }
                case "renameField" -> {
                    String oldName = String.valueOf(change.getOrDefault("oldName", ""));
                    String newName = String.valueOf(change.getOrDefault("newName", ""));
                    schemaManager.renameField(collection, oldName, newName, opOptions);
                }
                case "modifyField" -> {
                    String fieldName = String.valueOf(change.getOrDefault("fieldName", ""));
                    Map<String, Object> ch = change.get("changes") instanceof Map<?, ?> cm ? castMap(cm) : Map.of();
                    schemaManager.modifyField(collection, fieldName, ch, opOptions);
                }
                case "addConstraint" -> {
                    Map<String, Object> constraint = change.get("constraint") instanceof Map<?, ?> cm ? castMap(cm) : Map.of();
                    schemaManager.addConstraint(collection, constraint, opOptions);
                }
                case "dropConstraint" -> {
                    String constraintName = String.valueOf(change.getOrDefault("constraintName", ""));
                    schemaManager.dropConstraint(collection, constraintName, opOptions);
                }
                default -> throw new IllegalArgumentException("Unknown alterTable operation type: " + type);
            }
        }
    }

    public void dropTable(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        schemaManager.dropTable(String.valueOf(options.getOrDefault("table", "")));
    }

    public List<String> listTables(Map<String, Object> options) {
        return ensureConnectedAndGetSchemaManager(options).listTables();
    }

    /** List tables/collections with metadata. */
    public List<Map<String, Object>> listTablesWithInfo(Map<String, Object> options) {
        return ensureConnectedAndGetSchemaManager(options).listCollectionsWithInfo();
    }

    public boolean tableExists(Map<String, Object> options) {
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        // Checks through the adapter directly rather than the schema manager.
        return adapter.tableExists(String.valueOf(options.getOrDefault("table", "")));
    }

    public Map<String, Object> getTableSchema(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        return schemaManager.tableSchema(String.valueOf(options.getOrDefault("table", "")));
    }

    /** Collection metadata. */
    public Map<String, Object> getCollectionInfo(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        // name wins over table.
        String name = String.valueOf(options.getOrDefault("name", options.getOrDefault("table", "")));
        return schemaManager.getCollectionInfo(name);
    }

    /** Create a collection with typed fields. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createCollection(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String name = String.valueOf(options.getOrDefault("name", options.getOrDefault("table", "")));
        // Only map entries of fields are kept, and a missing options map becomes an empty one.
        List<Map<String, Object>> fields = options.get("fields") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                : List.of();
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.createCollection(name, fields, opOptions);
    }

    /** Drop a collection. */
    public Map<String, Object> dropCollection(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String name = String.valueOf(options.getOrDefault("name", options.getOrDefault("table", "")));
        Map<String, Object> opOptions =
                options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.dropCollection(name, opOptions);
    }

    /** Rename a collection. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> renameCollection(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        // oldName and newName win over from and to, so {from: a, to: b} renames a to b.
        String oldName = String.valueOf(options.getOrDefault("oldName", options.getOrDefault("from", "")));
        String newName = String.valueOf(options.getOrDefault("newName", options.getOrDefault("to", "")));
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.renameCollection(oldName, newName, opOptions);
    }

    // --- Field and Constraint Management ---

    @SuppressWarnings("unchecked")
    public Map<String, Object> addField(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        // Unlike alterTable, these field and constraint calls prefer collection over table.
        String collection = String.valueOf(options.getOrDefault("collection", options.getOrDefault("table", "")));
        Map<String, Object> field = options.get("field") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.addField(collection, field, opOptions);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> dropField(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String collection = String.valueOf(options.getOrDefault("collection", options.getOrDefault("table", "")));
        // fieldName wins over field.
        String fieldName = String.valueOf(options.getOrDefault("fieldName", options.getOrDefault("field", "")));
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.dropField(collection, fieldName, opOptions);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> renameField(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String collection = String.valueOf(options.getOrDefault("collection", options.getOrDefault("table", "")));
        String oldName = String.valueOf(options.getOrDefault("oldName", ""));
        String newName = String.valueOf(options.getOrDefault("newName", ""));
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.renameField(collection, oldName, newName, opOptions);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> modifyField(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String collection = String.valueOf(options.getOrDefault("collection", options.getOrDefault("table", "")));
        String fieldName = String.valueOf(options.getOrDefault("fieldName", ""));
        Map<String, Object> changes = options.get("changes") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.modifyField(collection, fieldName, changes, opOptions);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> addConstraint(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String collection = String.valueOf(options.getOrDefault("collection", options.getOrDefault("table", "")));
        Map<String, Object> constraint = options.get("constraint") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.addConstraint(collection, constraint, opOptions);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> dropConstraint(Map<String, Object> options) {
        SchemaManager schemaManager = ensureConnectedAndGetSchemaManager(options);
        String collection = String.valueOf(options.getOrDefault("collection", options.getOrDefault("table", "")));
        String constraintName = String.valueOf(options.getOrDefault("constraintName", ""));
        Map<String, Object> opOptions = options.get("options") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return schemaManager.dropConstraint(collection, constraintName, opOptions);
    }

    // --- Indexes ---

    @SuppressWarnings("unchecked")
    public void createIndex(Map<String, Object> options) {
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        // The options' table fills both table and collection in a copy of the index map when the
        // index lacks them. For example, {table: orders, index: {name: idx}} sends table and
        // collection as orders.
        Map<String, Object> rawIndex = options.get("index") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        java.util.LinkedHashMap<String, Object> index = new java.util.LinkedHashMap<>(rawIndex);
        if (!index.containsKey("table") && options.get("table") != null) {
            index.put("table", String.valueOf(options.get("table")));
        }
        if (!index.containsKey("collection") && options.get("table") != null) {
            index.put("collection", String.valueOf(options.get("table")));
        }
        // Non-Boolean flags are passed as null, which leaves the choice to the adapter.
        Boolean ifNotExists = options.get("ifNotExists") instanceof Boolean b ? b : null;
        Boolean concurrent = options.get("concurrent") instanceof Boolean b ? b : null;
        adapter.createIndex(index, ifNotExists, concurrent);
    }

    public void dropIndex(Map<String, Object> options) {
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        String table = String.valueOf(options.getOrDefault("table", ""));
        // indexName wins over index.
        String indexName = String.valueOf(options.getOrDefault("indexName", options.getOrDefault("index", "")));
        Boolean ifExists = options.get("ifExists") instanceof Boolean b ? b : null;
        Boolean concurrent = options.get("concurrent") instanceof Boolean b ? b : null;
        Boolean cascade = options.get("cascade") instanceof Boolean b ? b : null;
        adapter.dropIndex(table, indexName, ifExists, concurrent, cascade);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> listIndexes(Map<String, Object> options) {
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        String table = String.valueOf(options.getOrDefault("table", ""));
        Boolean includeSystem = options.get("includeSystem") instanceof Boolean b ? b : null;
        return adapter.listIndexes(table, includeSystem);
    }

    public List<Map<String, Object>> getIndexStatistics(Map<String, Object> options) {
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        String table = String.valueOf(options.getOrDefault("table", ""));
        // A missing indexName is passed as null rather than as the text null.
        String indexName = options.get("indexName") != null ? String.valueOf(options.get("indexName")) : null;
        return adapter.getIndexStatistics(table, indexName);
    }

    /**
     * Get schema snapshot with optional tables.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSchemaSnapshot(String productTag, String env, String databaseTag) {
        // Map.of rejects null values, so all three arguments must be non-null.
        return getSchemaSnapshot(Map.of(
                "product", productTag,
                "env", env,
                "database", databaseTag));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getSchemaSnapshot(Map<String, Object> options) {
        BaseAdapter adapter = ensureConnectedAndGetAdapter(options);
        List<String> tableNames;
        // A non-empty includeTables list restricts the snapshot, with its entries turned into
        // text. Otherwise every table the adapter lists is included, at one schema call per table.
        if (options.get("includeTables") instanceof List<?> l && !l.isEmpty()) {
            tableNames = l.stream().map(String::valueOf).toList();
        } else {
            tableNames = adapter.listTables();
        }

        List<Map<String, Object>> tables = new ArrayList<>();
        for (String tableName : tableNames) {
            tables.add(adapter.schema(tableName));
        }
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("database", String.valueOf(options.getOrDefault("database", "")));
        out.put("env", String.valueOf(options.getOrDefault("env", "")));
        out.put("tables", tables);
        out.put("generatedAt", Instant.now().toString());
        return out;
    }

    // --- Migrations ---

    @SuppressWarnings("unchecked")
    public Map<String, Object> runMigration(Map<String, Object> options) {
        // Binding takes the scope from top-level product, database and env, else from the nested
        // options map, and switches migrationEngine to that scope's engine. Without a full scope,
        // the current engine's adapter is set to null.
        bindMigrationAdapter(options, options.get("options") instanceof Map<?, ?> om ? castMap(om) : null);
        // A migrations list runs the parsed definitions. Without one, the engine interprets the
        // options itself.
        if (options.get("migrations") instanceof List<?> list) {
            List<MigrationTypes.MigrationDefinition> defs = parseMigrationDefinitions(list);
            Map<String, Object> engineOptions = options.get("options") instanceof Map<?, ?> opts ? castMap(opts) : Map.of();
            Map<String, MigrationTypes.MigrationResult> res = migrationEngine.migrate(defs, engineOptions);
            return toMigrationResultMap(res);
        }
        return migrationEngine.run(options);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> rollbackMigration(Map<String, Object> options) {
        bindMigrationAdapter(options, options.get("options") instanceof Map<?, ?> om ? castMap(om) : null);
        if (options.get("migrations") instanceof List<?> list) {
            List<MigrationTypes.MigrationDefinition> defs = parseMigrationDefinitions(list);
            // count defaults to 1 when absent or non-numeric.
            int count = options.get("count") instanceof Number n ? n.intValue() : 1;
            Map<String, MigrationTypes.MigrationResult> res = migrationEngine.rollback(defs, count);
            return toMigrationResultMap(res);
        }
        return migrationEngine.rollback(options);
    }

    public List<Map<String, Object>> getMigrationHistory() {
        // Takes no scope, so a scoped migration call must come first to choose which history this
        // reads.
        return migrationEngine.history();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMigrationStatus(Map<String, Object> options) {
        bindMigrationAdapter(options, options.get("options") instanceof Map<?, ?> om ? castMap(om) : null);
        if (options.get("migrations") instanceof List<?> list) {
            List<MigrationTypes.MigrationDefinition> defs = parseMigrationDefinitions(list);
            MigrationTypes.MigrationStatusResult st = migrationEngine.getStatus(defs);
            java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
            out.put("total", st.total());
            out.put("completed", st.completed());
            out.put("pending", st.pending());
            out.put("lastApplied", st.lastApplied());
            out.put("pendingMigrations", st.pendingMigrations());
            out.put("appliedMigrations", st.appliedMigrations());
            return out;
        }
        // Without definitions, only applied is taken from the history; rolled_back and pending are
        // fixed at 0.
        List<Map<String, Object>> history = migrationEngine.history();
        return Map.of(
                "applied", history.size(),
                "rolled_back", 0,
                "pending", 0
        );
    }

    /** Builds a job descriptor for a scheduled dispatch. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> dispatch(Map<String, Object> data) {
        Map<String, Object> schedule =
                data.get("schedule") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        long now = System.currentTimeMillis();
        // start_at is epoch milliseconds or an ISO-8601 instant, and any other string makes
        // Instant.parse throw DateTimeParseException. A missing value or another type means now.
        Object startRaw = schedule.get("start_at");
        long startAt;
        if (startRaw instanceof Number n) {
            startAt = n.longValue();
        } else if (startRaw instanceof String s) {
            startAt = java.time.Instant.parse(s).toEpochMilli();
        } else {
            startAt = now;
        }
        // Any non-null cron or every makes the job recurring, even a blank or zero value.
        boolean recurring = schedule.get("cron") != null || schedule.get("every") != null;
        Long nextRun = null;
        // next_run_at is set only for a numeric every. start_at 1000 with every 60000 gives 61000.
        if (recurring && schedule.get("every") instanceof Number everyNumber) {
            nextRun = startAt + everyNumber.longValue();
        }
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("job_id", java.util.UUID.randomUUID().toString());
        // A start in the future gives scheduled. Otherwise, including a start equal to now, the
        // status is queued.
        out.put("status", startAt > now ? "scheduled" : "queued");
        out.put("scheduled_at", startAt);
        out.put("recurring", recurring);
        if (nextRun != null) {
            out.put("next_run_at", nextRun);
        }
        return out;
    }

    /**
     * Builds a job descriptor for a scheduled action dispatch; blank cron and zero or blank "every" are not recurring.
     */
    public Map<String, Object> dispatchAction(Map<String, Object> data) {
        Map<String, Object> schedule =
                data.get("schedule") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        long now = System.currentTimeMillis();
        Object startRaw = schedule.get("start_at");
        long startAt;
        if (startRaw instanceof Number n) {
            startAt = n.longValue();
        } else if (startRaw instanceof String s) {
            startAt = java.time.Instant.parse(s).toEpochMilli();
        } else {
            startAt = now;
        }
        // For example, every 0 or "0" is not recurring and "15" is. "5m" counts as recurring
        // through the parse failure.
        boolean hasCron = schedule.get("cron") != null && !String.valueOf(schedule.get("cron")).isBlank();
        boolean hasEvery = false;
        if (schedule.get("every") instanceof Number everyNumber) {
            hasEvery = everyNumber.longValue() != 0L;
        } else if (schedule.get("every") != null) {
            String every = String.valueOf(schedule.get("every")).trim();
            if (!every.isEmpty()) {
                try {
                    hasEvery = Long.parseLong(every) != 0L;
                } catch (NumberFormatException ignored) {
                    // non-numeric interval still counts as recurring
                    hasEvery = true;
                }
            }
        }
        boolean recurring = hasCron || hasEvery;
        Long nextRun = null;
        // Only a Number every is added to start_at. A string such as "15" or "5m" makes the job
        // recurring but sets no next_run_at.
        if (hasEvery && schedule.get("every") instanceof Number everyNumber) {
            nextRun = startAt + everyNumber.longValue();
        }
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("job_id", java.util.UUID.randomUUID().toString());
        out.put("status", startAt > now ? "scheduled" : "queued");
        out.put("scheduled_at", startAt);
        out.put("recurring", recurring);
        if (nextRun != null) {
            out.put("next_run_at", nextRun);
        }
        return out;
    }

    // --- Actions ---

    public void createAction(Map<String, Object> options) {
        // A tag of the form product:database:action goes to the product registry with the product
        // part removed, so shop:main:notify is stored as main:notify under shop. Any other tag
        // goes to the local ActionManager unchanged.
        ParsedProductActionTag parsed = parseProductActionTag(String.valueOf(options.getOrDefault("tag", "")));
        if (parsed != null) {
            // Works on a copy, so the caller's map keeps its full tag.
            Map<String, Object> body = new java.util.HashMap<>(options);
            body.put("tag", parsed.databaseTag + ":" + parsed.actionTag);
            productsService.createDatabaseAction(parsed.productTag, body, false);
            return;
        }
        actionManager.create(options);
    }

    public void updateAction(Map<String, Object> options) {
        ParsedProductActionTag parsed = parseProductActionTag(String.valueOf(options.getOrDefault("tag", "")));
        if (parsed != null) {
            Map<String, Object> body = new java.util.HashMap<>(options);
            body.put("tag", parsed.databaseTag + ":" + parsed.actionTag);
            productsService.updateDatabaseAction(parsed.productTag, body);
            return;
        }
        actionManager.update(options);
    }

    public Map<String, Object> fetchAction(String tag) {
        ParsedProductActionTag parsed = parseProductActionTag(tag);
        if (parsed != null) {
            Map<String, Object> out = productsService.fetchDatabaseAction(
                    parsed.productTag, parsed.databaseTag + ":" + parsed.actionTag, false);
            if (out == null) {
                return null;
            }
            // The returned tag is prefixed with the database, so a stored tag notify comes back as
            // main:notify. A missing tag falls back to the action part.
            out.put("tag", parsed.databaseTag + ":" + out.getOrDefault("tag", parsed.actionTag));
            return out;
        }
        return actionManager.fetch(tag);
    }

    public List<Map<String, Object>> fetchActions(String tag) {
        // Two or more parts route to the product registry using the first two, so shop:main lists
        // the actions of database main under shop. Parts are not checked for blanks, so shop: asks
        // for database "". A tag without a colon lists local actions.
        String[] parts = tag.split(":", -1);
        if (parts.length >= 2) {
            return productsService.fetchDatabaseActions(parts[0], parts[1]);
        }
        return actionManager.fetchAll(tag);
    }

    public void deleteAction(String tag) {
        ParsedProductActionTag parsed = parseProductActionTag(tag);
        if (parsed != null) {
            productsService.deleteDatabaseAction(parsed.productTag, parsed.databaseTag + ":" + parsed.actionTag);
            return;
        }
        actionManager.delete(tag);
    }

    public Map<String, Object> executeAction(Map<String, Object> options) {
        Map<String, Object> opts = options != null ? options : Map.of();
        String product = String.valueOf(opts.getOrDefault("product", ""));
        String database = String.valueOf(opts.getOrDefault("database", ""));
        String action = String.valueOf(opts.getOrDefault("action", ""));
        // product, database and action must all be non-blank to use a persisted action. Otherwise
        // the whole options map goes to the local ActionManager.
        if (product == null || product.isBlank() || database == null || database.isBlank()
                || action == null || action.isBlank()) {
            return actionManager.execute(opts);
        }
        // Looked up as database:action under product. A missing action raises a not-found
        // DatabaseError, and a non-map input becomes an empty map.
        Map<String, Object> persisted = fetchPersistedActionForExecute(product, database, action);
        if (persisted == null) {
            throw DatabaseError.notFoundError("Action with tag '" + database + ":" + action + "' not found");
        }
        Map<String, Object> input = opts.get("input") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return actionManager.executePersisted(persisted, database, input);
    }

    public Map<String, Object> getCurrentContext() {
        // Returns the live context map, not a copy. Returns null before any connect or after
        // disconnect.
        if (currentContextKey == null) return null;
        return connections.get(currentContextKey);
    }

    public Map<String, Object> fetchDashboard(Map<String, Object> options) {
        // Builds a new LogApiService from env on every call rather than using the one set by
        // setLogApiService. Any failure is wrapped in a DatabaseError of type QUERY_ERROR.
        LogApiService logs = new LogApiService(env);
        Map<String, Object> dashboard;
        try {
            dashboard = logs.fetchDatabaseDashboard(Map.of(
                    "product_tag", options.getOrDefault("product", ""),
                    "database_tag", options.getOrDefault("database", ""),
                    "env", options.getOrDefault("env", "")
            ), auth);
        } catch (Exception e) {
            throw new DatabaseError("Failed to fetch database dashboard: " + e,
                    DatabaseTypes.DatabaseErrorType.QUERY_ERROR, e);
        }
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        // Each metric missing from the response gets a zero default of the same shape, so dau
        // becomes {current: 0, previous: 0, change: 0}.
        out.put("dau", dashboard.getOrDefault("dau", Map.of("current", 0, "previous", 0, "change", 0)));
        out.put("wau", dashboard.getOrDefault("wau", Map.of("current", 0, "previous", 0, "change", 0)));
        out.put("mau", dashboard.getOrDefault("mau", Map.of("current", 0, "previous", 0, "change", 0)));
        out.put("totalOperations", dashboard.getOrDefault("totalOperations", 0));
        out.put("successfulOperations", dashboard.getOrDefault("successfulOperations", 0));
        out.put("failedOperations", dashboard.getOrDefault("failedOperations", 0));
        out.put("newOperationsThisWeek", dashboard.getOrDefault("newOperationsThisWeek", 0));
        out.put("avgExecutionTime", dashboard.getOrDefault("avgExecutionTime", Map.of("current", "0ms", "previous", "0ms", "change", 0)));
        out.put("activityTimeline", dashboard.getOrDefault("activityTimeline", List.of()));
        out.put("peakHours", dashboard.getOrDefault("peakHours", List.of()));
        out.put("environmentBreakdown", dashboard.getOrDefault("environmentBreakdown", List.of()));
        out.put("methodBreakdown", dashboard.getOrDefault("methodBreakdown", List.of()));
        return out;
    }

    /** Runtime trigger hooks. */
    public TriggerProcessor getTriggerProcessor() {
        return triggerProcessor;
    }

    /** Adapter for a scoped connection context ({@code product:db:env}), or null if none is registered. */
    public BaseAdapter getAdapterByContextKey(String contextKey) {
        // The adapter may be present but disconnected.
        return adapters.get(contextKey);
    }

    /** Register a trigger handler. */
    public void registerTrigger(String table, TriggerTypes.TriggerDefinition definition) {
        triggerProcessor.register(table, definition);
    }

    public void registerTriggers(List<TriggerProcessor.TableTrigger> rows) {
        triggerProcessor.registerAll(rows);
    }

    public boolean unregisterTrigger(String table, String triggerName) {
        return triggerProcessor.unregister(table, triggerName);
    }

    public List<TriggerTypes.TriggerDefinition> getTriggersForEvent(String table, TriggerTypes.TriggerEvent event) {
        return triggerProcessor.getTriggersForEvent(table, event);
    }

    public List<TriggerTypes.TriggerResult> executeTriggers(
            TriggerTypes.TriggerEvent event,
            TriggerTypes.TriggerContext context) {
        return triggerProcessor.executeTriggers(event, context);
    }

    /**
     * Execute triggers using connection partial fields (product/database/env) plus event payload.
     */
    public List<TriggerTypes.TriggerResult> executeTriggers(
            TriggerTypes.TriggerEvent event,
            Map<String, Object> connectionOptions,
            Map<String, Object> partialContext) {
        // Fills table, record and the other fields from partialContext, with env defaulting to
        // this service's env name and operation to insert.
        TriggerTypes.TriggerContext full = buildTriggerContext(event, connectionOptions, partialContext);
        return triggerProcessor.executeTriggers(event, full);
    }

    /**
     * Wire built-in {@link TriggerTypes.TriggerActionType} kinds to CRUD on the current DB connection.
     *
     * <p>Supports database_insert / database_update / database_delete / database_query. Other action kinds
     * are returned as unhandled.</p>
     */
    public void installDatabaseTriggerActionRunner() {
        // Each action runs through the public CRUD methods with the trigger context's product,
        // database and env, so it connects on demand like any other caller. A null type yields an
        // empty map, and types are matched against the enum's wire strings.
        triggerProcessor.setActionRunner((type, action, ctx) -> {
            if (type == null) {
                return Map.of();
            }
            Map<String, Object> base = new java.util.HashMap<>();
            base.put("product", ctx.product());
            base.put("database", ctx.database());
            base.put("env", ctx.env());
            String table = String.valueOf(action.getOrDefault("table", ""));
            if (TriggerTypes.TriggerActionType.DATABASE_INSERT.wire().equals(type)) {
                Map<String, Object> opts = new java.util.HashMap<>(base);
                opts.put("table", table);
                opts.put("data", action.get("data"));
                return insert(opts);
            }
            if (TriggerTypes.TriggerActionType.DATABASE_UPDATE.wire().equals(type)) {
                Map<String, Object> opts = new java.util.HashMap<>(base);
                opts.put("table", table);
                opts.put("data", action.get("data"));
                opts.put("where", action.get("where"));
                return update(opts);
            }
            if (TriggerTypes.TriggerActionType.DATABASE_DELETE.wire().equals(type)) {
                Map<String, Object> opts = new java.util.HashMap<>(base);
                opts.put("table", table);
                opts.put("where", action.get("where"));
                return delete(opts);
            }
            if (TriggerTypes.TriggerActionType.DATABASE_QUERY.wire().equals(type)) {
                Map<String, Object> opts = new java.util.HashMap<>(base);
                opts.put("table", table);
                opts.put("where", action.get("where"));
                return query(opts);
            }
            // An unknown type is reported back in the result, not thrown.
            return Map.of("unhandledActionType", type);
        });
    }

    // --- Product triggers / migrations ---

    public void createTrigger(String productId, Map<String, Object> data) {
        // Passes false for throwErrorIfExists; the three-argument overload lets the caller choose.
        productsService.createDatabaseTrigger(productId, data, false);
    }

    public void createTrigger(String productId, Map<String, Object> data, boolean throwErrorIfExists) {
        productsService.createDatabaseTrigger(productId, data, throwErrorIfExists);
    }

    public void updateTrigger(String productId, Map<String, Object> data) {
        productsService.updateDatabaseTrigger(productId, data);
    }

    public Map<String, Object> fetchTrigger(String productId, String compositeTag) {
        return productsService.fetchDatabaseTrigger(productId, compositeTag, false);
    }

    public List<Map<String, Object>> fetchTriggers(String productId, String databaseTag) {
        return productsService.fetchDatabaseTriggers(productId, databaseTag);
    }

    public void deleteTrigger(String productId, String compositeTag) {
        productsService.deleteDatabaseTrigger(productId, compositeTag);
    }

    public void createMigration(String productId, Map<String, Object> data) {
        // Passes false for throwErrorIfExists, as createTrigger does.
        productsService.createDatabaseMigration(productId, data, false);
    }

    public void createMigration(String productId, Map<String, Object> data, boolean throwErrorIfExists) {
        productsService.createDatabaseMigration(productId, data, throwErrorIfExists);
    }

    public void updateMigration(String productId, Map<String, Object> data) {
        productsService.updateDatabaseMigration(productId, data);
    }

    public Map<String, Object> fetchMigration(String productId, String compositeTag) {
        return productsService.fetchDatabaseMigration(productId, compositeTag, false);
    }

    public List<Map<String, Object>> fetchMigrations(String productId, String databaseTag) {
        return productsService.fetchDatabaseMigrations(productId, databaseTag);
    }

    public void deleteMigration(String productId, String compositeTag) {
        productsService.deleteDatabaseMigration(productId, compositeTag);
    }

    /**
     * Loads persisted database triggers for the product+database into {@link #triggerProcessor}
     * and registers each trigger on every listed table (or {@code ["*"]} when no {@code tables} filter).
     */
    public void loadTriggersFromBackend(String productId, String databaseTag) {
        // A trigger with tables [orders, users] is registered twice with the same definition, once
        // per table, and one without a tables list is registered under *. Loading again registers
        // again; what happens to duplicates is up to TriggerProcessor.
        List<Map<String, Object>> backend = productsService.fetchDatabaseTriggers(productId, databaseTag);
        for (Map<String, Object> t : backend) {
            TriggerTypes.TriggerDefinition def = backendTriggerToDefinition(t);
            List<String> tables = t.get("tables") instanceof List<?> l
                    ? l.stream().map(String::valueOf).toList()
                    : List.of();
            List<String> registerOn = tables.isEmpty() ? List.of("*") : tables;
            for (String table : registerOn) {
                registerTrigger(table, def);
            }
        }
    }

    private static TriggerTypes.TriggerDefinition backendTriggerToDefinition(Map<String, Object> t) {
        Object tagObj = t.get("tag");
        // A trigger without a tag throws NullPointerException, which ends the whole load partway
        // through.
        Objects.requireNonNull(tagObj, "tag");
        String name = String.valueOf(tagObj);
        String description = t.get("description") != null ? String.valueOf(t.get("description")) : null;
        List<TriggerTypes.TriggerEvent> events = parseTriggerEventsList(t.get("events"));
        List<String> tables = t.get("tables") instanceof List<?> l
                ? l.stream().map(String::valueOf).toList()
                : List.of();
        Map<String, Object> condition = t.get("condition") instanceof Map<?, ?> c ? castMap(c) : null;
        List<Map<String, Object>> actions = new ArrayList<>();
        Object rawActions = t.get("actions");
        if (rawActions instanceof List<?> rawList) {
            for (Object item : rawList) {
                if (item instanceof Map<?, ?> actionMap) {
                    actions.add(mergeBackendAction(castMap(actionMap)));
                }
            }
        }
        // enabled is false only for an explicit Boolean false. priority defaults to 100 when
        // absent or non-numeric.
        boolean enabled = !(t.get("enabled") instanceof Boolean b) || b;
        int priority = t.get("priority") instanceof Number n ? n.intValue() : 100;
        List<String> tags = t.get("tags") instanceof List<?> tl
                ? tl.stream().map(String::valueOf).toList()
                : List.of();
        return new TriggerTypes.TriggerDefinition(
                name, description, events, tables, condition, actions, enabled, priority, tags);
    }

    private static List<TriggerTypes.TriggerEvent> parseTriggerEventsList(Object raw) {
        // Each entry is matched case-insensitively against the events' wire names. An unknown name
        // is dropped rather than rejected, and a non-list value gives an empty list.
        List<TriggerTypes.TriggerEvent> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                String w = String.valueOf(o);
                for (TriggerTypes.TriggerEvent e : TriggerTypes.TriggerEvent.values()) {
                    if (e.wire().equalsIgnoreCase(w)) {
                        out.add(e);
                        break;
                    }
                }
            }
            return out;
        }
        return out;
    }

    /**
     * Backend may nest handler fields under {@code config}; merge so {@link TriggerProcessor} sees flat map.
     */
    private static Map<String, Object> mergeBackendAction(Map<String, Object> action) {
        // config entries go in first, and the listed top-level keys then overwrite them, so {type:
        // a, config: {table: t, type: b}} becomes {table: t, type: a}. Other top-level keys are
        // dropped.
        java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
        Object cfg = action.get("config");
        if (cfg instanceof Map<?, ?> c) {
            m.putAll(castMap(c));
        }
        for (String key : List.of("type", "name", "condition", "timing", "retry", "timeout", "continueOnError")) {
            if (action.containsKey(key)) {
                m.put(key, action.get(key));
            }
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private TriggerTypes.TriggerContext buildTriggerContext(
            TriggerTypes.TriggerEvent event,
            Map<String, Object> connectionOptions,
            Map<String, Object> partial) {
        // connectionOptions must be non-null. partial may be null, and then every field takes its
        // default: empty table and record, insert, now, and the auth user.
        Map<String, Object> p = partial != null ? partial : Map.of();
        String table = String.valueOf(p.getOrDefault("table", ""));
        String database = String.valueOf(connectionOptions.getOrDefault("database", ""));
        String envSlug = String.valueOf(connectionOptions.getOrDefault("env", env.name()));
        String product = String.valueOf(connectionOptions.getOrDefault("product", ""));
        Map<String, Object> record = p.get("record") instanceof Map<?, ?> rm ? (Map<String, Object>) rm : Map.of();
        Map<String, Object> previousRecord =
                p.get("previousRecord") instanceof Map<?, ?> pm ? (Map<String, Object>) pm : null;
        List<String> changedFields =
                p.get("changedFields") instanceof List<?> cf ? cf.stream().map(String::valueOf).toList() : null;
        String operation = String.valueOf(p.getOrDefault("operation", "insert"));
        Instant timestamp = resolveInstant(p.get("timestamp"));
        Map<String, Object> user =
                p.get("user") instanceof Map<?, ?> um ? (Map<String, Object>) um : defaultUserMap();
        Object transaction = p.get("transaction");
        Map<String, Object> metadata =
                p.get("metadata") instanceof Map<?, ?> mm ? (Map<String, Object>) mm : null;
        return new TriggerTypes.TriggerContext(
                event,
                table,
                database,
                envSlug,
                product,
                record,
                previousRecord,
                changedFields,
                operation,
                timestamp,
                user,
                transaction,
                metadata);
    }

    private Instant resolveInstant(Object raw) {
        // A number is epoch milliseconds, so 1500 is 1.5 seconds after the epoch. A non-empty
        // string must be ISO-8601 or Instant.parse throws. Anything else means now.
        if (raw instanceof java.time.Instant i) {
            return i;
        }
        if (raw instanceof Number n) {
            return Instant.ofEpochMilli(n.longValue());
        }
        if (raw instanceof String s && !s.isEmpty()) {
            return Instant.parse(s);
        }
        return Instant.now();
    }

    private Map<String, Object> defaultUserMap() {
        // Returns an id map when auth has a non-empty user id, else an empty map. This reads auth
        // directly, not the updateConfig override that getUserId honours.
        String uid = auth.userId();
        if (uid != null && !uid.isEmpty()) {
            return Map.of("id", uid);
        }
        return Map.of();
    }

    private Map<String, Object> fetchDatabaseWithBootstrap(String productTag, String databaseTag, String envSlug) {
        // A blank env returns null without a remote call. resolveDatabaseType and
        // resolveConnectTypeForInitialize then throw their not-found error.
        if (envSlug == null || envSlug.isBlank()) {
            return null;
        }
        // Each call is a remote bootstrap request. A connect makes one in mergeBootstrappedEnv and
        // may make another when the type has to be resolved.
        BootstrapModels.BootstrapDatabaseResponse boot = productsService.bootstrapDatabase(
                new BootstrapModels.BootstrapDatabaseParams(productTag, envSlug, databaseTag));
        if (boot != null && boot.database() != null && !boot.database().isEmpty()) {
            // The env's connection details ride along under database_env for the connect below.
            Map<String, Object> out = new HashMap<>(boot.database());
            out.put("database_env", boot.database_env());
            return out;
        }
        return null;
    }

    /**
     * Unit of work for runWithConnectRetry. It may run twice, the second time against the adapter
     * found after reconnecting.
     */
    @FunctionalInterface
    private interface AdapterOperation<T> {
        T run(BaseAdapter adapter);
    }

    /**
     * Connect-on-demand + one retry on connection errors.
     */
    private <T> T runWithConnectRetry(Map<String, Object> options, AdapterOperation<T> operation) {
        // A first failure whose message, or any cause's message, looks connection-related triggers
        // a full connect and one more run; a second failure of any kind propagates. Any other
        // failure propagates at once.
        BaseAdapter adapter = ensureAdapterFor(options);
        try {
            return operation.run(adapter);
        } catch (RuntimeException error) {
            if (!isConnectionError(error)) {
                throw error;
            }
            // connect logs its own initiated and outcome rows, and reuses the existing connection
            // if both the context and the adapter still report connected.
            connect(options);
            adapter = ensureAdapterFor(options);
            return operation.run(adapter);
        }
    }

    private BaseAdapter ensureAdapterFor(Map<String, Object> options) {
        // An adapter that exists but reports disconnected is connected here. registerDatabase,
        // testConnection and disconnect can leave such adapters in the map.
        String key = contextKey(options);
        BaseAdapter adapter = adapters.get(key);
        if (adapter != null && adapter.isConnected()) {
            return adapter;
        }
        // A key without a connected adapter connects here. If that still leaves it unconnected,
        // the IllegalStateException names the context key.
        connect(options);
        adapter = adapters.get(key);
        if (adapter != null && adapter.isConnected()) {
            return adapter;
        }
        throw new IllegalStateException("Database not connected for context " + key);
    }

    /**
     * Substring match on the lowercased message, walking down the cause chain. For example,
     * "socket closed" matches through closed, while "Read timed out" contains none of the needles.
     */
    private static boolean isConnectionError(Throwable error) {
        if (error == null) {
            return false;
        }
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        for (String needle : new String[]{
                "connection", "connect", "closed", "reset", "timeout", "refused", "broken pipe",
                "not connected", "eof", "network"}) {
            if (message.contains(needle)) {
                return true;
            }
        }
        return isConnectionError(error.getCause());
    }

    private void ensureConnected(Map<String, Object> options) {
        ensureAdapterFor(resolveOptions(options));
    }

    private BaseAdapter ensureConnectedAndGetAdapter(Map<String, Object> options) {
        return ensureAdapterFor(resolveOptions(options));
    }

    private SchemaManager ensureConnectedAndGetSchemaManager(Map<String, Object> options) {
        // Options are resolved once here, and the same resolved map gives the key for the lookup,
        // so the manager belongs to the key the connect check used.
        Map<String, Object> resolved = resolveOptions(options);
        ensureConnected(resolved);
        return schemaManagers.get(contextKey(resolved));
    }

    private String contextKey(Map<String, Object> options) {
        // Joins product, database and env with colons, for example shop:main:dev. Absent keys give
        // empty segments such as ::dev, and a key present with a null value gives the text null.
        return options.getOrDefault("product", "")
                + ":"
                + options.getOrDefault("database", "")
                + ":"
                + options.getOrDefault("env", "");
    }

    private DatabaseType resolveDatabaseType(Map<String, Object> options) {
        // An explicit type wins. Without one, a product and a database trigger a bootstrap lookup
        // that must succeed. Otherwise, or when the name matches no constant, the result is
        // POSTGRESQL. Matching upper-cases the text, so postgresql maps to POSTGRESQL.
        Object raw = options == null ? null : options.get("type");
        if (raw == null && options != null) {
            String product = String.valueOf(options.getOrDefault("product", ""));
            String database = String.valueOf(options.getOrDefault("database", ""));
            String env = String.valueOf(options.getOrDefault("env", ""));
            if (!product.isEmpty() && !database.isEmpty()) {
                Map<String, Object> remote = fetchDatabaseWithBootstrap(product, database, env);
                if (remote == null) {
                    throw new IllegalArgumentException(
                            "Database '" + database + "' not found for product '" + product + "'.");
                }
                raw = remote.get("type");
            }
        }
        if (raw == null) {
            return DatabaseType.POSTGRESQL;
        }
        try {
            return DatabaseType.valueOf(String.valueOf(raw).toUpperCase());
        } catch (IllegalArgumentException ex) {
            return DatabaseType.POSTGRESQL;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> safeMap(Object v) {
        // A non-map value becomes an empty immutable map, so insert still passes it through
        // preSaveProcessor as a row.
        if (v instanceof Map<?, ?> m) {
            return castMap(m);
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        // Unchecked: keys are assumed to be strings, and a non-string key fails only where it is
        // read as a String.
        return (Map<String, Object>) m;
    }

    private static TransactionTypes.TransactionOptions txOptionsFromMap(Map<String, Object> options) {
        // Missing env, product or database become empty strings, so the typed overload's Map.of
        // accepts them. timeout accepts any Number as a long, readOnly and deferrable accept only
        // real Booleans, and anything else becomes null.
        Map<String, Object> o = options != null ? options : Map.of();
        Long timeout = o.get("timeout") instanceof Number n ? n.longValue() : null;
        return new TransactionTypes.TransactionOptions(
                String.valueOf(o.getOrDefault("env", "")),
                String.valueOf(o.getOrDefault("product", "")),
                String.valueOf(o.getOrDefault("database", "")),
                o.get("isolationLevel") != null ? String.valueOf(o.get("isolationLevel")) : null,
                o.get("readOnly") instanceof Boolean b ? b : null,
                timeout,
                o.get("deferrable") instanceof Boolean b ? b : null);
    }

    @SuppressWarnings("unchecked")
    private static List<MigrationTypes.MigrationDefinition> parseMigrationDefinitions(List<?> raw) {
        // Non-map items are skipped. name defaults to tag, up and down keep only map steps, and
        // createdAt is parsed as ISO-8601 with now as the fallback, so an absent value differs
        // between calls.
        List<MigrationTypes.MigrationDefinition> out = new ArrayList<>();
        for (Object o : raw) {
            if (o instanceof Map<?, ?> mm) {
                Map<String, Object> m = castMap(mm);
                String tag = String.valueOf(m.getOrDefault("tag", ""));
                String name = String.valueOf(m.getOrDefault("name", tag));
                String description = m.get("description") != null ? String.valueOf(m.get("description")) : null;
                List<Map<String, Object>> up = m.get("up") instanceof List<?> l
                        ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                        : List.of();
                List<Map<String, Object>> down = m.get("down") instanceof List<?> l
                        ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                        : List.of();
                List<String> deps = m.get("dependencies") instanceof List<?> l
                        ? l.stream().map(String::valueOf).toList()
                        : List.of();
                Instant createdAt = Instant.now();
                if (m.get("createdAt") instanceof String s && !s.isBlank()) {
                    try {
                        createdAt = Instant.parse(s);
                    } catch (Exception ignored) {
                        // fallback now
                    }
                }
                out.add(new MigrationTypes.MigrationDefinition(tag, name, description, up, down, deps, createdAt));
            }
        }
        return out;
    }

    private static Map<String, Object> toMigrationResultMap(Map<String, MigrationTypes.MigrationResult> input) {
        // Keeps the engine's key order and omits error and executionTime when they are null.
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, MigrationTypes.MigrationResult> e : input.entrySet()) {
            MigrationTypes.MigrationResult r = e.getValue();
            java.util.LinkedHashMap<String, Object> rm = new java.util.LinkedHashMap<>();
            rm.put("success", r.success());
            rm.put("operations", r.operations());
            if (r.error() != null) {
                rm.put("error", r.error());
            }
            if (r.executionTime() != null) {
                rm.put("executionTime", r.executionTime());
            }
            out.put(e.getKey(), rm);
        }
        return out;
    }

    private void bindMigrationAdapter(Map<String, Object> primary, Map<String, Object> fallback) {
        Map<String, Object> target = hasConnectionScope(primary) ? primary : (hasConnectionScope(fallback) ? fallback : null);
        if (target == null) {
            migrationEngine.setAdapter(null);
            return;
        }
        BaseAdapter adapter = ensureConnectedAndGetAdapter(target);
        // Engines are keyed like the connection maps, so product shop, database main and env dev
        // always reuse one history.
        migrationEngine = migrationEngines.computeIfAbsent(contextKey(target), k -> new MigrationEngine());
        migrationEngine.setAdapter(adapter);
    }

    private static boolean hasConnectionScope(Map<String, Object> options) {
        if (options == null) {
            return false;
        }
        Object product = options.get("product");
        Object database = options.get("database");
        Object env = options.get("env");
        // product, database and env must all be present and non-blank.
        return product != null && !String.valueOf(product).isBlank()
                && database != null && !String.valueOf(database).isBlank()
                && env != null && !String.valueOf(env).isBlank();
    }

    /** {@code product:database:action} for persisted database actions. */
    private static ParsedProductActionTag parseProductActionTag(String tag) {
        // split with -1 keeps trailing empty parts, so shop:main: yields a blank third part and
        // returns null. Parts beyond the third are ignored, so a:b:c:d parses as a, b, c. A null
        // tag throws NullPointerException.
        String[] parts = tag.split(":", -1);
        if (parts.length >= 3 && !parts[0].isBlank() && !parts[1].isBlank() && !parts[2].isBlank()) {
            return new ParsedProductActionTag(parts[0], parts[1], parts[2]);
        }
        return null;
    }

    /** Fetches the persisted action via {@link ProductsService}; overridable hook. */
    protected Map<String, Object> fetchPersistedActionForExecute(String product, String database, String action) {
        // Subclasses can override this to supply the action without a remote call. Returning null
        // means not found.
        return productsService.fetchDatabaseAction(product, database + ":" + action, false);
    }

    private record ParsedProductActionTag(String productTag, String databaseTag, String actionTag) {}

    // --- per-context connect locking ---

    private Object monitorFor(String key) {
        // Lock objects are created on demand under the map's own lock and kept for the life of the
        // instance, so a key always gets the same monitor.
        synchronized (connectMonitors) {
            return connectMonitors.computeIfAbsent(key, k -> new Object());
        }
    }

    private static Object sharedMonitorFor(String key) {
        synchronized (sharedConnectMonitors) {
            return sharedConnectMonitors.computeIfAbsent(key, k -> new Object());
        }
    }

    private static Map<String, Object> awaitConnectFuture(CompletableFuture<Map<String, Object>> future) {
        try {
            // join wraps failures in CompletionException. A runtime cause is rethrown as it is, so
            // callers see the connect's own exception, while any other cause is wrapped in a
            // RuntimeException.
            return future.join();
        } catch (java.util.concurrent.CompletionException ce) {
            Throwable cause = ce.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(cause != null ? cause : ce);
        }
    }

    private static SharedConnectionEntry awaitSharedConnectFuture(
            CompletableFuture<SharedConnectionEntry> future) {
        // Same unwrapping as awaitConnectFuture, for shared entries.
        try {
            return future.join();
        } catch (java.util.concurrent.CompletionException ce) {
            Throwable cause = ce.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(cause != null ? cause : ce);
        }
    }

    private static String getSharedConnectionKey(String workspaceId, String product, String database, String env) {
        return workspaceId + ":" + product + ":" + database + ":" + env;
    }

    private DatabaseType resolveConnectTypeForInitialize(String contextKey, Map<String, Object> config) {
        // An adapter already under the key decides the type, so a type in a later config cannot
        // replace it.
        BaseAdapter existing = adapters.get(contextKey);
        if (existing != null) {
            return existing.getDatabaseType();
        }
        Object rawType = config.get("type");
        if (rawType != null) {
            return resolveDatabaseType(config);
        }
        String product = String.valueOf(config.getOrDefault("product", ""));
        String database = String.valueOf(config.getOrDefault("database", ""));
        // Without a product no remote lookup is possible, so the call fails and names the
        // database.
        if (product.isEmpty()) {
            throw new IllegalArgumentException(
                    "Database '" + database + "' not found locally. Please provide 'product' to fetch from remote.");
        }
        Map<String, Object> dbConfig =
                fetchDatabaseWithBootstrap(product, database, String.valueOf(config.getOrDefault("env", "")));
        if (dbConfig == null) {
            throw new IllegalArgumentException(
                    "Database '" + database + "' not found for product '" + product + "'.");
        }
        Object remoteType = dbConfig.get("type");
        if (remoteType != null) {
            // The remote type is written into the resolved copy of the config, so the new context
            // and later steps see it.
            config.put("type", remoteType);
        }
        return resolveDatabaseType(config);
    }

    /** Puts each entry of the env the platform holds for the database where config has none. */
    private void mergeBootstrappedEnv(Map<String, Object> config) {
        String product = String.valueOf(config.getOrDefault("product", ""));
        // Without a product no lookup is made. Null values in the platform env are skipped, and
        // values the caller gave always win over it.
        if (product.isEmpty()) {
            return;
        }
        Map<String, Object> dbConfig = fetchDatabaseWithBootstrap(product,
                String.valueOf(config.getOrDefault("database", "")), String.valueOf(config.getOrDefault("env", "")));
        if (dbConfig != null && dbConfig.get("database_env") instanceof Map<?, ?> envCfg) {
            envCfg.forEach((k, v) -> {
                if (v != null) config.putIfAbsent(String.valueOf(k), v);
            });
        }
    }

    // --- structured connect logs ---

    private static Map<String, Object> connectLogData(
            String databaseTag, String envSlug, String operation, Boolean connected, String error) {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("database", databaseTag);
        data.put("env", envSlug);
        data.put("operation", operation);
        // connected and error are added only when non-null, so the initiated row carries neither.
        if (connected != null) {
            data.put("connected", connected);
        }
        if (error != null) {
            data.put("error", error);
        }
        return data;
    }

    private void emitDebouncedConnectLog(
            String logKey,
            ConnectLogDebouncer.Bucket bucket,
            String productTag,
            String databaseTag,
            String envSlug,
            String processId,
            String message,
            String status,
            boolean successfulExecution,
            boolean failedExecution,
            Long startMs,
            Long endMs,
            Map<String, Object> data) {
        LogApiService logs = logApiService;
        // Nothing is sent without a LogApiService, or when the debouncer suppresses this key and
        // bucket.
        if (logs == null) {
            return;
        }
        if (!connectLogDebouncer.shouldEmit(logKey, bucket)) {
            return;
        }
        try {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("product_tag", productTag);
            row.put("workspace_id", auth.workspaceId());
            row.put("env", envSlug);
            row.put("app_env", envSlug);
            row.put("process_id", processId);
            // type and status go through LogRows normalization, and data is stringified the same
            // way.
            row.put("type", LogRows.normalizeType("DATABASE"));
            row.put("parent_tag", databaseTag);
            row.put("child_tag", "connect");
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
            // latency is end minus start, so 1000 and 1250 give 250. The initiated row has no end
            // and therefore no latency.
            if (startMs != null && endMs != null) {
                row.put("latency", endMs - startMs);
            }
            if (data != null) {
                row.put("data", LogRows.stringifyData(data));
            }
            List<Map<String, Object>> batch = List.of(row);
            RequestContext authCopy = auth;
            // Sent on CompletableFuture's default async executor without waiting, so the connect
            // call never blocks on logging, and any send failure is dropped.
            CompletableFuture.runAsync(() -> {
                try {
                    logs.logData(batch, authCopy);
                } catch (RuntimeException ignored) {
                    // swallow — logging must never fail the SDK call
                }
            });
        } catch (RuntimeException e) {
            // A failure while building the row is only logged at debug level and never reaches the
            // caller.
            LOG.debug("Database connect log emit failed: {}", e.toString(), e);
        }
    }

}
