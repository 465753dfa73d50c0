/*
 * Holds a product's components in memory, one insertion-ordered map per kind keyed by component
 * tag, and hands out per-kind chain objects that fill those maps. Each factory call makes a fresh
 * chain bound to this builder. Nothing is stored until that chain calls back through its
 * package-private put method, and a second registration under the same tag replaces the first.
 * build() snapshots every kind into an unmodifiable result, while the service and tag are kept for
 * resolving the product id and generating the executable payload.
 */
package app.zalravan.sdk.products.builder;

import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.core.api.Beta;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Fluent root for building a product in memory.
 * <p>
 * Use {@link #build()} for just the component maps, or the {@link #executable()} chain helpers to
 * work with the executable payload.
 */
@Beta(since = "0.1.0", reason = "Fluent DSL surface evolving to cover full TS productsBuilder.")
public final class ProductBuilder {

    private final ProductsService products;
    private final String productTag;

    /**
     * Each map goes from component tag to that component's definition; re-registering a tag keeps
     * its original position, so build() lists tags in first-registration order.
     */
    private final Map<String, Map<String, Object>> apps = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> databases = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> graphs = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> vectors = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> brokers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> healthchecks = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> quotas = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> fallbacks = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> secrets = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> models = new LinkedHashMap<>();

    private final ExecutableChain executable;

    public ProductBuilder(ProductsService products, String productTag) {
        this.products = Objects.requireNonNull(products, "products");
        this.productTag = Objects.requireNonNull(productTag, "productTag");
        // One ExecutableChain is made per builder and given this builder, so every executable()
        // call returns the same instance.
        this.executable = new ExecutableChain(this);
    }

    public ProductsService products() {
        return products;
    }

    public String productTag() {
        return productTag;
    }

    public AppChain app(String tag) {
        // Each call returns a new, unregistered chain; calling app("x") twice gives two
        // independent chains, and whichever registers last owns the tag.
        return new AppChain(this, tag);
    }

    public DatabaseChain database(String tag) {
        return new DatabaseChain(this, tag);
    }

    public GraphChain graph(String tag) {
        return new GraphChain(this, tag);
    }

    public VectorChain vector(String tag) {
        return new VectorChain(this, tag);
    }

    public BrokerChain broker(String tag) {
        return new BrokerChain(this, tag);
    }

    public HealthcheckChain healthcheck(String tag) {
        return new HealthcheckChain(this, tag);
    }

    public QuotaChain quota(String tag) {
        return new QuotaChain(this, tag);
    }

    public FallbackChain fallback(String tag) {
        return new FallbackChain(this, tag);
    }

    public SecretChain secret(String tag) {
        return new SecretChain(this, tag);
    }

    public ModelChain model(String tag) {
        return new ModelChain(this, tag);
    }

    /** Chain-friendly entry for the {@code productsBuilder.executable()} helpers. */
    public ExecutableChain executable() {
        return executable;
    }

    /** Returns a deep-copied snapshot of what's been built so far. */
    public Map<String, Object> build() {
        // Each kind's map in the result is a fresh copy, so registrations made after this call
        // don't appear in a snapshot already returned.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("product_tag", productTag);
        out.put("apps", deepCopyAll(apps));
        out.put("databases", deepCopyAll(databases));
        out.put("graphs", deepCopyAll(graphs));
        out.put("vectors", deepCopyAll(vectors));
        out.put("brokers", deepCopyAll(brokers));
        out.put("healthchecks", deepCopyAll(healthchecks));
        out.put("quotas", deepCopyAll(quotas));
        out.put("fallbacks", deepCopyAll(fallbacks));
        out.put("secrets", deepCopyAll(secrets));
        out.put("models", deepCopyAll(models));
        return Collections.unmodifiableMap(out);
    }

    /**
     * The caller passes an already-copied definition, and any existing entry under the same tag is
     * overwritten.
     */
    void putApp(String tag, Map<String, Object> def) {
        apps.put(tag, def);
    }

    void putDatabase(String tag, Map<String, Object> def) {
        databases.put(tag, def);
    }

    void putGraph(String tag, Map<String, Object> def) {
        graphs.put(tag, def);
    }

    void putVector(String tag, Map<String, Object> def) {
        vectors.put(tag, def);
    }

    void putBroker(String tag, Map<String, Object> def) {
        brokers.put(tag, def);
    }

    void putHealthcheck(String tag, Map<String, Object> def) {
        healthchecks.put(tag, def);
    }

    void putQuota(String tag, Map<String, Object> def) {
        quotas.put(tag, def);
    }

    void putFallback(String tag, Map<String, Object> def) {
        fallbacks.put(tag, def);
    }

    void putSecret(String tag, Map<String, Object> def) {
        secrets.put(tag, def);
    }

    void putModel(String tag, Map<String, Object> def) {
        models.put(tag, def);
    }

    String resolveProductId() {
        // Asks the service on every call; no id is cached here.
        return products.resolveProductIdByTag(productTag);
    }

    BootstrapModels.GenerateExecutablePayloadResponse generateExecutablePayload(BootstrapModels.GenerateExecutablePayloadParams params) {
        return products.generateExecutablePayload(params);
    }

    /**
     * Copies one level: the tag map is rebuilt and each definition goes through Map.copyOf, which
     * yields an unmodifiable map without the original key order. Values inside a definition, such
     * as a nested config map, remain the same objects as before.
     */
    private static Map<String, Map<String, Object>> deepCopyAll(Map<String, Map<String, Object>> source) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : source.entrySet()) {
            copy.put(e.getKey(), Map.copyOf(e.getValue()));
        }
        return copy;
    }
}
