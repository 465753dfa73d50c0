/*
 * Builds one quota definition (limit, window length in seconds, scope, plus free-form keys) in an
 * ordered map seeded with the tag. register() stores an immutable copy in the owning
 * ProductBuilder's quota map under that tag and returns the builder.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Fluent configurator for a single quota in a product.
 */
public final class QuotaChain {

    private final ProductBuilder root;
    private final String tag;
    private final Map<String, Object> def = new LinkedHashMap<>();

    QuotaChain(ProductBuilder root, String tag) {
        this.root = Objects.requireNonNull(root);
        this.tag = Objects.requireNonNull(tag);
        def.put("tag", tag);
    }

    public QuotaChain withLimit(long limit) {
        def.put("limit", limit);
        return this;
    }

    public QuotaChain withWindowSeconds(long windowSeconds) {
        def.put("window_seconds", windowSeconds);
        return this;
    }

    public QuotaChain withScope(String scope) {
        def.put("scope", scope);
        return this;
    }

    public QuotaChain with(String key, Object value) {
        def.put(key, value);
        return this;
    }

    public Map<String, Object> define() {
        return Map.copyOf(def);
    }

    public ProductBuilder register() {
        // Map.copyOf throws NullPointerException on a null value, for example after
        // withScope(null), so that quota is never stored.
        root.putQuota(tag, Map.copyOf(def));
        return root;
    }
}
