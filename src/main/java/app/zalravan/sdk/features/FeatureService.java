/*
 * Runs product features on a remote processor, with a pluggable local executor, or as queued jobs,
 * and forwards status, replay, resume, signal and comparison calls to a feature API service. The
 * execute, runLocal and dispatch paths follow one shape: copy the options, resolve the feature tag
 * and the product's private key, optionally validate a session token and swap in its resolved
 * input, then look up the product id. Each then logs an initiated row, consults the cache, does
 * the work, stores the result, and logs success or failure before rethrowing. All three paths
 * share one concurrent map that keeps cache expiry settings for five minutes per product and cache
 * tag. Runtime failures while writing log rows are swallowed rather than aborting a call.
 */
package app.zalravan.sdk.features;

import app.zalravan.sdk.api.services.FeatureApiService;
import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.features.executor.DefaultFeatureExecutor;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.sessions.SessionsHelper;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureService {
    private static final Logger LOG = LoggerFactory.getLogger(FeatureService.class);
    /**
     * Five minutes (300,000 ms). A remembered cache expiry setting is reused this long before it
     * is fetched again, and this is also the expiry used when a cache component has no numeric
     * expiry.
     */
    private static final long CACHE_CONFIG_TTL_MS = 5 * 60_000L;
    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApiService;
    private final FeatureApiService featureApiService;
    private final LogApiService logApiService;
    private final JobsService jobsService;
    /**
     * Optional; while null, every cache branch is skipped and results are neither read from nor
     * written to the cache. Unlike localExecutor, it is not volatile.
     */
    private CacheManager cacheManager;
    /**
     * Volatile so that an executor set through setLocalExecutor is seen by threads in runLocal,
     * which reads it once before use. It starts as a DefaultFeatureExecutor; setting it to null
     * makes every local operation throw.
     */
    private volatile FeatureLocalExecutor localExecutor;

    /**
     * A remembered cache component setting: expiryMs is the component's expiry and fetchedAt is
     * the wall-clock time it was read, compared against CACHE_CONFIG_TTL_MS.
     */
    private record CacheConfigEntry(long expiryMs, long fetchedAt) {}

    /**
     * Keyed by product tag and cache tag joined with a colon, e.g. "shop:daily". It is a
     * concurrent map, so parallel calls can read and fill it without external locking.
     */
    private final Map<String, CacheConfigEntry> cacheConfigCache = new ConcurrentHashMap<>();

    /**
     * Uses the production environment and no JobsService, so dispatch throws IllegalStateException
     * unless its answer comes from the cache.
     */
    public FeatureService(final RequestContext auth) {
        this(EnvType.PRODUCTION, auth, null);
    }

    public FeatureService(final EnvType env, final RequestContext auth) {
        this(env, auth, null);
    }

    /**
     * Builds every API service for the given environment; jobsService may be null, which disables
     * dispatch for uncached calls.
     */
    public FeatureService(final EnvType env, final RequestContext auth, final JobsService jobsService) {
        this(auth, new ProductsService(env, auth), new ProcessorApiService(env), new FeatureApiService(env), new LogApiService(env), jobsService);
    }

    public FeatureService(final RequestContext auth,
                          final ProductsService productsService,
                          final ProcessorApiService processorApiService,
                          final FeatureApiService featureApiService) {
        // The log service is always production here, whatever environment the supplied services
        // were built for, and dispatch has no JobsService.
        this(auth, productsService, processorApiService, featureApiService, new LogApiService(EnvType.PRODUCTION), null);
    }

    public FeatureService(final RequestContext auth,
                          final ProductsService productsService,
                          final ProcessorApiService processorApiService,
                          final FeatureApiService featureApiService,
                          final LogApiService logApiService,
                          final JobsService jobsService) {
        this.auth = auth;
        this.productsService = productsService;
        this.processorApiService = processorApiService;
        this.featureApiService = featureApiService;
        // A null log service is replaced with a production one, so emitFeatureLog can call it
        // without a null check.
        this.logApiService = logApiService != null ? logApiService : new LogApiService(EnvType.PRODUCTION);
        this.jobsService = jobsService;
        // Local execution works without setup because of this default executor; setLocalExecutor
        // can replace it.
        this.localExecutor = new DefaultFeatureExecutor();
    }

    public RequestContext auth() {
        return auth;
    }

    public void setCacheManager(final CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Replaces the executor used by executeLocal, replayLocal and resumeLocal; passing null makes
     * those methods throw IllegalStateException.
     */
    public void setLocalExecutor(final FeatureLocalExecutor executor) {
        this.localExecutor = executor;
    }

    /**
     * True unless null was passed to setLocalExecutor, since the constructor installs a default
     * executor.
     */
    public boolean hasLocalExecutor() {
        return localExecutor != null;
    }

    /**
     * Runs a feature synchronously on the remote processor and returns the normalized result. The
     * tag is taken from feature, then workflow, then tag; product, env, session, cache, input and
     * idempotency_key are optional keys. A blank tag, a failed session check or an unknown product
     * throws before any row is logged. After the initiated row, the call logs exactly one more row
     * for its outcome: cache hit, success or failure.
     */
    public Map<String, Object> execute(final Map<String, Object> options) {
        // Links the initiated row and the final log row of this call.
        final String processId = UUID.randomUUID().toString();
        final long wallStart = System.currentTimeMillis();
        // A shallow copy is handed to session processing instead of the caller's map; null options
        // throw here.
        Map<String, Object> execOpts = new LinkedHashMap<>(options);
        // Read before session processing, so logs and cache inputs keep the tag the caller asked
        // for even if the session replaces the options.
        final String featureTagOriginal = featureTag(execOpts);
        if (featureTagOriginal.isBlank()) {
            throw new IllegalArgumentException("feature or tag is required");
        }
        // A missing product or env becomes an empty string, not an error; an unknown product fails
        // later, at the product id check.
        final String product = str(execOpts.get("product"));
        final String env = str(execOpts.get("env"));
        // Empty when the product has no key under either name. That turns off both session
        // validation and caching below, so a supplied session is ignored rather than rejected.
        final String privateKey = fetchPrivateKey(product);
        SessionsHelper.SessionLogFields sessionLogFields = null;

        // Session processing needs both a non-blank session token and a non-blank private key.
        final String sessionTok = sessionToken(execOpts.get("session"));
        if (!sessionTok.isBlank() && !privateKey.isBlank()) {
            // The last argument is a callback that returns the selector of the named session
            // component for this product, or null.
            final SessionsHelper.ProcessSessionResult resolved = SessionsHelper.processSessionForExecution(
                    sessionTok,
                    privateKey,
                    execOpts,
                    env,
                    null,
                    sessionTag -> fetchSessionSelector(product, sessionTag)
            );
            if (resolved.error() != null) {
                throw new IllegalStateException("Session validation failed: " + resolved.error());
            }
            sessionLogFields = resolved.logFields();
            // If the helper returns a map, that map becomes the working options, so the feature,
            // input and idempotency_key used below may come from it; otherwise the copy is kept.
            execOpts = resolved.input() instanceof Map<?, ?> m ? (Map<String, Object>) m : execOpts;
        }

        // Read again after session resolution and sent as the processor event, while logs and
        // cache inputs keep featureTagOriginal.
        final String feature = featureTag(execOpts);
        Object input = execOpts.get("input");
        final java.util.Map<String, Object> productRow = productsService.fetchProductByTag(product);
        final String productId = ProductsService.productDocumentId(productRow);
        // Checked before logging, so no initiated row is written for a product tag that doesn't
        // resolve to an id.
        if (productId.isBlank()) {
            throw new IllegalStateException("Product not found: " + product);
        }
        emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                "Feature execute - initiated", "processing", false, false, wallStart, null,
                Map.of("feature", featureTagOriginal, "operation", "execute"), sessionLogFields);
        try {
            final String cacheTag = str(execOpts.get("cache"));
            CacheManager.CacheOperationOptions cacheOpts = null;
            // Caching needs a cache tag, a configured manager and a private key. The private key
            // goes into the cache options, so without it nothing is looked up or stored.
            if (!cacheTag.isBlank() && cacheManager != null && !privateKey.isBlank()) {
                // Throws if the named cache component does not exist; the catch below logs that
                // exception as a failed run.
                final long expiryMs = validateCacheEntry(cacheTag, productId, product);
                // Besides the cache tag, product and feature passed below, the cache gets only the
                // original tag and the raw input; env and idempotency_key are not part of it.
                final Map<String, Object> cacheInput = new LinkedHashMap<>();
                cacheInput.put("tag", featureTagOriginal);
                cacheInput.put("input", execOpts.get("input"));
                cacheOpts = new CacheManager.CacheOperationOptions(
                        cacheTag, product, featureTagOriginal, "feature", "execute",
                        cacheInput, privateKey, expiryMs
                );
                final CacheManager.CacheFetchResult<Map> cached = cacheManager.fetch(cacheOpts, Map.class);
                // A hit whose data is null counts as a miss and falls through to a real run.
                if (cached.hit() && cached.data() != null) {
                    final long end = System.currentTimeMillis();
                    emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                            "Feature execute - cache hit (" + cached.source() + ")", "success", true, false, wallStart, end,
                            Map.of("feature", featureTagOriginal, "operation", "execute", "cache_source", String.valueOf(cached.source()),
                                    "cache_tag", cacheTag, "cache_key", cached.key()), sessionLogFields);
                    // Returned as a new map, so the caller can change it without touching the
                    // cached map object.
                    return new LinkedHashMap<>(cached.data());
                }
            }
            final java.util.Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("component", "feature");
            payload.put("operation", "execute");
            payload.put("event", feature);
            payload.put("product_tag", product);
            payload.put("env", env);
            // Missing input is sent as an empty map rather than null.
            payload.put("input", input == null ? java.util.Map.of() : input);
            // Forwarded whenever the caller supplied the key, even if its value is null.
            if (execOpts.containsKey("idempotency_key")) payload.put("idempotency_key", execOpts.get("idempotency_key"));
            final java.util.Map<java.lang.String, java.lang.Object> result = (Map) processorApiService.processProduct(productId, payload, auth);
            Map<String, Object> normalized = normalizeExecuteResult(result);
            // Only normalized results are stored, so a later hit returns the same shape as a fresh
            // run; results with success false are stored too.
            if (cacheOpts != null) {
                cacheManager.store(cacheOpts, normalized);
            }
            final long end = System.currentTimeMillis();
            emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                    "Feature execute - success", "success", true, false, wallStart, end,
                    Map.of("feature", featureTagOriginal, "operation", "execute"), sessionLogFields);
            return normalized;
        } catch (final RuntimeException e) {
            final long end = System.currentTimeMillis();
            emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                    "Feature execute - failed", "fail", false, true, wallStart, end,
                    Map.of("feature", featureTagOriginal, "operation", "execute", "error", str(e.getMessage())), sessionLogFields);
            throw e;
        }
    }

    /**
     * Runs the feature through the local executor instead of the remote processor; of the three
     * local operations, only this one uses the cache.
     */
    public Map<String, Object> executeLocal(final Map<String, Object> options) {
        return runLocal(options, "execute", null, null);
    }

    /**
     * Local replay. from_step is turned into a string, e.g. the number 3 becomes "3". Null options
     * reach runLocal, which throws when it copies them.
     */
    public Map<String, Object> replayLocal(final Map<String, Object> options) {
        final Object fromStep = options == null ? null : options.get("from_step");
        return runLocal(options, "replay", fromStep == null ? null : String.valueOf(fromStep), null);
    }

    /**
     * Local resume. from_checkpoint is passed on with whatever type it has, while from_step is
     * turned into a string as in replayLocal.
     */
    public Map<String, Object> resumeLocal(final Map<String, Object> options) {
        final Object fromStep = options == null ? null : options.get("from_step");
        final Object fromCheckpoint = options == null ? null : options.get("from_checkpoint");
        return runLocal(options, "resume",
                fromStep == null ? null : String.valueOf(fromStep),
                fromCheckpoint);
    }

    /**
     * The local path shared by execute, replay and resume. Session resolution, product lookup and
     * logging work as in execute. It also resolves the feature definition, builds a
     * FeatureExecutionContext, checks that the executor supports it, and picks the executor method
     * by operation name. Log rows carry executor=local, and the cache input also holds
     * executor=local, so local and remote runs with the same input pass different inputs to the
     * cache.
     */
    private Map<String, Object> runLocal(final Map<String, Object> options,
                                         final String operation,
                                         final String fromStep,
                                         final Object fromCheckpoint) {
        // Read once, so a concurrent setLocalExecutor cannot swap the executor between the
        // supports check and the run.
        final FeatureLocalExecutor exec = this.localExecutor;
        if (exec == null) {
            throw new IllegalStateException(
                    "Feature local executor not configured. Call FeatureService.setLocalExecutor(...) with a "
                            + "FeatureLocalExecutor implementation, or use execute()/dispatch() to delegate to the remote processor.");
        }
        final String processId = UUID.randomUUID().toString();
        final long wallStart = System.currentTimeMillis();
        Map<String, Object> execOpts = new LinkedHashMap<>(options);
        final String featureTagOriginal = featureTag(execOpts);
        if (featureTagOriginal.isBlank()) {
            throw new IllegalArgumentException("feature or tag is required");
        }
        final String product = str(execOpts.get("product"));
        final String env = str(execOpts.get("env"));
        final String privateKey = fetchPrivateKey(product);
        SessionsHelper.SessionLogFields sessionLogFields = null;

        // Stays empty when no session is processed, or when the resolved options have no session
        // map.
        Map<String, Object> sessionMeta = Map.of();
        final String sessionTok = sessionToken(execOpts.get("session"));
        if (!sessionTok.isBlank() && !privateKey.isBlank()) {
            final SessionsHelper.ProcessSessionResult resolved = SessionsHelper.processSessionForExecution(
                    sessionTok,
                    privateKey,
                    execOpts,
                    env,
                    null,
                    sessionTag -> fetchSessionSelector(product, sessionTag)
            );
            if (resolved.error() != null) {
                throw new IllegalStateException("Session validation failed: " + resolved.error());
            }
            sessionLogFields = resolved.logFields();
            execOpts = resolved.input() instanceof Map<?, ?> m ? (Map<String, Object>) m : execOpts;
            // If the resolved options hold a session map, it becomes the session metadata handed
            // to the executor.
            if (execOpts.get("session") instanceof Map<?, ?> sm) {
                sessionMeta = (Map<String, Object>) sm;
            }
        }

        final java.util.Map<String, Object> productRow = productsService.fetchProductByTag(product);
        final String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) {
            throw new IllegalStateException("Product not found: " + product);
        }

        // Resolved before the initiated log. This lookup catches its own remote failures and
        // returns an empty map, so a missing definition does not stop the run here.
        final Map<String, Object> featureDef = resolveFeatureDefinition(productId, productRow, featureTagOriginal);

        emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                "Feature " + operation + " (local) - initiated", "processing", false, false, wallStart, null,
                Map.of("feature", featureTagOriginal, "operation", operation, "executor", "local"), sessionLogFields);

        try {
            final String cacheTag = str(execOpts.get("cache"));
            CacheManager.CacheOperationOptions cacheOpts = null;
            // Replay and resume never read or write the cache; cacheOpts stays null for them.
            if ("execute".equals(operation) && !cacheTag.isBlank() && cacheManager != null && !privateKey.isBlank()) {
                final long expiryMs = validateCacheEntry(cacheTag, productId, product);
                final Map<String, Object> cacheInput = new LinkedHashMap<>();
                cacheInput.put("tag", featureTagOriginal);
                cacheInput.put("input", execOpts.get("input"));
                cacheInput.put("executor", "local");
                cacheOpts = new CacheManager.CacheOperationOptions(
                        cacheTag, product, featureTagOriginal, "feature", "execute",
                        cacheInput, privateKey, expiryMs
                );
                final CacheManager.CacheFetchResult<Map> cached = cacheManager.fetch(cacheOpts, Map.class);
                if (cached.hit() && cached.data() != null) {
                    final long end = System.currentTimeMillis();
                    emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                            "Feature execute (local) - cache hit (" + cached.source() + ")", "success", true, false, wallStart, end,
                            Map.of("feature", featureTagOriginal, "operation", "execute", "executor", "local",
                                    "cache_source", String.valueOf(cached.source()),
                                    "cache_tag", cacheTag, "cache_key", cached.key()), sessionLogFields);
                    return new LinkedHashMap<>(cached.data());
                }
            }

            // Any non-map input, including null, becomes an empty map; execute, by contrast,
            // forwards any non-null input.
            final Map<String, Object> input = execOpts.get("input") instanceof Map<?, ?> im
                    ? (Map<String, Object>) im
                    : Map.of();
            final Map<String, Object> extras = new LinkedHashMap<>();
            // Extras hold the operation name and restart points only for replay and resume; a
            // plain execute gets an empty extras map.
            if ("replay".equals(operation) || "resume".equals(operation)) {
                extras.put("operation", operation);
                if (fromStep != null) extras.put("from_step", fromStep);
                if (fromCheckpoint != null) extras.put("from_checkpoint", fromCheckpoint);
            }
            // If the key is present with a null value, getOrDefault returns null, which str turns
            // into an empty string, just like a missing key.
            final String featureId = str(execOpts.getOrDefault("feature_id", ""));

            final FeatureExecutionContext context = new FeatureExecutionContext(
                    product, env, featureTagOriginal, input, sessionMeta,
                    featureId, productRow, featureDef, extras);

            // Thrown inside the try, so an unsupported feature is logged as a failed run before
            // the exception reaches the caller.
            if (!exec.supports(context)) {
                throw new IllegalStateException(
                        "Registered FeatureLocalExecutor does not support feature '" + featureTagOriginal + "'");
            }

            final Map<String, Object> raw;
            // Any operation name other than replay or resume runs execute; resume receives the
            // checkpoint before the step.
            switch (operation) {
                case "replay" -> raw = exec.replay(context, fromStep);
                case "resume" -> raw = exec.resume(context, fromCheckpoint, fromStep);
                default -> raw = exec.execute(context);
            }

            Map<String, Object> normalized = normalizeExecuteResult(raw);
            if (cacheOpts != null) {
                cacheManager.store(cacheOpts, normalized);
            }
            final long end = System.currentTimeMillis();
            emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                    "Feature " + operation + " (local) - success", "success", true, false, wallStart, end,
                    Map.of("feature", featureTagOriginal, "operation", operation, "executor", "local"), sessionLogFields);
            return normalized;
        } catch (final RuntimeException e) {
            final long end = System.currentTimeMillis();
            emitFeatureLog(featureTagOriginal, product, productId, env, processId,
                    "Feature " + operation + " (local) - failed", "fail", false, true, wallStart, end,
                    Map.of("feature", featureTagOriginal, "operation", operation, "executor", "local",
                            "error", str(e.getMessage())),
                    sessionLogFields);
            throw e;
        }
    }

    /**
     * Looks for the definition in the product row's features list first, matching the tag exactly,
     * and returns a copy of the first match. Otherwise it asks the products service for the
     * feature component. A null answer or a runtime failure yields an empty map, and the failure
     * is logged at debug level.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> resolveFeatureDefinition(final String productId,
                                                         final Map<String, Object> productRow,
                                                         final String featureTag) {
        if (productRow == null) {
            return Map.of();
        }
        // List entries that aren't maps, or whose tag doesn't match, are skipped; a features value
        // that isn't a list goes straight to the remote fetch.
        final Object fl = productRow.get("features");
        if (fl instanceof java.util.List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    final String tag = str(m.get("tag"));
                    if (featureTag.equals(tag)) {
                        return new LinkedHashMap<>((Map<String, Object>) m);
                    }
                }
            }
        }
        try {
            Map<String, Object> def = productsService.fetchProductComponentByTag(productId, "feature", featureTag);
            return def == null ? Map.of() : def;
        } catch (RuntimeException e) {
            LOG.debug("Feature definition fetch failed for product {} feature {}: {}",
                    productId, featureTag, e.toString(), e);
            return Map.of();
        }
    }

    /**
     * Queues a feature run as a job instead of running it now, delayed or repeating as the
     * schedule map says. It returns job_id, status, scheduled_at, recurring and, for numeric
     * intervals, next_run_at. Only the feature or workflow key names the feature here, not tag. A
     * cached answer is returned before the JobsService check, so a cache hit succeeds even without
     * a queue.
     */
    public Map<String, Object> dispatch(final Map<String, Object> options) {
        final String processId = UUID.randomUUID().toString();
        final long wallStart = System.currentTimeMillis();
        // The untouched options supply cache, schedule, retries and session for the job.
        // dispatchOpts, which session resolution may replace, supplies only the job input.
        final Map<String, Object> original = new LinkedHashMap<>(options);
        String feature = str(original.get("feature"));
        if (feature.isBlank()) feature = str(original.get("workflow"));
        if (feature.isBlank()) {
            throw new IllegalArgumentException("feature is required for dispatch");
        }
        final String product = str(original.get("product"));
        final String env = str(original.get("env"));
        final String privateKey = fetchPrivateKey(product);
        SessionsHelper.SessionLogFields dispatchSessionFields = null;
        Map<String, Object> dispatchOpts = new LinkedHashMap<>(original);
        final String sessionTok = sessionToken(dispatchOpts.get("session"));
        if (!sessionTok.isBlank() && !privateKey.isBlank()) {
            final SessionsHelper.ProcessSessionResult resolved = SessionsHelper.processSessionForExecution(
                    sessionTok, privateKey, dispatchOpts, env, null, sessionTag -> fetchSessionSelector(product, sessionTag));
            if (resolved.error() != null) {
                throw new IllegalStateException("Session validation failed: " + resolved.error());
            }
            dispatchSessionFields = resolved.logFields();
            dispatchOpts = resolved.input() instanceof Map<?, ?> m ? (Map<String, Object>) m : dispatchOpts;
        }
        final java.util.Map<String, Object> productRow = productsService.fetchProductByTag(product);
        final String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) {
            throw new IllegalStateException("Product not found: " + product);
        }
        final String featureTag = feature;
        emitFeatureLog(featureTag, product, productId, env, processId,
                "Feature dispatch - initiated", "processing", false, false, wallStart, null,
                Map.of("feature", featureTag, "operation", "dispatch"), dispatchSessionFields);
        try {
            // Read from the original options, not from the session-resolved ones.
            final String cacheTag = str(original.get("cache"));
            CacheManager.CacheOperationOptions cacheOpts = null;
            if (!cacheTag.isBlank() && cacheManager != null && !privateKey.isBlank()) {
                final long expiryMs = validateCacheEntry(cacheTag, productId, product);
                // The schedule is part of the cache input, so the same input with a different
                // schedule uses a different cache input.
                final Map<String, Object> cacheInput = new LinkedHashMap<>();
                cacheInput.put("feature", featureTag);
                cacheInput.put("input", original.get("input"));
                cacheInput.put("schedule", original.get("schedule"));
                cacheOpts = new CacheManager.CacheOperationOptions(
                        cacheTag, product, featureTag, "feature", "dispatch",
                        cacheInput, privateKey, expiryMs
                );
                final CacheManager.CacheFetchResult<Map> cached = cacheManager.fetch(cacheOpts, Map.class);
                if (cached.hit() && cached.data() != null) {
                    final long end = System.currentTimeMillis();
                    emitFeatureLog(featureTag, product, productId, env, processId,
                            "Feature dispatch - cache hit (" + cached.source() + ")", "success", true, false, wallStart, end,
                            Map.of("feature", featureTag, "operation", "dispatch", "cache_source", String.valueOf(cached.source()),
                                    "cache_tag", cacheTag, "cache_key", cached.key()), dispatchSessionFields);
                    return new LinkedHashMap<>(cached.data());
                }
            }
            // Checked after the cache lookup, so cached answers are still returned without a
            // queue.
            if (jobsService == null) {
                throw new IllegalStateException(
                        "Feature dispatch requires a JobsService configured with a queue (e.g. Zalravan with Redis). "
                                + "Use execute() for synchronous runs, or construct FeatureService with JobsService.");
            }
            // A missing or non-map schedule means a one-off job that starts now.
            final Map<String, Object> schedule = original.get("schedule") instanceof Map<?, ?> sm
                    ? (Map<String, Object>) sm : Map.of();
            // A numeric start_at is taken as epoch milliseconds and an instant string is parsed;
            // anything else means the current time.
            final long startAt = parseStartAt(schedule);
            final String jobTag = "feature:" + featureTag;
            // Called with the job tag and schedule before enqueuing; if it throws, nothing is
            // enqueued and the failure is logged.
            productsService.ensureFeatureJobForDispatch(product, featureTag, jobTag, schedule, startAt);

            final Map<String, Object> repeatOpts = buildRepeatOptions(schedule);
            // A new id for each dispatch, so repeated identical calls enqueue separate jobs unless
            // a cached answer is returned.
            final String jobId = UUID.randomUUID().toString();
            final Map<String, Object> queueOpts = new LinkedHashMap<>();
            queueOpts.put("jobId", jobId);
            final long now = System.currentTimeMillis();
            // E.g. a startAt 5,000 ms after now gives delay 5000; a start at or before now adds no
            // delay.
            if (startAt > now) {
                queueOpts.put("delay", startAt - now);
            }
            if (!repeatOpts.isEmpty()) {
                queueOpts.put("repeat", repeatOpts);
            }

            final Map<String, Object> jobData = new LinkedHashMap<>();
            jobData.put("product", product);
            jobData.put("env", env);
            jobData.put("event", jobTag);
            jobData.put("feature", featureTag);
            // Input falls back to an empty map when the key is absent; a key present with a null
            // value stays null.
            jobData.put("input", dispatchOpts.getOrDefault("input", Map.of()));
            // A missing or non-numeric retries value becomes 0, and a fractional number is cut
            // down by longValue, e.g. 2.7 becomes 2.
            jobData.put("retries", original.get("retries") instanceof Number n ? n.longValue() : 0L);
            jobData.put("start_at", startAt);
            // The raw session and cache entries are copied into the job data only when they are
            // present in the original options.
            if (original.containsKey("session")) {
                jobData.put("session", original.get("session"));
            }
            if (original.containsKey("cache")) {
                jobData.put("cache", original.get("cache"));
            }
            jobsService.enqueueForProcessor(jobId, "feature", jobData, queueOpts);

            final boolean recurring = !repeatOpts.isEmpty();
            Long nextRunAt = null;
            // next_run_at is computed only for a numeric every; a cron-only schedule is recurring
            // but has no next_run_at. The interval has a floor of 1,000 ms: every 250 gives
            // startAt + 1000, and every 60000 gives startAt + 60000.
            if (recurring && schedule.get("every") instanceof Number evNum) {
                nextRunAt = startAt + Math.max(1000L, evNum.longValue());
            }
            final Map<String, Object> out = new LinkedHashMap<>();
            out.put("job_id", jobId);
            // The status is scheduled when the start lies after the same now used for the delay,
            // and queued otherwise.
            out.put("status", startAt > now ? "scheduled" : "queued");
            out.put("scheduled_at", startAt);
            out.put("recurring", recurring);
            if (nextRunAt != null) {
                out.put("next_run_at", nextRunAt);
            }
            // What gets cached is the dispatch receipt with its job id, not a run result, so a hit
            // returns the earlier job id.
            if (cacheOpts != null) {
                cacheManager.store(cacheOpts, out);
            }
            final long end = System.currentTimeMillis();
            emitFeatureLog(featureTag, product, productId, env, processId,
                    "Feature dispatch - success", "success", true, false, wallStart, end,
                    Map.of("feature", featureTag, "operation", "dispatch", "job_id", jobId), dispatchSessionFields);
            return out;
        } catch (final RuntimeException e) {
            final long end = System.currentTimeMillis();
            emitFeatureLog(featureTag, product, productId, env, processId,
                    "Feature dispatch - failed", "fail", false, true, wallStart, end,
                    Map.of("feature", featureTag, "operation", "dispatch", "error", str(e.getMessage())), dispatchSessionFields);
            throw e;
        }
    }

    /**
     * Forwards a signal and its payload for the given feature_id. Missing string fields become
     * empty strings and a null payload becomes an empty map, because Map.of rejects null values.
     */
    public void signal(final Map<String, Object> options) {
        featureApiService.sendSignal(str(options.get("feature_id")), Map.of(
                "product", str(options.get("product")),
                "env", str(options.get("env")),
                "signal", str(options.get("signal")),
                "payload", java.util.Objects.requireNonNullElse(options.get("payload"), Map.of())
        ), auth);
    }

    /**
     * Fetches the status and returns the entry named by query from its state map. If the state map
     * lacks that key, or there is no state map, the whole status map is returned; a key present
     * with a null value returns null.
     */
    public Object query(final Map<String, Object> options) {
        final Map<String, Object> status = status(options);
        if (status == null) return null;
        final String query = str(options.get("query"));
        final Map<String, Object> state = status.get("state") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        return state.getOrDefault(query, status);
    }

    /**
     * A mutable copy is built so that from_step can be added even when null, since Map.of rejects
     * null values.
     */
    public Map<String, Object> replay(final Map<String, Object> options) {
        final Map<String, Object> body = new LinkedHashMap<>(Map.of(
                "product", str(options.get("product")),
                "env", str(options.get("env")),
                "input", java.util.Objects.requireNonNullElse(options.get("input"), Map.of())
        ));
        body.put("from_step", options.get("from_step"));
        return featureApiService.replay(str(options.get("feature_id")), body, auth);
    }

    public Map<String, Object> restart(final Map<String, Object> options) {
        return featureApiService.restart(str(options.get("feature_id")), Map.of(
                "product", str(options.get("product")),
                "env", str(options.get("env")),
                "input", java.util.Objects.requireNonNullElse(options.get("input"), Map.of())
        ), auth);
    }

    public Map<String, Object> resume(final Map<String, Object> options) {
        final Map<String, Object> body = new LinkedHashMap<>(Map.of(
                "product", str(options.get("product")),
                "env", str(options.get("env")),
                "input", java.util.Objects.requireNonNullElse(options.get("input"), Map.of())
        ));
        // Added after construction for the same reason as from_step in replay: either may be null.
        body.put("from_checkpoint", options.get("from_checkpoint"));
        body.put("from_step", options.get("from_step"));
        return featureApiService.resume(str(options.get("feature_id")), body, auth);
    }

    /**
     * Sends the same request as replay, including from_step.
     */
    public Map<String, Object> replayFromStep(final Map<String, Object> options) {
        return replay(options);
    }

    /**
     * Any missing identifier is sent as an empty string.
     */
    public Map<String, Object> status(final Map<String, Object> options) {
        return featureApiService.getStatus(str(options.get("feature_id")), str(options.get("product")), str(options.get("env")), auth);
    }

    public Map<String, Object> history(final Map<String, Object> options) {
        return featureApiService.getHistory(str(options.get("feature_id")), str(options.get("product")), str(options.get("env")), auth);
    }

    public Map<String, Object> stepDetail(final Map<String, Object> options) {
        return featureApiService.getStepDetail(
                str(options.get("feature_id")),
                str(options.get("step_tag")),
                str(options.get("product")),
                str(options.get("env")),
                auth
        );
    }

    public Map<String, Object> relatedExecutions(final Map<String, Object> options) {
        return featureApiService.getRelatedExecutions(str(options.get("feature_id")), str(options.get("product")), str(options.get("env")), auth);
    }

    /**
     * A non-list feature_ids becomes an empty list; the elements of a list are not checked to be
     * strings.
     */
    public Map<String, Object> compare(final Map<String, Object> options) {
        final List<String> featureIds = options.get("feature_ids") instanceof List<?> l ? (List<String>) l : List.of();
        return featureApiService.compareExecutions(featureIds, str(options.get("product")), str(options.get("env")), auth);
    }

    /**
     * Returns the cache expiry for a product's cache tag, reusing a remembered value for up to
     * five minutes. E.g. a value fetched at t=0 is reused by calls before t=300,000 ms and fetched
     * again at or after that time. A missing or non-numeric expiry falls back to 300,000 ms. A
     * missing or empty component throws and is not remembered, so each later call tries the fetch
     * again.
     */
    private long validateCacheEntry(final String cacheTag, final String productId, final String productTag) {
        final String key = productTag + ":" + cacheTag;
        final long now = System.currentTimeMillis();
        final CacheConfigEntry cached = cacheConfigCache.get(key);
        if (cached != null && now - cached.fetchedAt < CACHE_CONFIG_TTL_MS) {
            return cached.expiryMs();
        }
        final Map<String, Object> row = productsService.fetchProductComponentByTag(productId, "cache", cacheTag);
        if (row != null && !row.isEmpty()) {
            final Object exp = row.get("expiry");
            final long expiryMs = exp instanceof Number ? ((Number) exp).longValue() : CACHE_CONFIG_TTL_MS;
            cacheConfigCache.put(key, new CacheConfigEntry(expiryMs, now));
            return expiryMs;
        }
        throw new IllegalStateException("Cache configuration '" + cacheTag + "' does not exist");
    }

    /**
     * Blank values fall through to the next key, e.g. feature " " with tag "x" gives "x"; an empty
     * string means no tag was given.
     */
    @SuppressWarnings("unchecked")
    private static String featureTag(final Map<String, Object> options) {
        final String f = str(options.get("feature"));
        if (!f.isBlank()) return f;
        final String w = str(options.get("workflow"));
        if (!w.isBlank()) return w;
        return str(options.get("tag"));
    }

    /**
     * Reads the key from the map initProduct returns, preferring private_key over privateKey; an
     * empty string means there is no key.
     */
    private String fetchPrivateKey(final String productTag) {
        final Map<String, Object> product = productsService.initProduct(productTag);
        if (product == null) return "";
        Object key = product.get("private_key");
        if (key == null) key = product.get("privateKey");
        return key == null ? "" : String.valueOf(key);
    }

    /**
     * Callback for session processing. It returns the selector of the named session component as a
     * string, or null if the product, the component or its selector is missing. It fetches the
     * product row again instead of reusing the caller's lookup.
     */
    @SuppressWarnings("unchecked")
    private String fetchSessionSelector(final String productTag, final String sessionTag) {
        final Map<String, Object> product = productsService.fetchProductByTag(productTag);
        final String productId = ProductsService.productDocumentId(product);
        if (productId.isBlank()) return null;
        final Map<String, Object> session = productsService.fetchProductComponentByTag(productId, "session", sessionTag);
        if (session == null) return null;
        final Object selector = session.get("selector");
        return selector == null ? null : String.valueOf(selector);
    }

    /**
     * Joins tag and token with a colon, e.g. tag "web" and token 42 give "web:42". A non-map
     * session or a missing part gives an empty string, which means no session.
     */
    private static String sessionToken(final Object sessionObj) {
        if (!(sessionObj instanceof Map<?, ?> m)) return "";
        final Object tag = m.get("tag");
        final Object token = m.get("token");
        if (tag != null && token != null) return tag + ":" + token;
        return "";
    }

    private static long parseStartAt(final Map<String, Object> schedule) {
        Object sa = schedule.get("start_at");
        if (sa instanceof Number n) {
            return n.longValue();
        }
        if (sa instanceof String s && !s.isBlank()) {
            // Any parse failure falls through to the current time instead of failing the dispatch.
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (Exception ignored) {
                // fall through to now
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Copies only cron, every, limit, endDate and tz into the repeat options, and only when cron
     * or every is set. E.g. a schedule of just {limit: 5} gives an empty map, so the job runs
     * once.
     */
    private static Map<String, Object> buildRepeatOptions(final Map<String, Object> schedule) {
        if (schedule == null || schedule.isEmpty()) return Map.of();
        final boolean has = schedule.get("cron") != null || schedule.get("every") != null;
        if (!has) return Map.of();
        final Map<String, Object> repeat = new LinkedHashMap<>();
        if (schedule.get("cron") != null) repeat.put("cron", schedule.get("cron"));
        if (schedule.get("every") != null) repeat.put("every", schedule.get("every"));
        if (schedule.get("limit") != null) repeat.put("limit", schedule.get("limit"));
        if (schedule.get("endDate") != null) repeat.put("endDate", schedule.get("endDate"));
        if (schedule.get("tz") != null) repeat.put("tz", schedule.get("tz"));
        return repeat;
    }

    /**
     * Maps a processor or executor result onto a fixed shape: success, status, data, feature_id,
     * error. A null result becomes a failed result. "success" is true only for status "completed"
     * or "success", compared case-insensitively, or for a missing status, reported as "completed".
     */
    private Map<String, Object> normalizeExecuteResult(final Map<String, Object> result) {
        // A null result still gets a random feature_id, like any other result that lacks one.
        if (result == null) {
            return new LinkedHashMap<>(Map.of(
                    "success", false,
                    "status", "failed",
                    "error", "Feature execution returned no result",
                    "data", Map.of(),
                    "feature_id", UUID.randomUUID().toString()
            ));
        }
        final String status = str(result.get("status"));
        final Object output = result.get("output");
        // feature_id falls back to workflow_id, and then to a random UUID if both are missing or
        // blank.
        Object featureId = result.get("feature_id");
        if (featureId == null || String.valueOf(featureId).isBlank()) {
            featureId = result.get("workflow_id");
        }
        final Object error = result.get("error");
        final Map<String, Object> out = new LinkedHashMap<>();
        // E.g. status "COMPLETED" gives success true, while "failed" gives false and keeps
        // "failed" as the status.
        out.put("success", status.isBlank() || "completed".equalsIgnoreCase(status) || "success".equalsIgnoreCase(status));
        out.put("status", status.isBlank() ? "completed" : status);
        out.put("data", output == null ? Map.of() : output);
        out.put("feature_id", featureId == null || String.valueOf(featureId).isBlank()
                ? UUID.randomUUID().toString() : featureId);
        // A missing error becomes an empty string; any other error value is passed through as it
        // is.
        out.put("error", error == null ? "" : error);
        return out;
    }

    /**
     * Writes one structured row through the log service, holding workspace, product, process id
     * and status. Session log fields are merged in last and can overwrite keys of the same name. A
     * runtime failure is logged at debug level and swallowed, so it does not change the outcome of
     * the call.
     */
    private void emitFeatureLog(final String featureTag, final String productTag, final String productId,
                                final String env, final String processId, final String message,
                                final String status, final boolean successfulExecution, final boolean failedExecution,
                                final Long startMs, final Long endMs, final Map<String, Object> dataExtras,
                                final SessionsHelper.SessionLogFields sessionFields) {
        try {
            final Map<String, Object> row = new LinkedHashMap<>();
            row.put("product_tag", productTag);
            row.put("product_id", productId);
            row.put("workspace_id", auth.workspaceId());
            row.put("env", env);
            row.put("process_id", processId);
            row.put("type", "feature");
            row.put("parent_tag", featureTag);
            row.put("message", message);
            row.put("status", status);
            row.put("successful_execution", successfulExecution);
            row.put("failed_execution", failedExecution);
            if (startMs != null) row.put("start", startMs);
            if (endMs != null) row.put("end", endMs);
            // Latency is recorded only when both ends are known, e.g. start 1,000 and end 1,250
            // give 250; initiated rows carry only start.
            if (startMs != null && endMs != null) row.put("latency", endMs - startMs);
            final Map<String, Object> data = new LinkedHashMap<>();
            if (dataExtras != null && !dataExtras.isEmpty()) {
                data.putAll(dataExtras);
            }
            row.put("data", data);
            if (sessionFields != null) {
                row.putAll(sessionFields.toMap());
            }
            logApiService.logData(List.of(row), auth);
        } catch (RuntimeException e) {
            LOG.debug("Feature structured log emit failed: {}", e.toString(), e);
        }
    }

    /**
     * Null becomes an empty string, so the blank checks in this class also cover missing values.
     */
    private static String str(final Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
