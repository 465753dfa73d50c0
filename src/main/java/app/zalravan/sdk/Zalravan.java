/*
 * Builds every service client for one API environment and request context, wires their shared
 * parts (one cache manager, the log and cloud API clients, optional runtime defaults, a Redisson
 * job queue) and hands them out through accessors. Calling monitor() starts three daemon
 * single-thread schedulers that poll Redisson-backed queues: one runs queued jobs, one runs
 * healthchecks and stores each result in a Redis bucket, and one gathers the stored results and
 * pushes them to the processor. monitor() needs a RedissonClient from the constructor and can run
 * again after stopMonitor(). Listeners registered with onMonitorEvent receive one callback per
 * named lifecycle event from these loops.
 */
package app.zalravan.sdk;

import app.zalravan.sdk.agents.AgentsService;
import app.zalravan.sdk.api.ApiService;
import app.zalravan.sdk.api.services.AppApiService;
import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.api.services.FeatureApiService;
import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.PricingApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.api.services.ProductsApiService;
import app.zalravan.sdk.api.services.ResilienceApiService;
import app.zalravan.sdk.api.services.SecretsApiService;
import app.zalravan.sdk.api.services.UserApiService;
import app.zalravan.sdk.api.services.WebhooksApiService;
import app.zalravan.sdk.api.services.WorkspaceApiService;
import app.zalravan.sdk.apps.AppAuthOperations;
import app.zalravan.sdk.apps.AppCatalogOperations;
import app.zalravan.sdk.brokers.BrokersService;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.cache.CacheService;
import app.zalravan.sdk.cache.LettuceRedisCacheClient;
import app.zalravan.sdk.cloud.CloudService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.core.api.Stable;
import app.zalravan.sdk.core.concurrency.ZalravanThreadFactory;
import app.zalravan.sdk.database.DatabaseService;
import app.zalravan.sdk.features.FeatureService;
import app.zalravan.sdk.graph.GraphService;
import app.zalravan.sdk.http.ZalravanHttpClient;
import app.zalravan.sdk.http.HttpRateLimitConfig;
import app.zalravan.sdk.imports.ImportService;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.jobs.RedissonJobQueueAdapter;
import app.zalravan.sdk.models.ModelService;
import app.zalravan.sdk.notifications.NotificationsService;
import app.zalravan.sdk.processor.services.ProcessorService;
import app.zalravan.sdk.products.ProductOperations;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.resilience.ResilienceService;
import app.zalravan.sdk.secrets.SecretsService;
import app.zalravan.sdk.sessions.SessionsService;
import app.zalravan.sdk.storage.StorageService;
import app.zalravan.sdk.vector.VectorDatabaseService;
import app.zalravan.sdk.warehouse.WarehouseService;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import io.lettuce.core.api.StatefulRedisConnection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance binds its services to one RequestContext, and the monitor executors belong to the
 * instance. The HTTP rate-limit config and the registered SecretsService are held at class level
 * and are overwritten by each construction.
 */
@Stable(since = "0.1.0")
public class Zalravan {

    private static final Logger LOG = LoggerFactory.getLogger(Zalravan.class);
    /**
     * The constructor gives the graph service an adapter on this queue, and the monitor jobs loop
     * drains the same queue for the same workspace id.
     */
    private static final String JOBS_QUEUE_NAME = "zalravan_jobs";
    private static final String HEALTHCHECK_QUEUE_NAME = "zalravan_healthchecks";
    /**
     * Used as the queue name and also as the job id, name and type of the single repeating updater
     * job; the updater loop compares claimed job types against this value.
     */
    private static final String HEALTHCHECK_UPDATER_QUEUE_NAME = "healthchecks-updater";

    /**
     * The API environment the clients target; it is separate from the string env slug that feeds
     * runtime defaults and the warehouse context.
     */
    private final EnvType env;
    private final RequestContext auth;

    private final ProductsApiService productsApiService;
    private final UserApiService userApiService;
    private final WorkspaceApiService workspaceApiService;
    private final AppApiService appApiService;
    private final FeatureApiService featureApiService;
    private final WebhooksApiService webhooksApiService;
    private final LogApiService logApiService;
    private final PricingApiService pricingApiService;
    private final ProcessorApiService processorApiService;
    private final SecretsApiService secretsApiService;
    private final CloudApiService cloudApiService;
    private final ResilienceApiService resilienceApiService;

    private final ProductsService productsService;
    private final ProductOperations productOperations;
    private final AppCatalogOperations appCatalog;
    private final AppAuthOperations authOperations;

