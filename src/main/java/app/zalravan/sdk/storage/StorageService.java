/*
 * Runs storage operations by forwarding option maps to a product's processor endpoint. Every
 * public operation ends in executeStorageOperation, which merges runtime defaults, resolves the
 * product tag to a document id through ProductsService and sends a payload tagged with component
 * and operation. The download and list methods can also read and fill a CacheManager, keyed partly
 * by a product private key taken from storage bootstrap or, failing that, from initProduct. The
 * cache manager and the runtime defaults are both optional and are set by setter after
 * construction.
 */
package app.zalravan.sdk.storage;

import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Storage operations routed through the product processor. */
public class StorageService {

    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApiService;
    /**
     * Optional; while it is null, download and list skip caching and call the processor directly.
     */
    private CacheManager cacheManager;
    /**
     * Optional; while it is null, options are copied as given instead of being merged with
     * defaults.
     */
    private RuntimeDefaults runtimeDefaults;

    public StorageService(RequestContext auth) {
        // Both the product lookups and the processor calls default to the production environment.
        this(auth, new ProductsService(EnvType.PRODUCTION, auth), new ProcessorApiService(EnvType.PRODUCTION));
    }

    public StorageService(EnvType env, RequestContext auth) {
        this(auth, new ProductsService(env, auth), new ProcessorApiService(env));
    }

    public StorageService(RequestContext auth, ProductsService productsService, ProcessorApiService processorApiService) {
        this.auth = auth;
        this.productsService = Objects.requireNonNull(productsService);
        this.processorApiService = Objects.requireNonNull(processorApiService);
    }

