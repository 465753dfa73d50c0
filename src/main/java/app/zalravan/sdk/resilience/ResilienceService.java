/*
 * Groups healthcheck, quota and fallback operations for a product behind three public sub-objects
 * that share one ResilienceApiService and an optional ProductsService. Most sub-object methods
 * pass straight through to the API service. Only the run methods first ask ProductsService to
 * bootstrap the component, and they skip that step when no ProductsService was given or when
 * identifying values are blank. define builds a plain map from lists collected by a callback, and
 * register reads that same map shape back, creating each entry through the sub-objects in the
 * order healthchecks, quotas, fallbacks.
 */
package app.zalravan.sdk.resilience;

import app.zalravan.sdk.api.services.ResilienceApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resilience service (healthchecks, quotas, fallbacks).
 */
public class ResilienceService {
    private final ResilienceApiService api;
    private final ProductsService productsService;
    /**
     * Exposed as public final fields so callers write service.healthcheck.run(...); all three
     * sub-objects are built in the two-argument constructor and share its api and productsService.
     */
    public final Healthcheck healthcheck;
    public final Quota quota;
    public final Fallback fallback;

    public ResilienceService(ResilienceApiService api) {
        // A null ProductsService means every run call skips bootstrapping and goes straight to the
        // API.
        this(api, null);
    }

    public ResilienceService(ResilienceApiService api, ProductsService productsService) {
        this.api = api;
        this.productsService = productsService;
        this.healthcheck = new Healthcheck(api, productsService);
        this.quota = new Quota(api, productsService);
        this.fallback = new Fallback(api, productsService);
    }

    public ResilienceService(EnvType env, RequestContext requester) {
        // Both services are built from the same env and requester, so bootstrap and run calls
        // target the same environment.
        this(new ResilienceApiService(env, requester), new ProductsService(env, requester));
    }

    public ResilienceService(EnvType env, RequestContext requester, ProductsService productsService) {
        this(new ResilienceApiService(env, requester), productsService);
    }

    public ResilienceService(RequestContext requester) {
        // Defaults the environment to EnvType.PRODUCTION.
        this(EnvType.PRODUCTION, requester);
    }

    public ResilienceApiService api() {
        return api;
    }

    /** Build a resilience definition object from inline callbacks. */
    public Map<String, Object> define(String tag, String name, String description, ResilienceDefineHandler handler) {
        // Fails fast on a null handler, before any context is created.
        Objects.requireNonNull(handler, "handler");
        ResilienceDefineContext ctx = new ResilienceDefineContext();
        // The handler runs once and synchronously; whatever it adds to ctx before returning is all
        // that ends up in the result.
        handler.accept(ctx);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tag", tag);
        out.put("name", name);
        out.put("description", description);
        // List.copyOf makes the stored lists unmodifiable, so later changes to the context cannot
        // leak in; the keys healthchecks, quotas and fallbacks are the same keys register reads.
        out.put("healthchecks", List.copyOf(ctx.healthchecks()));
        out.put("quotas", List.copyOf(ctx.quotas()));
        out.put("fallbacks", List.copyOf(ctx.fallbacks()));
        return out;
    }

    /** Register resilience primitives defined in a local object. */
    @SuppressWarnings("unchecked")
    public void register(String product, Map<String, Object> definedResilience) {
        Objects.requireNonNull(product, "product");
        Objects.requireNonNull(definedResilience, "definedResilience");
        // A missing key yields an empty list, so a definition with only quotas works; a value that
        // is not a List causes a ClassCastException, and entries that are not Maps are skipped
        // without error.
        for (Object o : (List<Object>) definedResilience.getOrDefault("healthchecks", List.of())) {
            if (o instanceof Map) {
                // Each create is a separate API call; if one throws, the loop stops and entries
                // already created stay created.
                healthcheck.create(product, castMap((Map<?, ?>) o));
            }
        }
        for (Object o : (List<Object>) definedResilience.getOrDefault("quotas", List.of())) {
            if (o instanceof Map) {
                quota.create(product, castMap((Map<?, ?>) o));
            }
        }
        for (Object o : (List<Object>) definedResilience.getOrDefault("fallbacks", List.of())) {
            if (o instanceof Map) {
                fallback.create(product, castMap((Map<?, ?>) o));
            }
        }
    }