    private final StorageService storageService;
    private final SessionsService sessionsService;
    private final CacheService cacheService;
    private final NotificationsService notificationsService;
    private final JobsService jobsService;
    private final DatabaseService databaseService;
    private final GraphService graphService;
    private final VectorDatabaseService vectorDatabaseService;
    private final BrokersService brokersService;
    private final ResilienceService resilienceService;
    private final FeatureService featureService;
    private final WarehouseService warehouseService;
    private final AgentsService agentsService;
    private final ApiService apiService;
    private final ImportService importService;
    private final ModelService modelService;
    private final SecretsService secretsService;
    private final CloudService cloudService;

    private final RedissonClient redissonClient;
    /**
     * The three executors are created by monitor() and nulled by stopMonitor(); both methods are
     * synchronized, so starting and stopping do not interleave.
     */
    private ScheduledExecutorService monitorExecutor;
    private ScheduledExecutorService healthcheckExecutor;
    private ScheduledExecutorService healthcheckUpdaterExecutor;
    /**
     * Holds one listener per event name, and a later registration replaces an earlier one. A
     * concurrent map is needed because the executor threads read it while callers may still be
     * registering.
     */
    private final Map<String, BiConsumer<Map<String, Object>, Throwable>> monitorListeners = new ConcurrentHashMap<>();

    /**
     * Takes the API environment from EnvType.fromSystem() and passes no Redis connection or
     * Redisson client, so monitor() on such an instance throws IllegalStateException.
     */
    public Zalravan(RequestContext auth, String product, String env) {
        this(EnvType.fromSystem(), auth, product, env, null, null, HttpRateLimitConfig.defaults());
    }

    /**
     * With no product or env, no runtime defaults are set and the warehouse context is built from
     * nulls.
     */
    @Deprecated
    public Zalravan(EnvType env, RequestContext auth) {
        this(env, auth, null, null, null, null, HttpRateLimitConfig.defaults());
    }

    @Deprecated
    public Zalravan(EnvType env, RequestContext auth, HttpRateLimitConfig httpRateLimitConfig) {
        this(env, auth, null, null, null, null, httpRateLimitConfig);
    }

    /**
     * Same as the two-argument form but with Redis, so the jobs service gets queues and the cache
     * manager gets a Lettuce-backed client.
     */
    @Deprecated
    public Zalravan(
            EnvType env,
            RequestContext auth,
            StatefulRedisConnection<String, String> redisConnection,
            RedissonClient redissonClient) {
        this(env, auth, null, null, redisConnection, redissonClient, HttpRateLimitConfig.defaults());
    }