    public RequestContext auth() {
        return auth;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    private Map<String, Object> resolveOptions(Map<String, Object> options) {
        if (runtimeDefaults == null) {
            // Copies into a LinkedHashMap so that later changes do not reach the caller's map, and
            // a null options map becomes empty.
            return new LinkedHashMap<>(options != null ? options : Map.of());
        }
        return runtimeDefaults.merge(options, null);
    }

    public Map<String, Object> upload(Map<String, Object> options) {
        return executeStorageOperation(options, "upload");
    }

    public Map<String, Object> download(Map<String, Object> options) {
        String cacheTag = str(options.get("cache"));
        String productTag = str(options.get("product"));
        String storageTag = str(options.get("storage"));
        // The private key is looked up before the cache check, so every download performs a
        // product lookup even when no cache manager is set.
        String privateKey = fetchProductPrivateKey(productTag, options);
        // Caching needs all three of a cache manager, a non-blank cache tag and a non-blank
        // private key; otherwise the call goes straight to the processor.
        if (cacheManager != null && !cacheTag.isBlank() && !privateKey.isBlank()) {
            CacheManager.CacheOperationOptions c = new CacheManager.CacheOperationOptions(
                cacheTag, productTag, storageTag, "storage", "download", options, privateKey,
                cacheExpiry(productTag, cacheTag));
            // The raw Map class serves as the type token, hence the unchecked cast on a hit.
            CacheManager.CacheFetchResult<Map> hit = cacheManager.fetch(c, Map.class);
            // A hit whose data is null counts as a miss, so a fresh processor call runs and its
            // result is stored.
            if (hit.hit() && hit.data() != null) {
                return (Map<String, Object>) hit.data();
            }
            Map<String, Object> out = executeStorageOperation(options, "download");
            cacheManager.store(c, out);
            return out;
        }
        return executeStorageOperation(options, "download");
    }

    public Map<String, Object> delete(Map<String, Object> options) {
        return executeStorageOperation(options, "delete");
    }

    public Map<String, Object> list(Map<String, Object> options) {
        String cacheTag = str(options.get("cache"));
        String productTag = str(options.get("product"));
        String storageTag = str(options.get("storage"));
        String privateKey = fetchProductPrivateKey(productTag, options);
        // Same read-through caching as download, with list as the operation recorded in the cache
        // options.
        if (cacheManager != null && !cacheTag.isBlank() && !privateKey.isBlank()) {
            CacheManager.CacheOperationOptions c = new CacheManager.CacheOperationOptions(
                cacheTag, productTag, storageTag, "storage", "list", options, privateKey,
                cacheExpiry(productTag, cacheTag));
            CacheManager.CacheFetchResult<Map> hit = cacheManager.fetch(c, Map.class);
            if (hit.hit() && hit.data() != null) {
                return (Map<String, Object>) hit.data();
            }
            Map<String, Object> out = executeStorageOperation(options, "list");
            cacheManager.store(c, out);
            return out;
        }
        return executeStorageOperation(options, "list");
    }

    public Map<String, Object> getSignedUrl(Map<String, Object> options) {
        return executeStorageOperation(options, "signed_url");
    }

    public Map<String, Object> dispatch(Map<String, Object> options) {
        return executeStorageOperation(options, "dispatch");
    }

    public Map<String, Object> testConnection(Map<String, Object> options) {
        return executeStorageOperation(options, "test_connection");
    }

    public Map<String, Object> stats(Map<String, Object> options) {
        return executeStorageOperation(options, "stats");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> executeStorageOperation(Map<String, Object> options, String operation) {
        // Defaults are merged first, so a product tag supplied only by runtime defaults is still
        // found.
        options = resolveOptions(options);
        String productTag = str(options.get("product"));
        String productId = resolveProductId(productTag);
        Map<String, Object> payload = new LinkedHashMap<>(options);
        // The component and operation keys overwrite caller values, while event and product_tag
        // are filled only when absent; for example, options {product: p, event: x} with operation
        // upload send event x and product_tag p.
        payload.put("component", "storage");
        payload.put("operation", operation);
        payload.putIfAbsent("event", operation);
        payload.putIfAbsent("product_tag", productTag);
        Object result = processorApiService.processProduct(productId, payload, auth);
        // A null or non-map processor result becomes an empty immutable map.
        return result instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private String resolveProductId(String productTag) {
        Map<String, Object> row = productsService.fetchProductByTag(productTag);
        String id = ProductsService.productDocumentId(row);
        // An empty id from productDocumentId aborts with IllegalStateException before any
        // processor call is made.
        if (id.isEmpty()) {
            throw new IllegalStateException("Product not found: " + productTag);
        }
        return id;
    }

    /** The cache component's expiry in ms; 300000 when it has no numeric expiry. */
    private long cacheExpiry(String productTag, String cacheTag) {
        // The product id is resolved again here, so a cached call repeats the tag lookup. For
        // example, a cache component {expiry: 60000} gives 60000, while a string "60000" is not a
        // Number and falls back to 300000.
        Map<String, Object> cache =
            productsService.fetchProductComponentByTag(resolveProductId(productTag), "cache", cacheTag);
        return cache != null && cache.get("expiry") instanceof Number n ? n.longValue() : 300_000L;
    }

    private String fetchProductPrivateKey(String productTag, Map<String, Object> options) {
        String env = str(options.get("env"));
        String storageTag = str(options.get("storage"));
        // Bootstrap is tried only when both the env and storage options are non-blank; otherwise
        // the key comes from initProduct.
        if (!env.isBlank() && !storageTag.isBlank()) {
            try {
                BootstrapModels.BootstrapStorageResponse boot = productsService.bootstrapStorage(
                    new BootstrapModels.BootstrapStorageParams(productTag, env, storageTag));
                if (boot != null && boot.private_key() != null && !boot.private_key().isBlank()) {
                    return boot.private_key();
                }
            } catch (RuntimeException ignored) {
                // Fall back to initProduct
            }
        }
        Map<String, Object> product = productsService.initProduct(productTag);
        if (product == null) {
            return "";
        }
        // Both key spellings are accepted, with private_key checked first; a missing key yields an
        // empty string, which makes download and list skip the cache.
        Object key = product.get("private_key");
        if (key == null) {
            key = product.get("privateKey");
        }
        return key == null ? "" : String.valueOf(key);
    }

    private static String str(Object o) {
        // Null becomes an empty string rather than the text "null", so callers can test with
        // isBlank directly.
        return o == null ? "" : String.valueOf(o);
    }
}