    /**
     * Builds a String-keyed map by applying String.valueOf to each key, so a null key becomes
     * "null" and keys with the same text collapse with the later entry winning, e.g. Integer 1 and
     * "1".
     */
    private static Map<String, Object> castMap(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    @FunctionalInterface
    public interface ResilienceDefineHandler {
        void accept(ResilienceDefineContext ctx);
    }

    /**
     * Collects definitions for one define call; each add copies the given map, so the caller may
     * reuse or change its own map afterwards, and a null map throws NullPointerException.
     */
    public static final class ResilienceDefineContext {
        private final List<Map<String, Object>> healthchecks = new ArrayList<>();
        private final List<Map<String, Object>> quotas = new ArrayList<>();
        private final List<Map<String, Object>> fallbacks = new ArrayList<>();

        public void addHealthcheck(Map<String, Object> data) {
            healthchecks.add(new LinkedHashMap<>(data));
        }

        public void addQuota(Map<String, Object> data) {
            quotas.add(new LinkedHashMap<>(data));
        }

        public void addFallback(Map<String, Object> data) {
            fallbacks.add(new LinkedHashMap<>(data));
        }

        /**
         * These package-private accessors return the live lists; define copies them before
         * exposing them.
         */
        List<Map<String, Object>> healthchecks() {
            return healthchecks;
        }

        List<Map<String, Object>> quotas() {
            return quotas;
        }

        List<Map<String, Object>> fallbacks() {
            return fallbacks;
        }
    }

    public static final class Healthcheck {
        private final ResilienceApiService api;
        private final ProductsService productsService;

        Healthcheck(ResilienceApiService api, ProductsService productsService) {
            this.api = api;
            this.productsService = productsService;
        }

        public Map<String, Object> create(String productTag, Map<String, Object> data) {
            return api.createHealthcheck(productTag, data);
        }

        public Map<String, Object> get(String productTag, String tag) {
            return api.getHealthcheck(productTag, tag);
        }

        public Map<String, Object> update(String productTag, String tag, Map<String, Object> data) {
            return api.updateHealthcheck(productTag, tag, data);
        }

        public void delete(String productTag, String tag) {
            api.deleteHealthcheck(productTag, tag);
        }

        public List<Map<String, Object>> list(String productTag) {
            return api.listHealthchecks(productTag);
        }

        public Map<String, Object> status(String productTag, String tag, String env) {
            return api.getHealthcheckStatus(productTag, tag, env);
        }

        /**
         * Alias for status: reads the status without bootstrapping or running the check.
         */
        public Map<String, Object> check(String productTag, String tag, String env) {
            return status(productTag, tag, env);
        }

        public Map<String, Object> run(String productTag, String tag, String env) {
            // Bootstrapping comes before the run request; it does nothing when productsService is
            // null or when productTag, env or tag is null or blank.
            bootstrapComponent(productsService, productTag, env, "healthcheck", tag);
            return api.runHealthcheck(productTag, tag, env);
        }
    }

    public static final class Quota {
        private final ResilienceApiService api;
        private final ProductsService productsService;

        Quota(ResilienceApiService api, ProductsService productsService) {
            this.api = api;
            this.productsService = productsService;
        }

        public Map<String, Object> create(String productTag, Map<String, Object> data) {
            return api.createQuota(productTag, data);
        }

        public Map<String, Object> get(String productTag, String tag) {
            return api.getQuota(productTag, tag);
        }

        public Map<String, Object> update(String productTag, String tag, Map<String, Object> data) {
            return api.updateQuota(productTag, tag, data);
        }

        public void delete(String productTag, String tag) {
            api.deleteQuota(productTag, tag);
        }

        public List<Map<String, Object>> list(String productTag) {
            return api.listQuotas(productTag);
        }

        public Object run(Map<String, Object> options) {
            // Product, env and tag are read from the options map; bootstrapFromOptions shows how
            // the tag is found.
            bootstrapFromOptions(productsService, options, "quota");
            return api.runQuota(options);
        }

        /**
         * Unlike run, dispatch never bootstraps.
         */
        public Map<String, Object> dispatch(Map<String, Object> options) {
            return api.dispatchQuota(options);
        }
    }

    public static final class Fallback {
        private final ResilienceApiService api;
        private final ProductsService productsService;

        Fallback(ResilienceApiService api, ProductsService productsService) {
            this.api = api;
            this.productsService = productsService;
        }

        public Map<String, Object> create(String productTag, Map<String, Object> data) {
            return api.createFallback(productTag, data);
        }

        public Map<String, Object> get(String productTag, String tag) {
            return api.getFallback(productTag, tag);
        }

        public Map<String, Object> update(String productTag, String tag, Map<String, Object> data) {
            return api.updateFallback(productTag, tag, data);
        }

        public void delete(String productTag, String tag) {
            api.deleteFallback(productTag, tag);
        }

        public List<Map<String, Object>> list(String productTag) {
            return api.listFallbacks(productTag);
        }

        public Object run(Map<String, Object> options) {
            bootstrapFromOptions(productsService, options, "fallback");
            return api.runFallback(options);
        }

        /**
         * As with Quota, only run bootstraps; dispatch goes straight to the API.
         */
        public Map<String, Object> dispatch(Map<String, Object> options) {
            return api.dispatchFallback(options);
        }
    }

    private static void bootstrapComponent(
        ProductsService productsService,
        String productTag,
        String env,
        String componentType,
        String componentTag
    ) {
        // These are skip conditions, not errors: missing inputs skip bootstrapping without
        // throwing.
        if (productsService == null || productTag == null || productTag.isBlank()
            || env == null || env.isBlank() || componentTag == null || componentTag.isBlank()) {
            return;
        }
        // componentType is the literal passed by the caller: "healthcheck", "quota" or "fallback".
        productsService.bootstrapResilience(new BootstrapModels.BootstrapResilienceParams(
            productTag,
            env,
            componentType,
            componentTag
        ));
    }

    private static void bootstrapFromOptions(
        ProductsService productsService,
        Map<String, Object> options,
        String componentType
    ) {
        if (productsService == null || options == null) {
            return;
        }
        // Absent keys default to the empty string, which bootstrapComponent treats as blank and so
        // skips.
        String product = String.valueOf(options.getOrDefault("product", ""));
        String env = String.valueOf(options.getOrDefault("env", ""));
        String tag = String.valueOf(options.getOrDefault("tag", ""));
        if (tag.isBlank()) {
            // When no tag is given, the component type is used as the key, e.g. options {product:
            // "shop", env: "prod", quota: "api-limit"} bootstraps quota "api-limit" for shop in
            // prod.
            tag = String.valueOf(options.getOrDefault(componentType, ""));
        }
        bootstrapComponent(productsService, product, env, componentType, tag);
    }
}