    /**
     * Construction order matters: the API clients come first because the composite operations and
     * the services below take them as constructor arguments or setter values.
     */
    public Zalravan(
            EnvType apiEnv,
            RequestContext auth,
            String product,
            String env,
            StatefulRedisConnection<String, String> redisConnection,
            RedissonClient redissonClient,
            HttpRateLimitConfig httpRateLimitConfig) {
        this.env = apiEnv;
        this.auth = auth;
        // Defaults are created only when both strings are non-blank. For example, product "shop"
        // with env "" gives null, and then no service receives setRuntimeDefaults.
        RuntimeDefaults runtimeDefaults = (product != null && !product.isBlank() && env != null && !env.isBlank())
            ? new RuntimeDefaults(product, env) : null;
        this.redissonClient = redissonClient;
        // This setter is called on the class, not on an instance, so the value from the most
        // recently constructed Zalravan is shared by all of them.
        ZalravanHttpClient.setDefaultRateLimitConfig(httpRateLimitConfig);

        // Each API area gets its own client bound to apiEnv; only the resilience client also
        // receives the auth context.
        this.productsApiService = new ProductsApiService(apiEnv);
        this.userApiService = new UserApiService(apiEnv);
        this.workspaceApiService = new WorkspaceApiService(apiEnv);
        this.appApiService = new AppApiService(apiEnv);
        this.featureApiService = new FeatureApiService(apiEnv);
        this.webhooksApiService = new WebhooksApiService(apiEnv);
        this.logApiService = new LogApiService(apiEnv);
        this.pricingApiService = new PricingApiService(apiEnv);
        this.processorApiService = new ProcessorApiService(apiEnv);
        this.secretsApiService = new SecretsApiService(apiEnv);
        this.cloudApiService = new CloudApiService(apiEnv);
        this.resilienceApiService = new ResilienceApiService(apiEnv, auth);

        this.productsService = new ProductsService(productsApiService, cloudApiService, auth);
        this.productOperations = new ProductOperations(workspaceApiService, productsService, appApiService);
        this.appCatalog = new AppCatalogOperations(appApiService, workspaceApiService, auth);
        this.authOperations = new AppAuthOperations(appApiService, auth);

        this.storageService = new StorageService(apiEnv, auth);
        this.sessionsService = new SessionsService(apiEnv, auth);
        this.cacheService = new CacheService(apiEnv, auth);
        this.notificationsService = new NotificationsService(apiEnv, auth);
        // The Redis connection and Redisson client may both be null; JobsService receives them
        // exactly as passed.
        this.jobsService = new JobsService(auth, redisConnection, redissonClient);
        this.databaseService = new DatabaseService(apiEnv, auth);
        this.databaseService.setLogApiService(logApiService);
        this.databaseService.setCloudApiService(cloudApiService);
        // The trigger processor receives this instance while the constructor is still running, so
        // fields assigned after this line are still null until construction completes.
        this.databaseService.getTriggerProcessor().setZalravanInstance(this);
        if (runtimeDefaults != null) {
            this.databaseService.setRuntimeDefaults(runtimeDefaults);
        }
        this.graphService = new GraphService(apiEnv, auth);
        this.graphService.setLogApiService(logApiService);
        if (runtimeDefaults != null) {
            this.graphService.setRuntimeDefaults(runtimeDefaults);
        }
        this.vectorDatabaseService = new VectorDatabaseService(apiEnv, auth, productsService, logApiService);
        if (runtimeDefaults != null) {
            this.vectorDatabaseService.setRuntimeDefaults(runtimeDefaults);
            this.sessionsService.setRuntimeDefaults(runtimeDefaults);
            this.storageService.setRuntimeDefaults(runtimeDefaults);
            this.cacheService.setRuntimeDefaults(runtimeDefaults);
            this.notificationsService.setRuntimeDefaults(runtimeDefaults);
        }
        this.brokersService = new BrokersService(apiEnv, auth);
        this.resilienceService = new ResilienceService(resilienceApiService, productsService);
        this.featureService = new FeatureService(apiEnv, auth, jobsService);
        // Receives the raw product and env strings even when they are blank, which is when
        // runtimeDefaults is null.
        WarehouseTypes.WarehouseContext warehouseCtx = WarehouseTypes.WarehouseContext.of(env, product);
        this.warehouseService = new WarehouseService(
            databaseService, graphService, vectorDatabaseService, warehouseCtx, WarehouseTypes.WarehouseConfig.defaults());
        this.agentsService = new AgentsService(apiEnv, auth, jobsService);
        this.apiService = new ApiService(apiEnv, auth, jobsService);
        if (runtimeDefaults != null) this.apiService.setRuntimeDefaults(runtimeDefaults);
        this.importService = new ImportService(apiEnv, auth);
        this.apiService.setImportService(importService);
        this.modelService = new ModelService(apiEnv, auth, productsService);
        this.secretsService = new SecretsService(apiEnv, auth, () -> null);
        // This is also a class-level setter; the last constructed Zalravan's SecretsService is the
        // one registered.
        SecretsService.setSecretsService(this.secretsService);
        // Wraps a bare key in a placeholder before resolving, so key "db" is resolved as
        // "$secret{db}". String.valueOf turns a null resolved value into the text "null".
        this.brokersService.setSecretResolver(key -> String.valueOf(secretsService.resolve("$secret{" + key + "}", null).value()));
        this.cloudService = new CloudService(auth, cloudApiService);

        // Without a Redis connection the cache manager is configured with a null Redis client.
        CacheManager.RedisClient cacheRedisClient = redisConnection != null
            ? new LettuceRedisCacheClient(redisConnection)
            : null;
        // A single CacheManager, built from the auth credentials, is shared by six services, so
        // each of them sees the same cache state.
        CacheManager sharedCacheManager = new CacheManager(
            new CacheManager.CacheManagerConfig(
                auth.workspaceId(),
                auth.publicKey(),
                auth.userId(),
                auth.token(),
                apiEnv,
                cacheRedisClient),
            processorApiService);
        this.brokersService.setCacheManager(sharedCacheManager);
        this.sessionsService.setCacheManager(sharedCacheManager);
        this.notificationsService.setCacheManager(sharedCacheManager);
        this.storageService.setCacheManager(sharedCacheManager);
        this.featureService.setCacheManager(sharedCacheManager);
        this.vectorDatabaseService.setCacheManager(sharedCacheManager);

        // Graph jobs go to the same workspace-scoped jobs queue that the monitor jobs loop claims
        // from.
        if (redissonClient != null) {
            this.graphService.setGraphJobQueueAdapter(new RedissonJobQueueAdapter(redissonClient, auth.workspaceId(), JOBS_QUEUE_NAME));
        }
    }

