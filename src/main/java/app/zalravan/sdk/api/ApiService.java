/*
 * Runs or schedules a named action of a product, and passes app imports through to an injected
 * ImportService. Options are first merged with runtime defaults when those are set, and the four
 * text fields are checked. run looks up the product's document id and calls the processor
 * directly. dispatch registers an action job for the product, then enqueues a job with optional
 * delay and repeat settings. The shorter constructors leave the jobs service null, so dispatch
 * throws unless a JobsService was passed in.
 */
package app.zalravan.sdk.api;

import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.core.observability.SdkTelemetry;
import app.zalravan.sdk.imports.ImportService;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.products.services.ProductsService;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ApiService {
    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApiService;
    private final JobsService jobsService;
    /**
     * Set after construction and may stay null; importApp and resolveOptions check for null before
     * use.
     */
    private ImportService importService;
    private RuntimeDefaults runtimeDefaults;

    /**
     * Uses the production environment and no jobs service, so only run and importApp can work with
     * this instance.
     */
    public ApiService(RequestContext auth) {
        this(EnvType.PRODUCTION, auth, null);
    }

    public ApiService(EnvType env, RequestContext auth) {
        this(env, auth, null);
    }

    public ApiService(EnvType env, RequestContext auth, JobsService jobsService) {
        this(auth, new ProductsService(env, auth), new ProcessorApiService(env), jobsService);
    }

    public ApiService(RequestContext auth, ProductsService productsService, ProcessorApiService processorApiService, JobsService jobsService) {
        this.auth = auth;
        this.productsService = productsService;
        this.processorApiService = processorApiService;
        this.jobsService = jobsService;
    }

    public RequestContext auth() {
        return auth;
    }

    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    public void setImportService(ImportService importService) {
        this.importService = importService;
    }

    /**
     * The service check comes before the appId check. appId moves after updateIfExists in the
     * delegated call, so mind the parameter order when changing either signature.
     */
    public Map<String, Object> importApp(byte[] file, ImportService.DocType type, String version, String appId, boolean updateIfExists, boolean adminImport) {
        if (importService == null) {
            throw new IllegalStateException("ImportService is required for api.import");
        }
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("appId is required for import");
        }
        return importService.importApp(file, type, version, updateIfExists, appId, adminImport);
    }

    /**
     * Without defaults this returns a new HashMap copy, so later reads never touch the caller's
     * map, and null options become an empty map.
     */
    private Map<String, Object> resolveOptions(Map<String, Object> options) {
        if (runtimeDefaults == null) {
            return new HashMap<>(options != null ? options : Map.of());
        }
        return runtimeDefaults.merge(options, null);
    }

    public Map<String, Object> run(Map<String, Object> options) {
        return SdkTelemetry.trace("ApiService.run", () -> runInternal(options));
    }

    /**
     * Resolves options, validates them, maps the product tag to its document id, builds the
     * processor payload and returns the processor's reply.
     */
    private Map<String, Object> runInternal(Map<String, Object> options) {
        Map<String, Object> opts = resolveOptions(options);
        String product = str(opts.get("product"));
        String env = str(opts.get("env"));
        String appName = str(opts.get("app"));
        String action = str(opts.get("action"));
        // str trims values, so a value of only spaces counts as missing and a null value becomes
        // empty.
        if (product.isBlank() || env.isBlank() || appName.isBlank() || action.isBlank()) {
            throw new IllegalArgumentException(
                    "actions.run requires non-blank 'product', 'env', 'app', and 'action'");
        }
        Map<String, Object> productRow = productsService.fetchProductByTag(product);
        String productId = ProductsService.productDocumentId(productRow);
        // A blank document id means the tag lookup found nothing usable, so processing stops
        // before anything is sent.
        if (productId.isBlank()) {
            throw new IllegalStateException("Product not found: " + product);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("component", "action");
        payload.put("operation", "execute");
        payload.put("event", action);
        payload.put("app", appName);
        payload.put("product_tag", product);
        payload.put("env", env);
        payload.put("input", map(opts.get("input")));
        // containsKey is used, so a key that is present with a null value is still forwarded as
        // null.
        if (opts.containsKey("session")) payload.put("session", opts.get("session"));
        if (opts.containsKey("cache")) payload.put("cache", opts.get("cache"));
        if (opts.containsKey("retries")) payload.put("retries", opts.get("retries"));

        // A null reply from the processor is reported as a plain success map.
        Map<String, Object> result = (Map<String, Object>) processorApiService.processProduct(productId, payload, auth);
        return result == null ? Map.of("success", true) : result;
    }

    public Map<String, Object> dispatch(Map<String, Object> options) {
        return SdkTelemetry.trace("ApiService.dispatch", () -> dispatchInternal(options));
    }

    private Map<String, Object> dispatchInternal(Map<String, Object> options) {
        Map<String, Object> opts = resolveOptions(options);
        String product = str(opts.get("product"));
        String env = str(opts.get("env"));
        String appName = str(opts.get("app"));
        String action = str(opts.get("action"));
        if (product.isBlank() || env.isBlank() || appName.isBlank() || action.isBlank()) {
            throw new IllegalArgumentException(
                    "actions.dispatch requires non-blank 'product', 'env', 'app', and 'action'");
        }
        if (jobsService == null) {
            throw new IllegalStateException("Action dispatch requires JobsService (e.g. Zalravan with Redis).");
        }
        // A schedule that is missing or not a map is treated as empty, which gives an immediate,
        // non-repeating job.
        Map<String, Object> schedule = opts.get("schedule") instanceof Map<?, ?> sm ? (Map<String, Object>) sm : Map.of();
        long startAt = parseStartAt(schedule);
        // For app "shop" and action "sync" the tag is "action:shop:sync". It is used for the job
        // registration and as the job's event.
        String jobTag = "action:" + appName + ":" + action;
        productsService.ensureActionJobForDispatch(product, appName, action, jobTag, schedule, startAt);

        Map<String, Object> repeatOpts = buildRepeatOptions(schedule);
        String jobId = UUID.randomUUID().toString();
        Map<String, Object> queueOpts = new LinkedHashMap<>();
        queueOpts.put("jobId", jobId);
        // now is read after parseStartAt. A defaulted start time is therefore never later than
        // now, so it gets no delay and status "queued".
        long now = System.currentTimeMillis();
        // Only a future start adds a delay. For example, startAt = now + 5000 gives delay 5000.
        if (startAt > now) queueOpts.put("delay", startAt - now);
        if (!repeatOpts.isEmpty()) queueOpts.put("repeat", repeatOpts);

        Map<String, Object> jobData = new LinkedHashMap<>();
        jobData.put("product", product);
        jobData.put("env", env);
        jobData.put("event", jobTag);
        jobData.put("app", appName);
        jobData.put("action", action);
        jobData.put("input", map(opts.get("input")));
        // Unlike run, dispatch always sends retries, using 0 when the option is absent or not a
        // number.
        jobData.put("retries", asLong(opts.get("retries"), 0L));
        jobData.put("start_at", startAt);
        if (opts.containsKey("session")) jobData.put("session", opts.get("session"));
        if (opts.containsKey("cache")) jobData.put("cache", opts.get("cache"));

        jobsService.enqueueForProcessor(jobId, "action", jobData, queueOpts);
        boolean recurring = !repeatOpts.isEmpty();
        String status = startAt > now ? "scheduled" : "queued";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job_id", jobId);
        out.put("status", status);
        out.put("scheduled_at", startAt);
        out.put("recurring", recurring);
        // A job can be recurring through cron alone, and then next_run_at is left out. every is
        // raised to at least 1000 ms, so every = 200 gives startAt + 1000.
        if (recurring && schedule.get("every") != null) {
            long everyMs = Math.max(1000L, asLong(schedule.get("every"), 1000L));
            out.put("next_run_at", startAt + everyMs);
        }
        return out;
    }

    /**
     * A number is taken as epoch milliseconds, and a string is read as an ISO-8601 instant. A
     * blank or unparseable string falls back to the current time.
     */
    private static long parseStartAt(Map<String, Object> schedule) {
        Object sa = schedule.get("start_at");
        if (sa instanceof Number n) return n.longValue();
        if (sa instanceof String s && !s.isBlank()) {
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (RuntimeException ignored) {
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Returns an empty map unless cron or every is non-null. Otherwise it copies just these five
     * keys and skips any with null values.
     */
    private static Map<String, Object> buildRepeatOptions(Map<String, Object> schedule) {
        if (schedule == null || schedule.isEmpty()) return Map.of();
        if (schedule.get("cron") == null && schedule.get("every") == null) return Map.of();
        Map<String, Object> repeat = new LinkedHashMap<>();
        for (String k : new String[]{"cron", "every", "limit", "endDate", "tz"}) {
            if (schedule.containsKey(k) && schedule.get(k) != null) repeat.put(k, schedule.get(k));
        }
        return repeat;
    }

    /**
     * The cast does not check key types. Any non-map value, null included, gives an immutable
     * empty map.
     */
    private static Map<String, Object> map(Object value) {
        if (value instanceof Map<?, ?> m) return (Map<String, Object>) m;
        return Map.of();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /**
     * Only Number instances convert, so a string such as "3" yields the fallback.
     */
    private static long asLong(Object o, long fallback) {
        if (o instanceof Number n) return n.longValue();
        return fallback;
    }
}
