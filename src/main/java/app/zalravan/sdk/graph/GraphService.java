/*
 * Routes graph-database work for one workspace through adapters held per context, where a context
 * is keyed by product, graph tag and env joined with colons. Graph definitions are written
 * remotely through ProductsService and mirrored in a local map. connect enriches its options from
 * runtime defaults and bootstrap, records a context map, and creates or reuses the adapter and
 * transaction manager for that key. Node, relationship, query and schema calls first run
 * ensureConnected, which also moves currentContextKey, and then call the adapter for that key, so
 * no-argument calls act on whichever context was touched last. Scheduled dispatch turns a request
 * into a job tag and body, then runs it inline, enqueues it or does neither, and can record the
 * execution; processor callbacks parse those payloads back into the same operations.
 */
package app.zalravan.sdk.graph;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.core.observability.ConnectLogDebouncer;
import app.zalravan.sdk.core.observability.LogRows;
import app.zalravan.sdk.core.observability.OperationLog;
import app.zalravan.sdk.graph.actions.GraphActionManager;
import app.zalravan.sdk.graph.adapters.BaseGraphAdapter;
import app.zalravan.sdk.graph.adapters.GraphAdapterFactory;
import app.zalravan.sdk.graph.transactions.GraphTransactionManager;
import app.zalravan.sdk.graph.types.GraphTypes;
import app.zalravan.sdk.graph.utils.GraphError;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.secrets.SecretsService;
import app.zalravan.sdk.secrets.SecretsTypes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphService {

    private static final Logger LOG = LoggerFactory.getLogger(GraphService.class);

    /**
     * Each flag is enabled only by the Boolean value true under its key in the SDK config; a
     * string "true" or any other value leaves it off.
     */
    public static final String CONFIG_ENSURE_GRAPH_JOBS = "ensure_graph_jobs";
    public static final String CONFIG_RECORD_JOB_EXECUTION = "record_job_execution";
    public static final String CONFIG_SYNCHRONOUS_GRAPH_DISPATCH = "synchronous_graph_dispatch";

    /**
     * Selects the family a scheduled job belongs to: it decides the "graph-operation:" or
     * "graph-action:" tag prefix, the job type string sent to the queue and the recorder, and
     * whether the payload carries an operation or an event name.
     */
    protected enum ScheduledGraphDispatchChannel {
        GRAPH_OPERATION,
        GRAPH_ACTION,
    }

    private final EnvType env;
    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApi;
    /**
     * Filled by updateConfig and read by the dispatch path for the three CONFIG_ flags; as a
     * ConcurrentHashMap it rejects null keys and values, so putAll from updateConfig throws
     * NullPointerException on either.
     */
    private final Map<String, Object> graphSdkConfig = new ConcurrentHashMap<>();

    /** Keyed by {@code product:graph:env}. */
    private final Map<String, Map<String, Object>> connections = new java.util.HashMap<>();
    /**
     * Local copies of graph definitions keyed only by graph tag, so the same tag under two
     * products shares one entry; create replaces it, update merges into it, delete removes it.
     */
    private final Map<String, Map<String, Object>> localConfigs = new ConcurrentHashMap<>();
    /**
     * Shares its keys with connections and transactionManagers; an entry here survives disconnect
     * and closeAll and is removed only by delete, so a later ensureConnected reuses the same
     * adapter object.
     */
    private final Map<String, BaseGraphAdapter> adapters = new java.util.HashMap<>();
    /**
     * One manager per context key, created on first connect or transaction; commit and rollback
     * find the owner by scanning all of them for the transaction id.
     */
    private final Map<String, GraphTransactionManager> transactionManagers = new java.util.HashMap<>();
    private final GraphAdapterFactory adapterFactory = new GraphAdapterFactory();
    /**
     * Action definitions live in this manager and are looked up by the graph tag that each action
     * method resolves.
     */
    private final GraphActionManager graphActionManager = new GraphActionManager();

    /**
     * Written from outside through setGraphJobQueueAdapter; when it is null and synchronous
     * dispatch is off, dispatch enqueues nothing yet still reports the job as queued or scheduled.
     */
    private volatile JobsService.JobQueueAdapter graphJobQueueAdapter;
    /**
     * Set by a successful connect and by every ensureConnected, cleared by disconnect and
     * closeAll; statistics, listings, the no-argument schema snapshot, node and relationship CRUD
     * and beginTransaction all act on the context it names.
     */
    private String currentContextKey;
    /** Debounces duplicate connect-phase log rows. */
    private final ConnectLogDebouncer connectLogDebouncer = new ConnectLogDebouncer();

    /** Emits best-effort operation telemetry. */
    private volatile LogApiService logApiService;

    /**
     * When null, resolveOptions only copies the caller's options; when set, it merges them with
     * defaults and the current context.
     */
    private RuntimeDefaults runtimeDefaults;

    /**
     * Builds its own ProductsService and ProcessorApiService from the same env and auth.
     */
    public GraphService(EnvType env, RequestContext auth) {
        this(env, auth, new ProductsService(env, auth), new ProcessorApiService(env));
    }

    public GraphService(EnvType env, RequestContext auth, ProductsService productsService) {
        this(env, auth, productsService, new ProcessorApiService(env));
    }

    public GraphService(
            EnvType env,
            RequestContext auth,
            ProductsService productsService,
            ProcessorApiService processorApi) {
        this.env = env;
        this.auth = auth;
        // env and auth are not null-checked, though getConfig, connect logging and job recording
        // dereference them; the two services are required at construction.
        this.productsService = Objects.requireNonNull(productsService);
        this.processorApi = Objects.requireNonNull(processorApi);
    }

    /** Optional SDK-level config (e.g. {@link #CONFIG_ENSURE_GRAPH_JOBS}); merges by key. */
    public void updateConfig(Map<String, Object> config) {
        // A null or empty map is ignored; keys merge one by one, so a later call overwrites only
        // the keys it names and nothing is ever removed.
        if (config != null && !config.isEmpty()) {
            graphSdkConfig.putAll(config);
        }
    }

    public void setLogApiService(LogApiService logApiService) {
        this.logApiService = logApiService;
    }

    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    /** The active connection context, or null if there is none. */
    public Map<String, Object> getCurrentContext() {
        // Returns the live context map stored in connections, so later changes by disconnect or
        // closeAll show through any reference a caller kept.
        if (currentContextKey == null) return null;
        return connections.get(currentContextKey);
    }

    private Map<String, Object> resolveOptions(Map<String, Object> config) {
        // Without runtime defaults a fresh mutable HashMap copy is returned, which callers such as
        // mergeOperationOptions rely on when they add keys; a null config becomes an empty map.
        if (runtimeDefaults == null) {
            return new java.util.HashMap<>(config != null ? config : Map.of());
        }
        // The shape of the merge is decided by RuntimeDefaults, with the current context passed in
        // as a source.
        return runtimeDefaults.merge(config, getCurrentContext());
    }

    /**
     * Package-private hook that swaps the debouncer's clock so connect-log suppression windows can
     * be driven by a test.
     */
    void setClockForTest(LongSupplier clock) {
        connectLogDebouncer.withClock(clock);
    }

    /**
     * Returns an unmodifiable copy of the SDK-level graph settings patched via {@link #updateConfig(Map)}, plus
     * {@code env}, {@code workspace_id}, and {@code redisson_graph_queue} ({@code true} when a graph job queue
     * adapter is set).
     */
    public Map<String, Object> getConfig() {
        // SDK config entries are copied last, so a config key named env, workspace_id or
        // redisson_graph_queue overrides the computed value; for example
        // updateConfig(Map.of("env", "x")) makes getConfig report env "x".
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("env", env.name());
        out.put("workspace_id", auth.workspaceId());
        // True only while a queue adapter is set; the key name does not check which queue
        // implementation it is.
        out.put("redisson_graph_queue", graphJobQueueAdapter != null);
        out.putAll(graphSdkConfig);
        return Collections.unmodifiableMap(out);
    }

    public void setGraphJobQueueAdapter(JobsService.JobQueueAdapter graphJobQueueAdapter) {
        this.graphJobQueueAdapter = graphJobQueueAdapter;
    }

    // ========== Config CRUD ==========

    public void create(Map<String, Object> graphConfig, String productTag) {
        Objects.requireNonNull(graphConfig, "graphConfig");
        // A missing tag yields "" and fails the blank check, but a tag key mapped to null yields
        // the string "null", which passes it.
        String graphTag = String.valueOf(graphConfig.getOrDefault("tag", ""));
        if (graphTag.isBlank()) {
            throw GraphError.validationError("Graph tag is required", Map.of("field", "tag"));
        }
        // With a product tag the product must resolve first, so an unknown product throws before
        // anything is written remotely or locally; without one the graph exists only in this
        // service's local map.
        if (productTag != null && !productTag.isBlank()) {
            String pid = productsService.resolveProductIdByTag(productTag);
            if (pid == null || pid.isBlank()) {
                throw GraphError.configurationError("Product not found: " + productTag, null);
            }
            productsService.createGraph(productTag, graphConfig);
        }
        // The stored copy holds the caller's entries with tag forced to its string form; the
        // caller's own map is not kept.
        Map<String, Object> stored = new LinkedHashMap<>(graphConfig);
        stored.put("tag", graphTag);
        localConfigs.put(graphTag, stored);
        // Also warm an adapter slot keyed by a best-effort env resolution.
        String key = contextKey(Map.of("product", productTag != null ? productTag : "", "graph", graphTag, "env", graphConfig.getOrDefault("env", "prd")));
        // Without a type entry the adapter defaults to Neo4j; the env part of the slot key
        // defaults to "prd", so product "shop" and tag "g1" with no env warm the slot
        // "shop:g1:prd".
        GraphTypes.GraphType type = resolveGraphType(graphConfig);
        // The factory receives the full graph config plus product, graph and env hints, each added
        // only when the config lacks it.
        LinkedHashMap<String, Object> hints = new LinkedHashMap<>(graphConfig);
        hints.putIfAbsent("product", productTag != null ? productTag : "");
        hints.putIfAbsent("graph", graphTag);
        hints.putIfAbsent("env", graphConfig.getOrDefault("env", "prd"));
        // An adapter already in that slot is kept, so create never replaces a cached adapter; the
        // adapter placed here is created but not connected.
        adapters.putIfAbsent(key, adapterFactory.create(type, hints));
    }

    public List<Map<String, Object>> fetchConfigs(String productTag) {
        // Delegates to the product's "graph" components; a null reply becomes an immutable empty
        // list.
        List<Map<String, Object>> out = productsService.fetchProductComponents(productTag, "graph");
        return out == null ? Collections.emptyList() : out;
    }

    public Map<String, Object> fetchConfig(String productTag, String graphTag) {
        return productsService.fetchProductComponentByTag(productTag, "graph", graphTag);
    }

    private Map<String, Object> fetchConfigWithBootstrap(String productTag, String graphTag, String envSlug) {
        // Returns null when no env is given or when bootstrap yields no graph section; the keyed
        // getSchemaSnapshot treats null as a request for an empty snapshot.
        if (envSlug == null || envSlug.isBlank()) {
            return null;
        }
        var boot =
                productsService.bootstrapGraph(
                        new app.zalravan.sdk.api.services.model.BootstrapModels.BootstrapGraphParams(
                                productTag, envSlug, graphTag));
        if (boot == null || boot.graph() == null || boot.graph().isEmpty()) {
            return null;
        }
        return boot.graph();
    }

    /**
     * If the config has no {@code type}, resolves it (and missing env connection fields) via bootstrap.
     */
    private Map<String, Object> enrichConnectConfigFromBootstrap(Map<String, Object> config) {
        if (config == null) return config;
        // A type key counts even when its value is null, and then no bootstrap call is made; the
        // same happens when any of product, graph or env is blank.
        if (config.containsKey("type")) return config;

        String productTag = String.valueOf(config.getOrDefault("product", ""));
        String graphTag = String.valueOf(config.getOrDefault("graph", ""));
        String envSlug = String.valueOf(config.getOrDefault("env", ""));
        if (productTag.isBlank() || graphTag.isBlank() || envSlug.isBlank()) {
            return config;
        }

        var boot =
                productsService.bootstrapGraph(
                        new app.zalravan.sdk.api.services.model.BootstrapModels.BootstrapGraphParams(
                                productTag, envSlug, graphTag));
        if (boot == null || boot.graph() == null || boot.graph().isEmpty()) {
            return config;
        }

        // Work is done on a copy, so the caller's config map is left as it was.
        Map<String, Object> merged = new LinkedHashMap<>(config);
        if (boot.graph().get("type") != null) {
            merged.put("type", boot.graph().get("type"));
        }

        // When a SecretsService is registered the env block is passed through its resolve with the
        // env slug; otherwise the raw block is used as is.
        if (boot.graph_env() != null) {
            // connection_url is stored as a $Secret{..} reference (CloudComponentEnvProcessor).
            Map<String, Object> envCfg = SecretsService.getSecretsService() == null ? boot.graph_env()
                    : SecretsService.getSecretsService().resolve(boot.graph_env(), new SecretsTypes.ResolveSecretsOptions(null, envSlug)).value();
            // Environment fields fill only keys the caller did not set, so explicit options win
            // over bootstrap values.
            for (String key :
                    new String[] {
                        "connection_url", "username", "password", "database", "graphName", "region"
                    }) {
                if (envCfg.get(key) != null && !merged.containsKey(key)) {
                    merged.put(key, envCfg.get(key));
                }
            }
            // connection_url is also mirrored under connectionUrl, again only when absent, so both
            // spellings end up in the merged options.
            if (envCfg.get("connection_url") != null && !merged.containsKey("connectionUrl")) {
                merged.put("connectionUrl", envCfg.get("connection_url"));
            }
        }
        return merged;
    }

    public List<Map<String, Object>> fetchAllGraphs(String productTag) {
        return fetchConfigs(productTag);
    }

    public Map<String, Object> fetchGraphByTag(String productTag, String graphTag) {
        return fetchConfig(productTag, graphTag);
    }

    public List<Map<String, Object>> fetchAll(String productTag) {
        return fetchConfigs(productTag);
    }

    /**
     * Argument order is graph tag first, unlike fetchConfig, which takes the product tag first.
     */
    public Map<String, Object> fetch(String graphTag, String productTag) {
        return fetchConfig(productTag, graphTag);
    }

    public void update(String graphTag, Map<String, Object> updates, String productTag) {
        Objects.requireNonNull(graphTag, "graphTag");
        // A null updates map is treated as empty; with a product tag the remote update is then
        // sent with an empty body.
        Map<String, Object> patch = updates != null ? updates : Map.of();
        if (productTag != null && !productTag.isBlank()) {
            String pid = productsService.resolveProductIdByTag(productTag);
            if (pid == null || pid.isBlank()) {
                throw GraphError.configurationError("Product not found: " + productTag, null);
            }
            // Only name, description, type and envs are forwarded remotely; other patch keys stay
            // local.
            Map<String, Object> partial = new LinkedHashMap<>();
            for (String k : new String[] {"name", "description", "type", "envs"}) {
                if (patch.containsKey(k)) partial.put(k, patch.get(k));
            }
        // newTag is preferred over new_tag when both are present, and either becomes the remote
        // tag field.
        if (patch.containsKey("newTag")) {
            partial.put("tag", patch.get("newTag"));
        } else if (patch.containsKey("new_tag")) {
            partial.put("tag", patch.get("new_tag"));
        }
            productsService.updateGraph(productTag, graphTag, partial);
        }
        Map<String, Object> existing = localConfigs.get(graphTag);
        // Without a product tag the graph must already be known locally; with a product tag a
        // missing local entry is simply started from the patch.
        if (existing == null && (productTag == null || productTag.isBlank())) {
            throw GraphError.notFoundError("Graph '" + graphTag + "' not found");
        }
        Map<String, Object> merged = new LinkedHashMap<>(existing != null ? existing : Map.of());
        // The whole patch, newTag or new_tag included, is merged locally, but tag is reset to
        // graphTag, so the local entry is not renamed and stays under the old key.
        merged.putAll(patch);
        merged.put("tag", graphTag);
        localConfigs.put(graphTag, merged);

        // Reconcile connection contexts against updated envs (only update already-connected envs).
        Object envsRaw = patch.get("envs");
        if (envsRaw instanceof java.util.List<?> envsList) {
            // The product for the context key comes from the argument, or else from a product
            // entry in the local config, which is "" when none was stored.
            String product = productTag != null && !productTag.isBlank() ? productTag : String.valueOf(merged.getOrDefault("product", ""));
            for (Object e : envsList) {
                // Entries that are not maps are skipped; an env without slug gives "" as its part
                // of the key.
                if (!(e instanceof Map<?, ?> envRaw)) continue;
                Map<String, Object> envConfig = castMap(envRaw);
                String envSlug = String.valueOf(envConfig.getOrDefault("slug", ""));
                String connKey = contextKey(Map.of("product", product, "graph", graphTag, "env", envSlug));
                Map<String, Object> existingCtx = connections.get(connKey);
                if (existingCtx == null) continue; // defer creation to connect()
                // The context map is replaced with a modified copy; adapters is not touched here,
                // so the adapter for that key is not reconnected.
                Map<String, Object> updatedCtx = new java.util.HashMap<>(existingCtx);
                // The env's connection_url is stored as connectionUrl in the context; the other
                // four fields keep their names.
                if (envConfig.containsKey("connection_url")) updatedCtx.put("connectionUrl", envConfig.get("connection_url"));
                if (envConfig.containsKey("database")) updatedCtx.put("database", envConfig.get("database"));
                if (envConfig.containsKey("graphName")) updatedCtx.put("graphName", envConfig.get("graphName"));
                if (envConfig.containsKey("username")) updatedCtx.put("username", envConfig.get("username"));
                if (envConfig.containsKey("password")) updatedCtx.put("password", envConfig.get("password"));
                connections.put(connKey, updatedCtx);
            }
        }
    }

    public void delete(String graphTag, String productTag) {
        // The remote delete runs only when the product resolves; an unknown product is skipped
        // silently rather than raising as create and update do.
        if (productTag != null && !productTag.isBlank()) {
            String pid = productsService.resolveProductIdByTag(productTag);
            if (pid != null && !pid.isBlank()) {
                productsService.deleteGraph(pid, graphTag);
            }
        }
        localConfigs.remove(graphTag);
        // The trailing colon keeps graph "g" from matching "g2"; with product "shop" and tag "g"
        // the prefix "shop:g:" matches every env of that graph, and a null product gives ":g:",
        // matching contexts made without a product.
        String keyPrefix = (productTag != null ? productTag : "") + ":" + graphTag + ":";
        // Open transactions are rolled back before their adapters disconnect.
        transactionManagers.forEach((k, tm) -> { if (k.startsWith(keyPrefix)) tm.rollbackAll(); });
        adapters.forEach((k, a) -> {
            if (!k.startsWith(keyPrefix)) return;
            // Disconnect failures are logged at debug and ignored, so cleanup of the remaining
            // adapters and maps still runs.
            try { a.disconnect(); } catch (Exception err) { LOG.debug("Graph adapter disconnect during delete failed: {}", err.toString(), err); }
        });
        // currentContextKey is not cleared here; if it named a deleted context, the no-argument
        // methods then fail with "Adapter not found".
        adapters.keySet().removeIf(k -> k.startsWith(keyPrefix));
        connections.keySet().removeIf(k -> k.startsWith(keyPrefix));
        transactionManagers.keySet().removeIf(k -> k.startsWith(keyPrefix));
    }

    // ========== Connections ==========

    public Map<String, Object> connect(Map<String, Object> config) {
        // Runtime defaults are applied first, then bootstrap may add type and connection fields,
        // so the adapter receives the fully enriched map.
        Map<String, Object> resolved = enrichConnectConfigFromBootstrap(resolveOptions(config));
        String productTag = String.valueOf(resolved.getOrDefault("product", ""));
        String graphTag = String.valueOf(resolved.getOrDefault("graph", ""));
        String envSlug = String.valueOf(resolved.getOrDefault("env", ""));
        // The debouncer key is built from product, graph and env, so repeated connects to one
        // context share suppression.
        String logKey = ConnectLogDebouncer.key(productTag, graphTag, envSlug);
        long start = System.currentTimeMillis();
        // One process id ties the initiated row to its success or failed row.
        String processId = "graph_connect_" + java.util.UUID.randomUUID();

        emitDebouncedConnectLog(
                logKey,
                ConnectLogDebouncer.Bucket.INITIATED,
                productTag,
                graphTag,
                envSlug,
                processId,
                "Graph connect - initiated",
                "PROCESSING",
                false,
                false,
                start,
                null,
                connectLogData(graphTag, envSlug, "connect", null, null));

        String key = contextKey(resolved);
        // Any earlier context for this key is replaced, dropping fields update() had written into
        // it; the new map is stored as connected before the adapter connects, and on failure the
        // same object is flipped to false.
        Map<String, Object> ctx = new java.util.HashMap<>();
        ctx.put("graph", resolved.get("graph"));
        ctx.put("env", resolved.get("env"));
        ctx.put("product", resolved.get("product"));
        ctx.put("connected", true);
        ctx.put("connectedAt", java.time.Instant.now().toString());
        connections.put(key, ctx);

        try {
            // An adapter already cached for the key is reused even if the enriched type differs;
            // the factory runs only for a key with no adapter.
            BaseGraphAdapter adapter = adapters.computeIfAbsent(key, k -> adapterFactory.create(resolveGraphType(resolved), resolved));
            adapter.connect(resolved);
            // An existing transaction manager is kept and re-pointed at the current adapter
            // instead of being replaced.
            transactionManagers.compute(key, (k, existing) -> {
                if (existing == null) return new GraphTransactionManager(adapter);
                existing.setAdapter(adapter);
                return existing;
            });
            // The current context moves only after the adapter connects without error.
            currentContextKey = key;

            long end = System.currentTimeMillis();
            emitDebouncedConnectLog(
                    logKey,
                    ConnectLogDebouncer.Bucket.SUCCESS,
                    productTag,
                    graphTag,
                    envSlug,
                    processId,
                    "Graph connect - success",
                    "SUCCESS",
                    true,
                    false,
                    start,
                    end,
                    connectLogData(graphTag, envSlug, "connect", true, null));

            // The returned context is the live map held in connections, so a later disconnect also
            // changes what the caller holds; Map.of makes only the outer map immutable.
            return Map.of("success", true, "context", ctx);
        } catch (RuntimeException error) {
            // Only unchecked exceptions are caught; they are logged as FAIL with their message and
            // rethrown unchanged.
            ctx.put("connected", false);
            long end = System.currentTimeMillis();
            emitDebouncedConnectLog(
                    logKey,
                    ConnectLogDebouncer.Bucket.FAILED,
                    productTag,
                    graphTag,
                    envSlug,
                    processId,
                    "Graph connect - failed",
                    "FAIL",
                    false,
                    true,
                    start,
                    end,
                    connectLogData(graphTag, envSlug, "connect", false, error.getMessage()));
            throw error;
        }
    }

    /**
     * connected and error are left out of the data when null, so the initiated row carries only
     * graph, env and operation.
     */
    private static Map<String, Object> connectLogData(
            String graphTag, String envSlug, String operation, Boolean connected, String error) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("graph", graphTag);
        data.put("env", envSlug);
        data.put("operation", operation);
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
            String graphTag,
            String envSlug,
            String processId,
            String message,
            String status,
            boolean successfulExecution,
            boolean failedExecution,
            Long startMs,
            Long endMs,
            Map<String, Object> data) {
        // The volatile field is read once into a local; without a service nothing is logged and
        // the debouncer is not consulted.
        LogApiService logs = logApiService;
        if (logs == null) {
            return;
        }
        // Asked per key and bucket, so the initiated, success and failed rows for one context are
        // decided separately.
        if (!connectLogDebouncer.shouldEmit(logKey, bucket)) {
            return;
        }
        try {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("product_tag", productTag);
            row.put("workspace_id", auth.workspaceId());
            row.put("env", envSlug);
            // env and app_env both carry the env slug.
            row.put("app_env", envSlug);
            row.put("process_id", processId);
            row.put("type", LogRows.normalizeType("GRAPH"));
            row.put("parent_tag", graphTag);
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
            // Latency is set only when both times are known: start 1000 and end 1250 give 250; the
            // initiated row has no end and so no latency.
            if (startMs != null && endMs != null) {
                row.put("latency", endMs - startMs);
            }
            if (data != null) {
                row.put("data", LogRows.stringifyData(data));
            }
            LogRows.applyTiming(row, startMs, endMs);
            logs.logData(java.util.List.of(row), auth);
        } catch (RuntimeException e) {
            // Telemetry failures are logged at debug and swallowed, so logging never changes the
            // outcome of connect.
            LOG.debug("Graph connect log emit failed: {}", e.toString(), e);
        }
    }

    public Map<String, Object> testConnection(Map<String, Object> config) {
        // The key and adapter type come from the raw config, without runtime defaults or
        // bootstrap, and no context is recorded, so currentContextKey is unchanged; a later
        // connect with the same key reuses this cached adapter.
        BaseGraphAdapter adapter =
                adapters.computeIfAbsent(contextKey(config), k -> adapterFactory.create(resolveGraphType(config), config));
        return adapter.testConnection(config);
    }

    public void disconnect() {
        // Acts only on the current context; other connected contexts stay as they are.
        if (currentContextKey == null) return;
        BaseGraphAdapter adapter = adapters.get(currentContextKey);
        if (adapter != null) {
            GraphTransactionManager tm = transactionManagers.get(currentContextKey);
            // Transactions are rolled back before the adapter disconnects; an adapter exception
            // here propagates and leaves currentContextKey set.
            if (tm != null) tm.rollbackAll();
            adapter.disconnect();
        }
        // The adapter stays cached while the connected flag goes false, so the next keyed
        // operation on this context calls connect again.
        Map<String, Object> ctx = connections.get(currentContextKey);
        if (ctx != null) ctx.put("connected", false);
        currentContextKey = null;
    }

    public void closeAll() {
        // Every manager is rolled back first, then each adapter disconnects with failures logged
        // and ignored; adapters and contexts stay in their maps, marked not connected.
        for (GraphTransactionManager tm : transactionManagers.values()) tm.rollbackAll();
        for (Map.Entry<String, BaseGraphAdapter> e : adapters.entrySet()) {
            try { e.getValue().disconnect(); } catch (Exception err) { LOG.debug("Graph adapter disconnect during closeAll failed: {}", err.toString(), err); }
            Map<String, Object> ctx = connections.get(e.getKey());
            if (ctx != null) ctx.put("connected", false);
        }
        currentContextKey = null;
    }

    // ========== Node CRUD ==========

    public Map<String, Object> createNode(Map<String, Object> options) {
        // Timing starts before ensureConnected, so a connect failure is reported as a failed
        // createNode row whose latency includes the connect attempt.
        long start = System.currentTimeMillis();
        String product = String.valueOf(options.getOrDefault("product", ""));
        String graphTag = String.valueOf(options.getOrDefault("graph", ""));
        String env = String.valueOf(options.getOrDefault("env", ""));
        try {
            // ensureConnected sets currentContextKey, which the adapter lookup below relies on.
            ensureConnected(options);
            @SuppressWarnings("unchecked")
            Map<String, Object> node = new java.util.HashMap<>((Map<String, Object>) options.getOrDefault("node", options));
            Map<String, Object> created =
                    adapters.get(currentContextKey).createNode(node);
            long end = System.currentTimeMillis();
            // Each emitted row carries its own random process id, separate from any other row.
            OperationLog.emit(
                    logApiService,
                    auth,
                    "GRAPH",
                    product,
                    graphTag,
                    env,
                    "createNode",
                    "createNode",
                    java.util.UUID.randomUUID().toString(),
                    "SUCCESS",
                    true,
                    false,
                    start,
                    end,
                    Map.of("graph", graphTag, "env", env, "operation", "createNode"));
            return Map.of("created", true, "node", created);
        } catch (RuntimeException e) {
            long end = System.currentTimeMillis();
            OperationLog.emit(
                    logApiService,
                    auth,
                    "GRAPH",
                    product,
                    graphTag,
                    env,
                    "createNode",
                    "createNode",
                    java.util.UUID.randomUUID().toString(),
                    "FAIL",
                    false,
                    true,
                    start,
                    end,
                    Map.of("graph", graphTag, "env", env, "operation", "createNode", "error", String.valueOf(e)));
            throw e;
        }
    }

    public Map<String, Object> findNodes(Map<String, Object> options) {
        long start = System.currentTimeMillis();
        String product = String.valueOf(options.getOrDefault("product", ""));
        String graphTag = String.valueOf(options.getOrDefault("graph", ""));
        String env = String.valueOf(options.getOrDefault("env", ""));
        try {
            ensureConnected(options);
            @SuppressWarnings("unchecked")
            Map<String, Object> where = options.get("where") instanceof Map<?, ?> w ? castMap(w) : new java.util.HashMap<>();
            // The labels option filters as a "labels" entry of where does.
            if (options.get("labels") != null) where.put("labels", options.get("labels"));
            // The where map is a fresh copy, so adding labels does not alter the caller's options;
            // the count in the success row is the number of returned nodes.
            List<Map<String, Object>> nodes = adapters.get(currentContextKey).findNodes(where);
            long end = System.currentTimeMillis();
            OperationLog.emit(
                    logApiService,
                    auth,
                    "GRAPH",
                    product,
                    graphTag,
                    env,
                    "findNodes",
                    "findNodes",
                    java.util.UUID.randomUUID().toString(),
                    "SUCCESS",
                    true,
                    false,
                    start,
                    end,
                    Map.of("graph", graphTag, "env", env, "operation", "findNodes", "count", nodes.size()));
            return Map.of("nodes", nodes);
        } catch (RuntimeException e) {
            long end = System.currentTimeMillis();
            OperationLog.emit(
                    logApiService,
                    auth,
                    "GRAPH",
                    product,
                    graphTag,
                    env,
                    "findNodes",
                    "findNodes",
                    java.util.UUID.randomUUID().toString(),
                    "FAIL",
                    false,
                    true,
                    start,
                    end,
                    Map.of("graph", graphTag, "env", env, "operation", "findNodes", "error", String.valueOf(e)));
            throw e;
        }
    }

    public Map<String, Object> updateNode(Map<String, Object> options) {
        // Unlike createNode and findNodes, the remaining node and relationship calls emit no
        // operation telemetry.
        ensureConnected(options);
        // A missing id is passed to the adapter as null; a missing set becomes an empty map, and a
        // set that is not a map throws ClassCastException.
        Object id = options.get("id");
        @SuppressWarnings("unchecked")
        Map<String, Object> set = (Map<String, Object>) options.getOrDefault("set", Map.of());
        return adapters.get(currentContextKey).updateNode(id, set);
    }

    public Map<String, Object> deleteNode(Map<String, Object> options) {
        ensureConnected(options);
        return adapters.get(currentContextKey).deleteNode(options.get("id"));
    }

    public Map<String, Object> mergeNode(Map<String, Object> options) {
        // Update runs first and its updated count picks the path: {"updated": 0} or no updated key
        // falls through to createNode with the same options, so they must also describe the node;
        // a non-numeric count throws ClassCastException.
        Map<String, Object> updated = updateNode(options);
        int count = ((Number) updated.getOrDefault("updated", 0)).intValue();
        if (count == 0) return createNode(options);
        // When something was updated, only the count is returned, not the updated node.
        return Map.of("merged", true, "updated", count);
    }

    // ========== Relationship CRUD ==========

    public Map<String, Object> createRelationship(Map<String, Object> options) {
        ensureConnected(options);
        @SuppressWarnings("unchecked")
        Map<String, Object> rel = new java.util.HashMap<>((Map<String, Object>) options.getOrDefault("relationship", options));
        Map<String, Object> created =
                adapters.get(currentContextKey).createRelationship(rel);
        return Map.of("created", true, "relationship", created);
    }

    public Map<String, Object> findRelationships(Map<String, Object> options) {
        ensureConnected(options);
        @SuppressWarnings("unchecked")
        Map<String, Object> where = options.get("where") instanceof Map<?, ?> w ? castMap(w) : Map.of();
        return Map.of("relationships", adapters.get(currentContextKey).findRelationships(where));
    }

    public Map<String, Object> updateRelationship(Map<String, Object> options) {
        ensureConnected(options);
        Object id = options.get("id");
        @SuppressWarnings("unchecked")
        Map<String, Object> set = (Map<String, Object>) options.getOrDefault("set", Map.of());
        return adapters.get(currentContextKey).updateRelationship(id, set);
    }

    public Map<String, Object> deleteRelationship(Map<String, Object> options) {
        ensureConnected(options);
        return adapters.get(currentContextKey).deleteRelationship(options.get("id"));
    }

    public Map<String, Object> mergeRelationship(Map<String, Object> options) {
        // Same update-then-create rule as mergeNode, applied to relationships.
        Map<String, Object> updated = updateRelationship(options);
        int count = ((Number) updated.getOrDefault("updated", 0)).intValue();
        if (count == 0) return createRelationship(options);
        return Map.of("merged", true, "updated", count);
    }

    // ========== Queries ==========

    public Map<String, Object> countNodes(Map<String, Object> options) {
        // These keyed methods look the adapter up by the key of the merged options rather than by
        // currentContextKey, after ensureConnected has created or confirmed it.
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).countNodes(merged);
    }

    public Map<String, Object> countRelationships(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).countRelationships(merged);
    }

    /**
     * Acts on the current context only and throws if there is none or it is not connected.
     */
    public Map<String, Object> getStatistics() {
        return getCurrentAdapterOrThrow().getStatistics();
    }

    /**
     * Runs a raw query with default (no product/graph/env overrides).
     * For full control use {@link #rawQuery(Map)}.
     */
    public Map<String, Object> query(String query, Map<String, Object> params) {
        // Only query and params are set; product, graph and env come from runtime defaults and
        // from mergeOperationOptions, which adds just the current graph.
        Map<String, Object> opts = new LinkedHashMap<>();
        opts.put("query", query);
        opts.put("params", params != null ? params : Map.of());
        return rawQuery(opts);
    }

    /**
     * A missing query becomes "" and params that are not a map become an empty map; other merged
     * options, apart from transaction, are not passed to the adapter.
     */
    public Map<String, Object> rawQuery(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        BaseGraphAdapter adapter = adapters.get(contextKey(merged));
        Map<String, Object> queryOpts = new LinkedHashMap<>();
        queryOpts.put("query", merged.getOrDefault("query", ""));
        Object p = merged.get("params");
        queryOpts.put("params", p instanceof Map<?, ?> m ? castMap(m) : Map.of());
        // A transaction from beginTransaction, if given, is passed on so the query runs inside it.
        if (merged.get("transaction") != null) queryOpts.put("transaction", merged.get("transaction"));
        return adapter.query(queryOpts);
    }

    public Map<String, Object> traverse(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).traverse(merged);
    }

    public Map<String, Object> listLabels() {
        return getCurrentAdapterOrThrow().listLabels();
    }

    public Map<String, Object> listRelationshipTypes() {
        return getCurrentAdapterOrThrow().listRelationshipTypes();
    }

    public Map<String, Object> listIndexes() {
        return getCurrentAdapterOrThrow().listIndexes();
    }

    public Map<String, Object> listConstraints() {
        return getCurrentAdapterOrThrow().listConstraints();
    }

    public Map<String, Object> findNodeById(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).findNodeById(merged.get("id"));
    }

    public Map<String, Object> findRelationshipById(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).findRelationshipById(merged.get("id"));
    }

    /**
     * Convenience overloads build a one-entry map; a LinkedHashMap is used because it accepts a
     * null id.
     */
    public Map<String, Object> findNodeById(Object id) {
        LinkedHashMap<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        return findNodeById(o);
    }

    public Map<String, Object> findRelationshipById(Object id) {
        LinkedHashMap<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        return findRelationshipById(o);
    }

    public Map<String, Object> addLabels(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).addLabels(merged);
    }

    public Map<String, Object> removeLabels(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).removeLabels(merged);
    }

    public Map<String, Object> setLabels(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).setLabels(merged);
    }

    public Map<String, Object> createNodeIndex(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).createNodeIndex(merged);
    }

    public Map<String, Object> createNodeConstraint(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).createNodeConstraint(merged);
    }

    public Map<String, Object> createRelationshipIndex(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).createRelationshipIndex(merged);
    }

    public Map<String, Object> dropIndex(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        // A name key wins even when its value is null, which becomes the string "null"; index is
        // read only when name is absent, and with neither the name is "".
        String name =
                String.valueOf(merged.containsKey("name") ? merged.get("name") : merged.getOrDefault("index", ""));
        return adapters.get(contextKey(merged)).dropIndex(name);
    }

    public Map<String, Object> dropConstraint(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        String name =
                String.valueOf(
                        merged.containsKey("name") ? merged.get("name") : merged.getOrDefault("constraint", ""));
        return adapters.get(contextKey(merged)).dropConstraint(name);
    }

    public Map<String, Object> dropIndex(String indexName) {
        LinkedHashMap<String, Object> opts = new LinkedHashMap<>();
        // A null name becomes "", which the map overload then passes through unchanged.
        opts.put("name", indexName == null ? "" : indexName);
        return dropIndex(opts);
    }

    public Map<String, Object> dropConstraint(String constraintName) {
        LinkedHashMap<String, Object> opts = new LinkedHashMap<>();
        opts.put("name", constraintName == null ? "" : constraintName);
        return dropConstraint(opts);
    }

    public Map<String, Object> shortestPath(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).shortestPath(merged);
    }

    public Map<String, Object> allPaths(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).allPaths(merged);
    }

    public Map<String, Object> getNeighborhood(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).getNeighborhood(merged);
    }

    public Map<String, Object> findConnectedComponents(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).findConnectedComponents(merged);
    }

    public Map<String, Object> fullTextSearch(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).fullTextSearch(merged);
    }

    public Map<String, Object> vectorSearch(Map<String, Object> options) {
        Map<String, Object> merged = mergeOperationOptions(options);
        ensureConnected(merged);
        return adapters.get(contextKey(merged)).vectorSearch(merged);
    }

    public Map<String, Object> getSchemaSnapshot() {
        Map<String, Object> context = getCurrentContext();
        // The context check comes first, so a missing connect gets a message naming this method;
        // getCurrentAdapterOrThrow then also rejects a context not flagged connected.
        if (context == null) {
            throw GraphError.configurationError(
                    "No active graph connection context. Call connect() before getSchemaSnapshot().", null);
        }
        BaseGraphAdapter adapter = getCurrentAdapterOrThrow();
        Map<String, Object> labels = adapter.listLabels();
        Map<String, Object> relationshipTypes = adapter.listRelationshipTypes();
        Map<String, Object> indexes = adapter.listIndexes();
        Map<String, Object> constraints = adapter.listConstraints();
        // Each listing contributes only its payload key (labels, types, indexes, constraints); the
        // returned map is mutable.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("graph", context.get("graph"));
        out.put("env", context.get("env"));
        out.put("labels", labels.get("labels"));
        out.put("relationshipTypes", relationshipTypes.get("types"));
        out.put("indexes", indexes.get("indexes"));
        out.put("constraints", constraints.get("constraints"));
        out.put("generatedAt", java.time.Instant.now().toString());
        return out;
    }

    /**
     * Argument order is product, env, graph; bootstrap decides between an empty snapshot and a
     * live read, and otherwise supplies only the provider field.
     */
    public Map<String, Object> getSchemaSnapshot(String productTag, String env, String graphTag) {
        Map<String, Object> graphConfig = fetchConfigWithBootstrap(productTag, graphTag, env);
        // A blank env or no bootstrap graph returns empty lists without connecting or touching
        // currentContextKey.
        if (graphConfig == null) {
            return Map.of(
                    "graph",
                    graphTag,
                    "env",
                    env,
                    "labels",
                    List.of(),
                    "relationshipTypes",
                    List.of(),
                    "indexes",
                    List.of(),
                    "constraints",
                    List.of(),
                    "generatedAt",
                    java.time.Instant.now().toString());
        }
        // Read from the adapter of this product, graph and env, connecting it if needed.
        Map<String, Object> merged = resolveOptions(Map.of("product", productTag, "graph", graphTag, "env", env));
        // This also makes the given context current for later no-argument calls.
        ensureConnected(merged);
        BaseGraphAdapter adapter = adapters.get(contextKey(merged));
        // provider is the bootstrap type, or "unknown" when absent; the result is immutable.
        return Map.of(
                "graph",
                graphTag,
                "env",
                env,
                "labels",
                adapter.listLabels().get("labels"),
                "relationshipTypes",
                adapter.listRelationshipTypes().get("types"),
                "indexes",
                adapter.listIndexes().get("indexes"),
                "constraints",
                adapter.listConstraints().get("constraints"),
                "generatedAt",
                java.time.Instant.now().toString(),
                "provider",
                graphConfig.getOrDefault("type", "unknown"));
    }

    // ========== Actions ==========

    public Map<String, Object> createAction(Map<String, Object> options, String productTag) {
        // The graph comes from graphTag, then graph, then tag, and last from the first stored
        // connection; connections is a HashMap, so "first" follows hash order, not the order of
        // connecting.
        String graphTag = String.valueOf(options.getOrDefault("graphTag", options.getOrDefault("graph", "")));
        if (graphTag.isEmpty()) graphTag = String.valueOf(options.getOrDefault("tag", ""));
        if (graphTag.isEmpty()) {
            graphTag = String.valueOf(connections.values().stream().findFirst().map(c -> c.get("graph")).orElse(""));
        }
        return graphActionManager.createAction(options, graphTag);
    }

    /**
     * Falls back the same way when no graph tag is given; with no connections the empty string is
     * used.
     */
    public List<Map<String, Object>> listActions(String graphTag, String productTag) {
        String effectiveGraph = (graphTag != null && !graphTag.isEmpty())
                ? graphTag
                : String.valueOf(connections.values().stream().findFirst().map(c -> c.get("graph")).orElse(""));
        return graphActionManager.listActions(effectiveGraph);
    }

    public Map<String, Object> getAction(String actionTag, String graphTag, String productTag) {
        String effectiveGraph = (graphTag != null && !graphTag.isEmpty())
                ? graphTag
                : String.valueOf(connections.values().stream().findFirst().map(c -> c.get("graph")).orElse(""));
        return graphActionManager.getAction(effectiveGraph, actionTag);
    }

    public Map<String, Object> updateAction(Map<String, Object> options, String productTag) {
        // The action tag is read from tag here, while createAction uses tag only as a graph
        // fallback.
        String actionTag = String.valueOf(options.getOrDefault("tag", ""));
        String graphTag = String.valueOf(options.getOrDefault("graphTag", options.getOrDefault("graph", "")));
        if (graphTag.isEmpty()) {
            graphTag = String.valueOf(connections.values().stream().findFirst().map(c -> c.get("graph")).orElse(""));
        }
        return graphActionManager.updateAction(graphTag, actionTag, options);
    }

    public void deleteAction(String actionTag, String graphTag, String productTag) {
        String effectiveGraph = (graphTag != null && !graphTag.isEmpty())
                ? graphTag
                : String.valueOf(connections.values().stream().findFirst().map(c -> c.get("graph")).orElse(""));
        graphActionManager.deleteAction(effectiveGraph, actionTag);
    }

    public Map<String, Object> executeAction(Map<String, Object> options) {
        String actionTag = String.valueOf(options.getOrDefault("action", ""));
        // graph is checked before graphTag here, the reverse of createAction and updateAction.
        String graphTag = String.valueOf(options.getOrDefault("graph", options.getOrDefault("graphTag", "")));
        if (graphTag.isEmpty()) {
            graphTag = String.valueOf(connections.values().stream().findFirst().map(c -> c.get("graph")).orElse(""));
        }
        Map<String, Object> action = graphActionManager.getAction(graphTag, actionTag);
        // A missing action yields a failure map instead of an exception; the processor and
        // synchronous paths discard this result.
        if (action == null) {
            return Map.of("success", false, "error", "Action not found", "data", List.of(), "count", 0);
        }
        // Input that is not a map is replaced by an empty map.
        @SuppressWarnings("unchecked")
        Map<String, Object> input = options.get("input") instanceof Map<?, ?> m ? castMap(m) : Map.of();
        return graphActionManager.executeAction(action, input);
    }

    public Map<String, Object> execute(Map<String, Object> options) {
        return executeAction(options);
    }

    /**
     * Handle returned by action(); it only forwards to the service's action channel, and action()
     * builds a new instance on each call.
     */
    public static final class GraphActionDispatchSubsystem {
        private final GraphService graphService;

        GraphActionDispatchSubsystem(GraphService graphService) {
            this.graphService = graphService;
        }

        /**
         * Dispatches a graph action as a scheduled processor job.
         */
        public Map<String, Object> dispatch(Map<String, Object> data) {
            return graphService.dispatchScheduledGraphJob(
                    ScheduledGraphDispatchChannel.GRAPH_ACTION, data);
        }
    }

    /** {@code client.graph().action().dispatch(...)} for scheduled graph actions (processor jobs). */
    public GraphActionDispatchSubsystem action() {
        return new GraphActionDispatchSubsystem(this);
    }

    /**
     * Dispatches a graph action as a scheduled job with a {@code graph} / {@code event} / {@code input} payload.
     */
    public Map<String, Object> dispatchGraphAction(Map<String, Object> data) {
        return dispatchScheduledGraphJob(ScheduledGraphDispatchChannel.GRAPH_ACTION, data);
    }

    /**
     * Dispatches a graph operation as a scheduled job with a {@code graph} / {@code operation} / {@code input}
     * payload.
     */
    public Map<String, Object> dispatch(Map<String, Object> data) {
        return dispatchScheduledGraphJob(ScheduledGraphDispatchChannel.GRAPH_OPERATION, data);
    }

    private Map<String, Object> dispatchScheduledGraphJob(
            ScheduledGraphDispatchChannel dispatchChannel, Map<String, Object> data) {
        // A null request becomes empty; schedule is read only when it is a map.
        Map<String, Object> dataMap = data != null ? data : Map.of();
        @SuppressWarnings("unchecked")
        Map<String, Object> schedule =
                dataMap.get("schedule") instanceof Map<?, ?> s ? castMap(s) : Map.of();
        String jobId = null;
        long dispatchStartedAt = System.currentTimeMillis();
        try {
            long now = System.currentTimeMillis();
            // start_at may be epoch milliseconds or an ISO-8601 instant string; a string that does
            // not parse throws and is wrapped as a query error, and any other value means now.
            Object startRaw = schedule.get("start_at");
            long startAt;
            if (startRaw instanceof Number n) {
                startAt = n.longValue();
            } else if (startRaw instanceof String s) {
                startAt = java.time.Instant.parse(s).toEpochMilli();
            } else {
                startAt = now;
            }

            // Same recurrence rule as truthyEvery: a non-blank cron, a non-zero every, or an every
            // string that is not a number, such as "5m", marks the job recurring.
            boolean hasCron = schedule.get("cron") != null && !String.valueOf(schedule.get("cron")).isBlank();
            boolean hasEvery = false;
            if (schedule.get("every") instanceof Number ne) {
                hasEvery = ne.longValue() != 0;
            } else if (schedule.get("every") != null) {
                String every = String.valueOf(schedule.get("every")).trim();
                if (!every.isEmpty()) {
                    try {
                        hasEvery = Long.parseLong(every) != 0;
                    } catch (NumberFormatException ex) {
                        hasEvery = true;
                    }
                }
            }
            boolean recurring = hasCron || hasEvery;

            Long nextRunAt = null;
            // next_run_at is known only for a numeric every: start_at 1000 with every 60000 gives
            // 61000; an every of "60000" as a string is recurring but gives no next_run_at.
            if (recurring && schedule.get("every") instanceof Number ne && ne.longValue() != 0) {
                nextRunAt = startAt + ne.longValue();
            }

            String graph = String.valueOf(dataMap.getOrDefault("graph", ""));
            String logicalName = "";
            String jobTag = "";
            if (dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_OPERATION) {
                logicalName = String.valueOf(dataMap.getOrDefault("operation", ""));
                // The tag joins prefix, graph and name with colons, e.g. graph "g1" and operation
                // "findNodes" give "graph-operation:g1:findNodes"; the queue and synchronous paths
                // split it again on the last colon.
                jobTag = "graph-operation:" + graph + ":" + logicalName;
            } else {
                logicalName = String.valueOf(dataMap.getOrDefault("event", ""));
                jobTag = "graph-action:" + graph + ":" + logicalName;
            }

            String product = String.valueOf(dataMap.getOrDefault("product", ""));
            // Job definition setup runs before the job id exists, so a failure here is not
            // recorded as a failed execution.
            prepareGraphDispatchJob(dispatchChannel, product, graph, logicalName, jobTag, dataMap, schedule, startAt);

            Map<String, Object> jobInput = buildGraphJobProcessorInput(dataMap, schedule, jobTag, startAt);
            // The id is made just before dispatch; from here on a failure is recorded under it
            // when recording is enabled.
            jobId = java.util.UUID.randomUUID().toString();
            dispatchGraphProcessorJob(jobId, jobInput, dispatchChannel);

            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("job_id", jobId);
            // scheduled when start_at is after the time read at entry, otherwise queued; the
            // status is reported even when nothing was run or enqueued.
            out.put("status", startAt > now ? "scheduled" : "queued");
            out.put("scheduled_at", startAt);
            out.put("recurring", recurring);
            if (nextRunAt != null) {
                out.put("next_run_at", nextRunAt);
            }
            return out;
        } catch (RuntimeException e) {
            recordGraphJobFailureIfConfigured(jobId, dispatchStartedAt, e);
            // Every runtime failure in the block, parse errors included, leaves as a GraphError of
            // type QUERY_ERROR via wrap.
            throw GraphError.wrap(e, GraphTypes.GraphErrorType.QUERY_ERROR);
        }
    }

    /** Ensures the product-side job definition exists; no-op unless {@link #CONFIG_ENSURE_GRAPH_JOBS} is set. */
    protected void prepareGraphDispatchJob(
            ScheduledGraphDispatchChannel dispatchChannel,
            String productTag,
            String graph,
            String logicalName,
            String jobTag,
            Map<String, Object> dispatchData,
            Map<String, Object> schedule,
            long startAt) {
        if (!Boolean.TRUE.equals(graphSdkConfig.get(CONFIG_ENSURE_GRAPH_JOBS))) {
            return;
        }
        // The channel picks whether the action or the operation job definition is ensured, both
        // with the same tag, schedule and start time.
        if (dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_ACTION) {
            productsService.ensureGraphActionJobForDispatch(
                    productTag, graph, logicalName, jobTag, schedule, startAt);
        } else {
            productsService.ensureGraphOperationJobForDispatch(
                    productTag, graph, logicalName, jobTag, schedule, startAt);
        }
    }

    /** Runs the job synchronously or enqueues it, then optionally records the execution. */
    protected void dispatchGraphProcessorJob(
            String jobId, Map<String, Object> jobInput, ScheduledGraphDispatchChannel dispatchChannel) {
        // Synchronous execution takes precedence over the queue; with neither the flag nor a queue
        // adapter the job is neither run nor enqueued.
        if (Boolean.TRUE.equals(graphSdkConfig.get(CONFIG_SYNCHRONOUS_GRAPH_DISPATCH))) {
            executeGraphJobSynchronously(jobId, jobInput, dispatchChannel);
        } else if (graphJobQueueAdapter != null) {
            graphJobQueueAdapter.add(
                    jobId,
                    graphProcessorJobType(dispatchChannel),
                    buildGraphProcessorQueueInput(jobId, jobInput, dispatchChannel),
                    buildGraphProcessorQueueOptions(jobId, jobInput));
        }

        // Recording happens after a successful run or enqueue; if the synchronous run throws, this
        // is skipped and the caller's failure recording runs instead.
        if (Boolean.TRUE.equals(graphSdkConfig.get(CONFIG_RECORD_JOB_EXECUTION))) {
            recordGraphJobExecutionIfConfigured(jobId, jobInput, dispatchChannel);
        }
    }

    private static String graphProcessorJobType(ScheduledGraphDispatchChannel dispatchChannel) {
        // These strings are also written as job_type by recordGraphJobExecutionIfConfigured.
        return dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_ACTION
                ? "graph_action"
                : "graph_operation";
    }

    private Map<String, Object> buildGraphProcessorQueueInput(
            String jobId, Map<String, Object> jobInput, ScheduledGraphDispatchChannel dispatchChannel) {
        String event = String.valueOf(jobInput.getOrDefault("event", ""));
        // The graph and name are recovered from the tag rather than read from the request, so a
        // graph containing colons survives: "graph-action:a:b:onCreate" yields graph "a:b" and
        // event "onCreate".
        JobTagParts parts =
                dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_ACTION
                        ? parseGraphActionJobTag(event)
                        : parseGraphOperationJobTag(event);
        if (parts == null) {
            throw GraphError.queryError("Invalid graph job tag: " + event, null, null);
        }
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("env", jobInput.get("env"));
        payload.put("product", jobInput.get("product"));
        payload.put("graph", parts.graph());
        if (dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_ACTION) {
            payload.put("event", parts.logicalName());
        } else {
            payload.put("operation", parts.logicalName());
        }
        // cache and session are forwarded only when present in the job body, which has them only
        // when they were non-null in the request.
        if (jobInput.containsKey("cache")) {
            payload.put("cache", jobInput.get("cache"));
        }
        if (jobInput.containsKey("session")) {
            payload.put("session", jobInput.get("session"));
        }
        payload.put("input", jobInput.getOrDefault("input", Map.of()));
        // The job id travels in the payload under _job_id as well as in the queue options.
        payload.put("_job_id", jobId);
        return payload;
    }

    private Map<String, Object> buildGraphProcessorQueueOptions(String jobId, Map<String, Object> jobInput) {
        LinkedHashMap<String, Object> options = new LinkedHashMap<>();
        options.put("jobId", jobId);
        long now = System.currentTimeMillis();
        Object startAt = jobInput.get("start_at");
        // now is read again here, so the delay is measured from this moment: a start_at 5000 ms
        // ahead at dispatch gives a delay just under 5000.
        long scheduledAt = startAt instanceof Number n ? n.longValue() : now;
        Object repeat = jobInput.get("repeat");
        // A delay is set only for one-shot jobs in the future; repeating jobs get the repeat map
        // and no delay, so their start_at is not passed on.
        if (!(repeat instanceof Map) && scheduledAt > now) {
            options.put("delay", scheduledAt - now);
        }
        if (repeat instanceof Map<?, ?> rm) {
            @SuppressWarnings("unchecked")
            Map<String, Object> casted = castMap(rm);
            options.put("repeat", casted);
        }
        return options;
    }

    /** Called only when {@link #CONFIG_RECORD_JOB_EXECUTION} is enabled. */
    private void recordGraphJobExecutionIfConfigured(
            String jobId, Map<String, Object> jobInput, ScheduledGraphDispatchChannel dispatchChannel) {
        // Recording is skipped without error when the product is missing, blank, unknown or has an
        // empty document id.
        Object productObj = jobInput.get("product");
        if (productObj == null) return;
        String productTag = String.valueOf(productObj).trim();
        if (productTag.isEmpty()) return;
        Map<String, Object> productRow = productsService.fetchProductByTag(productTag);
        if (productRow == null || productRow.isEmpty()) return;
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isEmpty()) return;

        long now = System.currentTimeMillis();
        Object st = jobInput.get("start_at");
        long scheduledAtMillis = st instanceof Number n ? n.longValue() : now;
        // Delayed jobs record phase scheduled with scheduled_at; others record queued without a
        // time.
        boolean delayed = scheduledAtMillis > now;
        String event = String.valueOf(jobInput.getOrDefault("event", ""));

        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("job_id", jobId);
        payload.put("workspace_id", auth.workspaceId());
        payload.put("product_id", productId);
        payload.put("product_tag", productTag);
        payload.put("env", String.valueOf(jobInput.getOrDefault("env", "")));
        payload.put("job_tag", event);
        payload.put(
                "job_type",
                dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_ACTION ? "graph_action" : "graph_operation");
        payload.put("phase", delayed ? "scheduled" : "queued");
        if (delayed) {
            payload.put("scheduled_at", scheduledAtMillis);
        }
        // The last tag segment is sent as operation for both channels: "graph-action:g1:onCreate"
        // gives "onCreate".
        String lastSeg = lastColonSegment(event);
        if (!lastSeg.isEmpty()) {
            payload.put("operation", lastSeg);
        }
        processorApi.createJobExecution(payload, auth);
    }

    private void recordGraphJobFailureIfConfigured(String jobId, long dispatchStartedAt, RuntimeException error) {
        // The flag is checked here, unlike the execution recorder, whose caller checks it.
        if (!Boolean.TRUE.equals(graphSdkConfig.get(CONFIG_RECORD_JOB_EXECUTION))) {
            return;
        }
        // Without a job id there is nothing to update, which is the case for failures before the
        // id was made.
        if (jobId == null || jobId.isBlank()) return;
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("workspace_id", auth.workspaceId());
        payload.put("job_id", jobId);
        payload.put("phase", "failed");
        payload.put("completed_at", System.currentTimeMillis());
        // Clamped at zero so a clock moving backwards never yields a negative duration.
        payload.put("duration_ms", Math.max(0L, System.currentTimeMillis() - dispatchStartedAt));
        // The error field is sent only for a non-blank message.
        if (error != null && error.getMessage() != null && !error.getMessage().isBlank()) {
            payload.put("error", error.getMessage());
        }
        processorApi.updateJobExecutionPhase(payload, auth);
    }

    private static String lastColonSegment(String event) {
        if (event == null || event.isEmpty()) {
            return "";
        }
        int i = event.lastIndexOf(':');
        // A trailing colon or no colon returns the whole string: "a:b:" gives "a:b:", "abc" gives
        // "abc".
        return i >= 0 && i < event.length() - 1 ? event.substring(i + 1) : event;
    }

    /** Builds the processor job body. */
    protected Map<String, Object> buildGraphJobProcessorInput(
            Map<String, Object> data, Map<String, Object> schedule, String jobTag, long startAt) {
        LinkedHashMap<String, Object> jobInput = new LinkedHashMap<>();
        jobInput.put("product", data.get("product"));
        jobInput.put("env", data.get("env"));
        jobInput.put("event", jobTag);
        jobInput.put("input", data.getOrDefault("input", Map.of()));
        Object retries = data.get("retries");
        // retries defaults to 0 and keeps only the integer part of a number; non-numeric values
        // are ignored.
        jobInput.put("retries", retries instanceof Number n ? n.intValue() : 0);
        // start_at is always the resolved epoch-millisecond value, never the original string.
        jobInput.put("start_at", startAt);
        if (data.get("session") != null) jobInput.put("session", data.get("session"));
        if (data.get("cache") != null) jobInput.put("cache", data.get("cache"));

        boolean cronOrEvery =
                (schedule.get("cron") != null && !String.valueOf(schedule.get("cron")).isBlank())
                        || truthyEvery(schedule.get("every"));
        // The repeat map is built only for recurring jobs; each schedule field is copied when
        // non-null, so a blank cron is still copied when every makes the job recurring.
        if (cronOrEvery) {
            LinkedHashMap<String, Object> repeat = new LinkedHashMap<>();
            if (schedule.get("cron") != null) repeat.put("cron", schedule.get("cron"));
            if (schedule.get("every") != null) repeat.put("every", schedule.get("every"));
            if (schedule.get("limit") != null) repeat.put("limit", schedule.get("limit"));
            if (schedule.get("endDate") != null) repeat.put("endDate", schedule.get("endDate"));
            if (schedule.get("tz") != null) repeat.put("tz", schedule.get("tz"));
            jobInput.put("repeat", repeat);
        }
        return jobInput;
    }

    private static boolean truthyEvery(Object everyRaw) {
        if (everyRaw == null) return false;
        // 0 and "0" are false, "60000" is true, and a non-numeric string such as "5m" is true.
        if (everyRaw instanceof Number n) return n.longValue() != 0;
        String every = String.valueOf(everyRaw).trim();
        if (every.isEmpty()) return false;
        try {
            return Long.parseLong(every) != 0;
        } catch (NumberFormatException ex) {
            return true;
        }
    }

    // ========== Transactions ==========

    public Map<String, Object> beginTransaction(Map<String, Object> options) {
        // Options are used as given and resolved only inside ensureConnected; the manager is
        // created lazily for the current key if connect has not made one.
        ensureConnected(options);
        GraphTransactionManager tm =
                transactionManagers.computeIfAbsent(currentContextKey, k -> new GraphTransactionManager(adapters.get(k)));
        return tm.beginTransaction(options);
    }

    public void commitTransaction(Map<String, Object> transaction) {
        // The owner is found by transaction id; a null transaction or a missing id searches for
        // "", and with no owner a transaction error is thrown.
        GraphTransactionManager tm = resolveTransactionManager(transaction);
        tm.commitTransaction(transaction != null ? transaction : Map.of());
    }

    public void rollbackTransaction(Map<String, Object> transaction) {
        GraphTransactionManager tm = resolveTransactionManager(transaction);
        tm.rollbackTransaction(transaction != null ? transaction : Map.of());
    }

    public <T> T executeTransaction(java.util.function.Function<Map<String, Object>, T> callback, Map<String, Object> options) {
        // A null options map is treated as empty; unlike beginTransaction, the manager is keyed by
        // the merged options.
        Map<String, Object> merged = mergeOperationOptions(options != null ? options : Map.of());
        ensureConnected(merged);
        GraphTransactionManager tm =
                transactionManagers.computeIfAbsent(contextKey(merged), k -> new GraphTransactionManager(adapters.get(k)));
        return tm.executeTransaction(callback, merged);
    }

    // ========== Feature detection ==========

    public boolean supportsFeature(GraphTypes.GraphFeature feature) {
        try {
            // Any failure, including having no connected context, reports the feature as
            // unsupported and is logged at debug.
            return getCurrentAdapterOrThrow().supportsFeature(feature);
        } catch (Exception e) {
            LOG.debug("supportsFeature({}) probe failed: {}", feature, e.toString(), e);
            return false;
        }
    }

    public boolean supportsFeature(String feature) {
        try {
            // The name is upper-cased before lookup, so lower-case names match upper-case
            // constants; an unknown name, including null, which becomes "NULL", gives false.
            return supportsFeature(GraphTypes.GraphFeature.valueOf(String.valueOf(feature).toUpperCase()));
        } catch (Exception e) {
            LOG.debug("supportsFeature(String={}) probe failed: {}", feature, e.toString(), e);
            return false;
        }
    }

    // ========== Helpers ==========

    @SuppressWarnings("unchecked")
    private Map<String, Object> castMap(Map<?, ?> map) {
        // Returns a fresh mutable HashMap with string keys, so callers can add entries; a null key
        // becomes "null", and keys with the same string form overwrite each other.
        Map<String, Object> out = new java.util.HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        return out;
    }

    /**
     * Also switches currentContextKey, so every keyed operation changes which context the
     * no-argument methods (getStatistics, listLabels, getSchemaSnapshot) use. An existing adapter
     * returns early only when its context is flagged connected. connect() runs whenever the
     * context is missing or not flagged connected.
     */
    private void ensureConnected(Map<String, Object> options) {
        // Options pass through resolveOptions here and again inside connect.
        Map<String, Object> resolved = resolveOptions(options);
        String key = contextKey(resolved);
        Map<String, Object> existingCtx = connections.get(key);
        boolean connected = existingCtx != null && Boolean.TRUE.equals(existingCtx.get("connected"));
        if (adapters.containsKey(key) && connected) {
            currentContextKey = key;
            return;
        }
        if (!connected) {
            // connect may throw, leaving currentContextKey unchanged.
            connect(resolved);
        }
        // Reached after a successful connect, which already cached the adapter, or when the
        // context is flagged connected but no adapter is cached; in that case the adapter is
        // created without its connect being called.
        adapters.computeIfAbsent(key, k -> adapterFactory.create(resolveGraphType(resolved), resolved));
        currentContextKey = key;
    }

    private Map<String, Object> mergeOperationOptions(Map<String, Object> options) {
        Map<String, Object> merged = resolveOptions(options);
        // Only graph is filled from the current context: with defaults unset, {} after connecting
        // to "shop:g1:prd" becomes {"graph":"g1"}, whose key is ":g1:".
        if (!merged.containsKey("graph") && getCurrentContext() != null) merged.put("graph", getCurrentContext().get("graph"));
        return merged;
    }

    private String contextKey(Map<String, Object> options) {
        // Values are joined as strings with no escaping: product "shop", graph "g1", env "prd"
        // give "shop:g1:prd"; missing entries give empty parts and null values give "null".
        return options.getOrDefault("product", "") + ":"
                + options.getOrDefault("graph", "") + ":"
                + options.getOrDefault("env", "");
    }

    private GraphTypes.GraphType resolveGraphType(Map<String, Object> options) {
        Object raw = options == null ? null : options.get("type");
        // A missing or null type defaults to Neo4j; any other value is converted by
        // GraphType.fromWire.
        if (raw == null) return GraphTypes.GraphType.NEO4J;
        return GraphTypes.GraphType.fromWire(String.valueOf(raw));
    }

    private BaseGraphAdapter getCurrentAdapterOrThrow() {
        // Checks run in order: no current key, no cached adapter, then a context not flagged
        // connected, each with its own error.
        if (currentContextKey == null) {
            throw GraphError.configurationError("No connection established. Please call connect() first.", null);
        }
        BaseGraphAdapter adapter = adapters.get(currentContextKey);
        if (adapter == null) {
            throw GraphError.configurationError("Adapter not found for " + currentContextKey, null);
        }
        Map<String, Object> context = connections.get(currentContextKey);
        boolean connected = context != null && Boolean.TRUE.equals(context.get("connected"));
        if (!connected) {
            throw GraphError.connectionError("Not connected to graph database", null);
        }
        return adapter;
    }

    private GraphTransactionManager resolveTransactionManager(Map<String, Object> transaction) {
        String id = String.valueOf(transaction != null ? transaction.getOrDefault("id", "") : "");
        // The scan is linear over all managers and returns the first that claims the id.
        for (GraphTransactionManager tm : transactionManagers.values()) {
            if (tm.ownsTransaction(id)) return tm;
        }
        throw GraphError.transactionError("Transaction " + id + " not found or already completed", null);
    }

    /**
     * Holds the graph and logical name split from a job tag.
     */
    private record JobTagParts(String graph, String logicalName) {}

    private static JobTagParts parseGraphOperationJobTag(String event) {
        if (event == null || !event.startsWith("graph-operation:")) return null;
        String rest = event.substring("graph-operation:".length());
        // Splits on the last colon, so an empty graph ("graph-operation::x") or a tag with no
        // second colon returns null, while a trailing colon gives an empty name.
        int idx = rest.lastIndexOf(':');
        if (idx <= 0) return null;
        return new JobTagParts(rest.substring(0, idx), rest.substring(idx + 1));
    }

    private static JobTagParts parseGraphActionJobTag(String event) {
        if (event == null || !event.startsWith("graph-action:")) return null;
        String rest = event.substring("graph-action:".length());
        // Same splitting rule as the operation parser, for the action prefix.
        int idx = rest.lastIndexOf(':');
        if (idx <= 0) return null;
        return new JobTagParts(rest.substring(0, idx), rest.substring(idx + 1));
    }

    /** Execution context for synchronous dispatch: product/env/graph with the job input shallow-merged. */
    private Map<String, Object> buildDispatchExecutionContext(
            Map<String, Object> jobInput, String graphFromTag) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("product", jobInput.get("product"));
        m.put("env", jobInput.get("env"));
        m.put("graph", graphFromTag);
        // Input keys are added after product, env and graph, so an input entry such as graph
        // overrides the tag's graph.
        Object in = jobInput.get("input");
        if (in instanceof Map<?, ?> im) {
            @SuppressWarnings("unchecked")
            Map<String, Object> inMap = castMap(im);
            m.putAll(inMap);
        }
        return mergeOperationOptions(m);
    }

    private void executeGraphJobSynchronously(
            String jobId, Map<String, Object> jobInput, ScheduledGraphDispatchChannel dispatchChannel) {
        // Actions get their input nested under input, while operations have it flattened into the
        // options; any result is discarded.
        if (dispatchChannel == ScheduledGraphDispatchChannel.GRAPH_ACTION) {
            String event = String.valueOf(jobInput.getOrDefault("event", ""));
            JobTagParts parts = parseGraphActionJobTag(event);
            if (parts == null) {
                throw GraphError.queryError("Invalid graph-action job tag: " + event, null, null);
            }
            LinkedHashMap<String, Object> actionOpts = new LinkedHashMap<>();
            actionOpts.put("product", jobInput.get("product"));
            actionOpts.put("env", jobInput.get("env"));
            actionOpts.put("graph", parts.graph());
            actionOpts.put("graphTag", parts.graph());
            actionOpts.put("action", parts.logicalName());
            Object in = jobInput.get("input");
            // Input that is not a map is left out, and executeAction then uses an empty map.
            if (in instanceof Map<?, ?> m) {
                actionOpts.put("input", castMap(m));
            }
            executeAction(mergeOperationOptions(actionOpts));
            return;
        }
        String event = String.valueOf(jobInput.getOrDefault("event", ""));
        JobTagParts parts = parseGraphOperationJobTag(event);
        if (parts == null) {
            throw GraphError.queryError("Invalid graph-operation job tag: " + event, null, null);
        }
        Map<String, Object> ctx = buildDispatchExecutionContext(jobInput, parts.graph());
        executeSynchronizedGraphOperation(parts.logicalName(), ctx);
    }

    private void executeSynchronizedGraphOperation(String operation, Map<String, Object> ctx) {
        // Only read and query operations are accepted; any other name, createNode included, throws
        // a query error, and return values are discarded.
        switch (operation) {
            case "findNodes" -> findNodes(ctx);
            case "findRelationships" -> findRelationships(ctx);
            case "traverse" -> traverse(ctx);
            case "shortestPath" -> shortestPath(ctx);
            case "allPaths" -> allPaths(ctx);
            case "getNeighborhood" -> getNeighborhood(ctx);
            case "findConnectedComponents" -> findConnectedComponents(ctx);
            case "countNodes" -> countNodes(ctx);
            case "countRelationships" -> countRelationships(ctx);
            case "getStatistics" -> {
                // getStatistics is resolved by the context's own key rather than through
                // currentContextKey.
                ensureConnected(ctx);
                adapters.get(contextKey(ctx)).getStatistics();
            }
            case "query", "executeRaw" -> {
                // Only query, params, product, graph and env are passed on; params that are not a
                // map become empty.
                rawQuery(
                        Map.of(
                                "query",
                                String.valueOf(ctx.getOrDefault("query", "")),
                                "params",
                                ctx.get("params") instanceof Map<?, ?> p ? castMap(p) : Map.of(),
                                "product",
                                ctx.get("product"),
                                "graph",
                                ctx.get("graph"),
                                "env",
                                ctx.get("env")));
            }
            default -> throw GraphError.queryError(
                    "Unsupported graph operation for synchronous dispatch: " + operation, null, null);
        }
    }

    /**
     * Processor-invoked entry for scheduled / queued graph operations.
     */
    public Map<String, Object> processGraphOperationJob(Map<String, Object> data) {
        return processProcessorJob(ScheduledGraphDispatchChannel.GRAPH_OPERATION, data);
    }

    /**
     * Processor-invoked entry for scheduled / queued graph actions.
     */
    public Map<String, Object> processGraphActionJob(Map<String, Object> data) {
        return processProcessorJob(ScheduledGraphDispatchChannel.GRAPH_ACTION, data);
    }

    /**
     * Runs a scheduled-job payload delivered by a processor. Payload fields:
     * {@code graph}, {@code env}, {@code product}, optional {@code operation} (for
     * {@link ScheduledGraphDispatchChannel#GRAPH_OPERATION}) or {@code event} (for
     * {@link ScheduledGraphDispatchChannel#GRAPH_ACTION}), plus the operation input under {@code input}.
     *
     * @throws GraphError if the payload is missing the logical name or graph tag
     */
    protected Map<String, Object> processProcessorJob(
            ScheduledGraphDispatchChannel channel, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        String graph = String.valueOf(payload.getOrDefault("graph", ""));
        // The graph tag is required on both channels and checked first.
        if (graph.isEmpty()) {
            throw GraphError.queryError("graph payload is missing graph tag", null, null);
        }
        if (channel == ScheduledGraphDispatchChannel.GRAPH_ACTION) {
            String event = String.valueOf(payload.getOrDefault("event", ""));
            if (event.isEmpty()) {
                throw GraphError.queryError("graph_action payload is missing event tag", null, null);
            }
            LinkedHashMap<String, Object> actionOpts = new LinkedHashMap<>();
            actionOpts.put("product", payload.get("product"));
            actionOpts.put("env", payload.get("env"));
            actionOpts.put("graph", graph);
            actionOpts.put("graphTag", graph);
            actionOpts.put("action", event);
            Object input = payload.get("input");
            if (input instanceof Map<?, ?> im) {
                actionOpts.put("input", castMap(im));
            }
            // The reply only acknowledges the call; the action result, including an Action not
            // found failure map, is not returned.
            executeAction(mergeOperationOptions(actionOpts));
            return Map.of("graph", graph, "event", event, "executed", true);
        }
        String operation = String.valueOf(payload.getOrDefault("operation", ""));
        if (operation.isEmpty()) {
            throw GraphError.queryError("graph_operation payload is missing operation name", null, null);
        }
        LinkedHashMap<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("product", payload.get("product"));
        ctx.put("env", payload.get("env"));
        ctx.put("graph", graph);
        Object input = payload.get("input");
        if (input instanceof Map<?, ?> im) {
            // Input entries override product, env and graph, as in buildDispatchExecutionContext.
            ctx.putAll(castMap(im));
        }
        Map<String, Object> merged = mergeOperationOptions(ctx);
        executeSynchronizedGraphOperation(operation, merged);
        // The operation result is discarded, so the caller gets only an acknowledgement.
        return Map.of("graph", graph, "operation", operation, "executed", true);
    }
}