    /**
     * Returns at once if the jobs executor is already running. The healthcheck schedule is written
     * on the calling thread before any executor starts, so a failure while fetching products
     * propagates out of this method and no loop is left running.
     */
    public synchronized void monitor() {
        if (monitorExecutor != null && !monitorExecutor.isShutdown()) {
            return;
        }
        if (redissonClient == null) {
            throw new IllegalStateException("Redis URL/client is not provided.");
        }

        // The three adapters share the client and workspace id but address different queues.
        RedissonJobQueueAdapter jobsQueueAdapter = new RedissonJobQueueAdapter(
            redissonClient,
            auth.workspaceId(),
            JOBS_QUEUE_NAME);
        RedissonJobQueueAdapter healthcheckQueueAdapter = new RedissonJobQueueAdapter(
            redissonClient,
            auth.workspaceId(),
            HEALTHCHECK_QUEUE_NAME);
        RedissonJobQueueAdapter healthcheckUpdaterQueueAdapter = new RedissonJobQueueAdapter(
            redissonClient,
            auth.workspaceId(),
            HEALTHCHECK_UPDATER_QUEUE_NAME);

        scheduleAllHealthcheckJobs(healthcheckQueueAdapter, healthcheckUpdaterQueueAdapter);

        // This processor runtime receives the jobs queue adapter, while the updater loop builds
        // its own runtime with none.
        ProcessorService processorRuntime = new ProcessorService(
            auth,
            processorApiService,
            jobsService,
            notificationsService,
            storageService,
            databaseService,
            graphService,
            brokersService,
            featureService,
            productsService,
            resilienceApiService,
            jobsQueueAdapter);

        // Daemon threads do not keep the JVM alive after application threads finish.
        monitorExecutor = Executors.newSingleThreadScheduledExecutor(
            ZalravanThreadFactory.daemon("zalravan-monitor-jobs")
        );
        // Starts immediately, and each following pass begins one second after the previous pass
        // ends, so a slow batch pushes back the next claim.
        monitorExecutor.scheduleWithFixedDelay(() -> {
            try {
                // Each claimed job carries a worker token, and ack and fail need that token to
                // release the claim.
                List<RedissonJobQueueAdapter.LockedJob> due = jobsQueueAdapter.claimDueJobsWithLock(25, 30_000);
                for (RedissonJobQueueAdapter.LockedJob locked : due) {
                    Map<String, Object> payload = locked.payload();
                    String type = String.valueOf(payload.getOrDefault("type", ""));
                    Object inputValue = payload.get("input");
                    // Copies the input into a new map so the _job_id addition does not change the
                    // queued payload; input that is not a map becomes an empty map.
                    Map<String, Object> data = (inputValue instanceof Map<?, ?> m) ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>();
                    String jobId = String.valueOf(payload.getOrDefault("jobId", ""));
                    // Input {a:1} with jobId "j7" becomes {a:1, _job_id:"j7"}, and an existing
                    // _job_id in the input is kept.
                    data.putIfAbsent("_job_id", jobId);
                    try {
                        // Order is active event, run, ack, completed; an exception from the run or
                        // from the ack skips the rest and reaches the catch below.
                        emitMonitorEvent("jobs.active", toWorkerEventPayload(payload), null);
                        processorRuntime.runJobs(Map.of("name", type, "data", data), Map.of());
                        jobsQueueAdapter.ack(jobId, locked.workerToken());
                        emitMonitorEvent("jobs.completed", toWorkerEventPayload(payload), null);
                    } catch (RuntimeException e) {
                        // The failure is recorded on the processor runtime before the queue entry
                        // is failed, and only then is the failed event emitted.
                        processorRuntime.recordJobExecutionPhaseFailed(jobId, e.getMessage(), null);
                        jobsQueueAdapter.fail(jobId, locked.workerToken(), e.getMessage(), 1_000L);
                        emitMonitorEvent("jobs.failed", toWorkerEventPayload(payload), e);
                    }
                }
            } catch (RuntimeException e) {
                // This outer catch keeps the schedule alive, because an exception escaping a
                // scheduleWithFixedDelay task cancels all later runs.
                System.err.println("[MONITOR] jobs loop error: " + e.getMessage());
            }
        }, 0, 1, TimeUnit.SECONDS);

        // Both healthcheck loops check their own executors, so they start even if only the jobs
        // executor had been stopped.
        startHealthcheckWorkerLoop(healthcheckQueueAdapter);
        startHealthcheckUpdaterLoop(healthcheckUpdaterQueueAdapter);
    }

    /**
     * shutdownNow interrupts the running passes. Nulling the fields lets a later monitor() call
     * build new executors.
     */
    public synchronized void stopMonitor() {
        if (monitorExecutor != null) {
            monitorExecutor.shutdownNow();
            monitorExecutor = null;
        }
        if (healthcheckExecutor != null) {
            healthcheckExecutor.shutdownNow();
            healthcheckExecutor = null;
        }
        if (healthcheckUpdaterExecutor != null) {
            healthcheckUpdaterExecutor.shutdownNow();
            healthcheckUpdaterExecutor = null;
        }
    }

    /**
     * A blank or null event name, or a null listener, is ignored without error. Listeners run on
     * the worker thread that emits the event.
     */
    public void onMonitorEvent(String event, BiConsumer<Map<String, Object>, Throwable> listener) {
        if (event == null || event.isBlank() || listener == null) {
            return;
        }
        monitorListeners.put(event, listener);
    }

    /**
     * Creates one repeating healthcheck job per pair of healthcheck tag and env slug for every
     * workspace product. It skips products without a tag or id, healthchecks whose envs value is
     * not a list, and envs without a slug, then registers the updater job.
     */
    private void scheduleAllHealthcheckJobs(
        RedissonJobQueueAdapter healthcheckQueueAdapter,
        RedissonJobQueueAdapter healthcheckUpdaterQueueAdapter
    ) {
        if (redissonClient == null) {
            return;
        }

        List<Map<String, Object>> products = productsApiService.fetchWorkspaceProducts("all", auth);
        for (Map<String, Object> product : products) {
            String productTag = String.valueOf(product.getOrDefault("tag", ""));
            // _id is null-checked explicitly because String.valueOf(null) yields the non-blank
            // text "null".
            String productId = product.get("_id") == null ? "" : String.valueOf(product.get("_id"));
            if (productTag.isBlank() || productId.isBlank()) {
                continue;
            }

            List<Map<String, Object>> healthchecks = productsApiService.fetchProductComponents(productId, "healthcheck", auth);
            if (healthchecks == null) {
                continue;
            }

            for (Map<String, Object> hc : healthchecks) {
                String tag = String.valueOf(hc.getOrDefault("tag", ""));
                // A missing or non-numeric interval falls back to 60,000 ms.
                long interval = (hc.get("interval") instanceof Number n) ? n.longValue() : 60_000L;

                Object envs = hc.get("envs");
                if (!(envs instanceof List<?> list)) {
                    continue;
                }

                for (Object envObj : list) {
                    // Entries that are not maps become empty maps, which the blank slug check then
                    // skips.
                    Map<String, Object> env = envObj instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                    String envSlug = String.valueOf(env.getOrDefault("slug", ""));
                    if (tag.isBlank() || envSlug.isBlank()) {
                        continue;
                    }

                    // Tag "api" with env slug "prod" gives the id "healthcheck-exec-api-prod".
                    String jobId = "healthcheck-exec-" + tag + "-" + envSlug;
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("product", productTag);
                    payload.put("env", envSlug);
                    payload.put("tag", tag);
                    scheduleHealthcheckJob(jobId, payload, interval, healthcheckQueueAdapter);
                }
            }
        }

        // The updater job repeats every 5 × 60 × 1000 = 300,000 ms (five minutes) and carries an
        // empty payload.
        healthcheckUpdaterQueueAdapter.add(
            HEALTHCHECK_UPDATER_QUEUE_NAME,
            HEALTHCHECK_UPDATER_QUEUE_NAME,
            Map.of(),
            Map.of("jobId", HEALTHCHECK_UPDATER_QUEUE_NAME, "repeat", Map.of("every", 5L * 60L * 1000L)));
    }

    /**
     * Removes any job with this id before adding it again, so each monitor() start replaces the
     * stored payload and interval. The interval is floored at 1,000 ms, so 250 becomes 1,000.
     */
    private void scheduleHealthcheckJob(
        String jobId,
        Map<String, Object> payload,
        long intervalMs,
        RedissonJobQueueAdapter healthcheckQueueAdapter
    ) {
        if (redissonClient == null) {
            return;
        }
        healthcheckQueueAdapter.remove(jobId);
        healthcheckQueueAdapter.add(
            jobId,
            HEALTHCHECK_QUEUE_NAME,
            payload,
            Map.of("jobId", jobId, "repeat", Map.of("every", Math.max(1000L, intervalMs))));
    }

    /**
     * Claims up to 50 due healthcheck jobs per pass on its own daemon thread, so slow healthchecks
     * do not delay the jobs loop.
     */
    private void startHealthcheckWorkerLoop(RedissonJobQueueAdapter healthcheckQueueAdapter) {
        if (healthcheckExecutor != null && !healthcheckExecutor.isShutdown()) {
            return;
        }
        healthcheckExecutor = Executors.newSingleThreadScheduledExecutor(
            ZalravanThreadFactory.daemon("zalravan-monitor-healthcheck")
        );
        healthcheckExecutor.scheduleWithFixedDelay(() -> {
            try {
                List<RedissonJobQueueAdapter.LockedJob> due = healthcheckQueueAdapter.claimDueJobsWithLock(50, 30_000);
                for (RedissonJobQueueAdapter.LockedJob locked : due) {
                    Map<String, Object> job = locked.payload();
                    Object inputValue = job.get("input");
                    // The job's input holds the product, env and tag map written by
                    // scheduleAllHealthcheckJobs.
                    Map<String, Object> payload = (inputValue instanceof Map<?, ?> m) ? (Map<String, Object>) m : Map.of();
                    String id = String.valueOf(job.getOrDefault("jobId", ""));
                    long interval = 60_000L;
                    Object optionsValue = job.get("options");
                    Map<String, Object> options = (optionsValue instanceof Map<?, ?> m) ? (Map<String, Object>) m : Map.of();
                    Object repeatValue = options.get("repeat");
                    Map<String, Object> repeat = (repeatValue instanceof Map<?, ?> m) ? (Map<String, Object>) m : Map.of();
                    Object everyValue = repeat.get("every");
                    if (everyValue instanceof Number n) {
                        interval = Math.max(1000L, n.longValue());
                    }
                    try {
                        emitMonitorEvent("healthchecks.active", toWorkerEventPayload(job), null);
                        String product = String.valueOf(payload.getOrDefault("product", ""));
                        String tag = String.valueOf(payload.getOrDefault("tag", ""));
                        String env = String.valueOf(payload.getOrDefault("env", ""));

                        // A job missing any of the three values is still acked and reported as
                        // completed, without running a check.
                        if (!product.isBlank() && !tag.isBlank() && !env.isBlank()) {
                            Map<String, Object> result = resilienceApiService.runHealthcheck(product, tag, env);
                            // The key "healthcheck:shop:api:prod" is the product:tag:env form that
                            // the updater loop scans for. A later run overwrites the earlier
                            // result.
                            redissonClient.<Object>getBucket("healthcheck:" + product + ":" + tag + ":" + env).set(result);
                        }
                        healthcheckQueueAdapter.ack(id, locked.workerToken());
                        emitMonitorEvent("healthchecks.completed", toWorkerEventPayload(job), null);
                    } catch (RuntimeException e) {
                        // The failure is logged with its stack trace, the queue entry is failed
                        // with this worker token, and then listeners get the failed event.
                        LOG.warn("Health check failed for job {}: {}", id, e.getMessage(), e);
                        healthcheckQueueAdapter.fail(id, locked.workerToken(), e.getMessage(), 1_000L);
                        emitMonitorEvent("healthchecks.failed", toWorkerEventPayload(job), e);
                    }
                }
            } catch (RuntimeException e) {
                LOG.warn("[MONITOR] healthcheck loop error: {}", e.getMessage(), e);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Has the same already-running guard as the other loops. Its processor runtime gets a null
     * queue adapter because this runtime only pushes healthcheck results.
     */
    private void startHealthcheckUpdaterLoop(RedissonJobQueueAdapter healthcheckUpdaterQueueAdapter) {
        if (healthcheckUpdaterExecutor != null && !healthcheckUpdaterExecutor.isShutdown()) {
            return;
        }

        ProcessorService processorRuntime = new ProcessorService(
            auth,
            processorApiService,
            jobsService,
            notificationsService,
            storageService,
            databaseService,
            graphService,
            brokersService,
            featureService,
            productsService,
            resilienceApiService,
            null);

        healthcheckUpdaterExecutor = Executors.newSingleThreadScheduledExecutor(
            ZalravanThreadFactory.daemon("zalravan-monitor-healthcheck-updater")
        );
        healthcheckUpdaterExecutor.scheduleWithFixedDelay(() -> {
            try {
                List<RedissonJobQueueAdapter.LockedJob> due = healthcheckUpdaterQueueAdapter.claimDueJobsWithLock(5, 30_000);
                // Claimed jobs of any other type do not trigger a pass, and the loop returns
                // without acking them.
                boolean shouldRun = due.stream().anyMatch(j -> HEALTHCHECK_UPDATER_QUEUE_NAME.equals(String.valueOf(j.payload().get("type"))));
                if (!shouldRun) {
                    return;
                }

                // The first claimed job is the one acked at the end of the pass.
                RedissonJobQueueAdapter.LockedJob updaterJob = due.get(0);
                Map<String, Object> updaterPayload = updaterJob.payload();
                // Stored results grouped by product tag, then healthcheck tag, then env slug.
                Map<String, Map<String, Map<String, Object>>> envResults = new LinkedHashMap<>();
                // The pattern matches every key of the form healthcheck:a:b:c, which is the form
                // the healthcheck worker loop writes.
                Iterable<String> keys = redissonClient.getKeys().getKeysByPattern("healthcheck:*:*:*");
                for (String key : keys) {
                    String[] parts = key.split(":");
                    // "healthcheck:shop:api:prod" splits into 4 parts. A tag containing a colon
                    // yields more parts, and "healthcheck:shop:api:" yields 3 because split drops
                    // trailing empty strings, so both are skipped.
                    if (parts.length != 4) {
                        continue;
                    }
                    String productTag = parts[1];
                    String tag = parts[2];
                    String envSlug = parts[3];
                    Object raw = redissonClient.getBucket(key).get();
                    // A stored value that is not a map is reported as an empty result.
                    Map<String, Object> data = (raw instanceof Map<?, ?> m) ? (Map<String, Object>) m : Map.of();

                    envResults
                        .computeIfAbsent(productTag, k -> new LinkedHashMap<>())
                        .computeIfAbsent(tag, k -> new LinkedHashMap<>())
                        .put(envSlug, data);
                }

                // For each product, builds a list of {tag, environments:[{slug, ...result
                // fields}]} entries. For example, result {status:"up"} under shop/api/prod becomes
                // tag "api" with environments [{slug:"prod", status:"up"}].
                for (Map.Entry<String, Map<String, Map<String, Object>>> productEntry : envResults.entrySet()) {
                    String productTag = productEntry.getKey();
                    List<Map<String, Object>> tagsData = new ArrayList<>();
                    for (Map.Entry<String, Map<String, Object>> tagEntry : productEntry.getValue().entrySet()) {
                        String tag = tagEntry.getKey();
                        List<Map<String, Object>> environments = new ArrayList<>();
                        for (Map.Entry<String, Object> envEntry : tagEntry.getValue().entrySet()) {
                            Map<String, Object> envData = new LinkedHashMap<>();
                            envData.put("slug", envEntry.getKey());
                            Object envValue = envEntry.getValue();
                            if (envValue instanceof Map<?, ?> m) {
                                Map<String, Object> map = (Map<String, Object>) m;
                                // Result fields are copied after slug, so a result field named
                                // slug replaces the env slug.
                                envData.putAll(map);
                            }
                            environments.add(envData);
                        }
                        tagsData.add(Map.of("tag", tag, "environments", environments));
                    }
                    // Each product gets one push. If any push throws, the rest are skipped, the
                    // job is not acked, and the failed event is emitted.
                    processorRuntime.updateHealthcheckOnProcessor(productTag, tagsData);
                }

                healthcheckUpdaterQueueAdapter.ack(HEALTHCHECK_UPDATER_QUEUE_NAME, updaterJob.workerToken());
                emitMonitorEvent("healthchecks-updater.completed", toWorkerEventPayload(updaterPayload), null);
            } catch (RuntimeException e) {
                // The failure payload is built here because the claimed job's payload is out of
                // scope in this catch.
                emitMonitorEvent("healthchecks-updater.failed", Map.of(
                    "id", HEALTHCHECK_UPDATER_QUEUE_NAME,
                    "name", HEALTHCHECK_UPDATER_QUEUE_NAME,
                    "data", Map.of()
                ), e);
                LOG.warn("[MONITOR] healthcheck-updater loop error: {}", e.getMessage(), e);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Listener exceptions are logged at debug and swallowed, so a failing listener cannot stop the
     * worker from acking or failing the job.
     */
    private void emitMonitorEvent(String event, Map<String, Object> payload, Throwable error) {
        BiConsumer<Map<String, Object>, Throwable> listener = monitorListeners.get(event);
        if (listener == null) {
            return;
        }
        try {
            listener.accept(payload, error);
        } catch (RuntimeException e) {
            LOG.debug("Monitor listener for event '{}' threw: {}", event, e.toString(), e);
        }
    }

    /**
     * Puts id, name and data first and then copies the whole payload, so payload keys with those
     * names win. {jobId:"j1", type:"sync", input:{x:1}} gives {id:"j1", name:"sync", data:{x:1},
     * jobId:"j1", type:"sync", input:{x:1}}.
     */
    static Map<String, Object> toWorkerEventPayload(Map<String, Object> payload) {
        String id = String.valueOf(payload.getOrDefault("jobId", ""));
        String name = String.valueOf(payload.getOrDefault("type", ""));
        Map<String, Object> data = payload.get("input") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("id", id);
        out.put("name", name);
        out.put("data", data);
        out.putAll(payload);
        return out;
    }

    public EnvType env() {
        return env;
    }

    public RequestContext auth() {
        return auth;
    }

    /**
     * Returns the raw products API client, whereas product() returns the composite
     * ProductOperations.
     */
    public ProductsApiService products() {
        return productsApiService;
    }

    public ProductOperations product() {
        return productOperations;
    }

    /**
     * Passes this instance's auth context with each call.
     */
    public List<Map<String, Object>> fetchWorkspaceApps(String status) {
        return appApiService.fetchWorkspaceApps(status, auth);
    }

    /**
     * Delegates to productsService, which was given the auth context at construction.
     */
    public List<Map<String, Object>> fetchWorkspaceProjects(String status) {
        return productsService.fetchWorkspaceProducts(status);
    }

    public AppCatalogOperations app() {
        return appCatalog;
    }

    public AppAuthOperations auths() {
        return authOperations;
    }

    public ProductsService productsService() {
        return productsService;
    }

    public UserApiService users() {
        return userApiService;
    }

    public WorkspaceApiService workspaces() {
        return workspaceApiService;
    }

    public AppApiService apps() {
        return appApiService;
    }

    public FeatureApiService features() {
        return featureApiService;
    }

    public WebhooksApiService webhooks() {
        return webhooksApiService;
    }

    public LogApiService logs() {
        return logApiService;
    }

    public PricingApiService pricing() {
        return pricingApiService;
    }

    public ProcessorApiService processor() {
        return processorApiService;
    }

    public SecretsApiService secrets() {
        return secretsApiService;
    }

    public ResilienceApiService resilience() {
        return resilienceApiService;
    }

    public StorageService storage() {
        return storageService;
    }

    public SessionsService sessions() {
        return sessionsService;
    }

    public CacheService cache() {
        return cacheService;
    }

    public NotificationsService notifications() {
        return notificationsService;
    }

    public JobsService jobs() {
        return jobsService;
    }

    public DatabaseService databases() {
        return databaseService;
    }

    public GraphService graphs() {
        return graphService;
    }

    public VectorDatabaseService vectors() {
        return vectorDatabaseService;
    }

    /**
     * Returns the same instance as brokers().
     */
    public BrokersService events() {
        return brokersService;
    }

    @Deprecated
    public BrokersService brokers() {
        return brokersService;
    }

    public ResilienceService resiliences() {
        return resilienceService;
    }

    public FeatureService featureService() {
        return featureService;
    }

    public WarehouseService warehouse() {
        return warehouseService;
    }

    public AgentsService agents() {
        return agentsService;
    }

    public ApiService api() {
        return apiService;
    }

    @Deprecated
    public ApiService actions() {
        return apiService;
    }

    public ImportService imports() {
        return importService;
    }

    public ModelService models() {
        return modelService;
    }

    /**
     * Returns the instance that this object's constructor also registered through
     * SecretsService.setSecretsService.
     */
    public SecretsService secretService() {
        return secretsService;
    }

    public CloudApiService cloudApiService() {
        return cloudApiService;
    }

    public CloudService cloudService() {
        return cloudService;
    }
}
