/*
 * Builds one secret's descriptor (description, provider and reference, plus free-form keys) in an
 * ordered map seeded with the tag. register() stores an immutable copy in the ProductBuilder's
 * secret map and returns the builder for further chaining.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Fluent configurator for a single secret in a product.
 */
public final class SecretChain {

    private final ProductBuilder root;
    private final String tag;
    private final Map<String, Object> def = new LinkedHashMap<>();

    SecretChain(ProductBuilder root, String tag) {
        this.root = Objects.requireNonNull(root);
        this.tag = Objects.requireNonNull(tag);
        def.put("tag", tag);
    }

    public SecretChain withDescription(String description) {
        def.put("description", description);
        return this;
    }

    public SecretChain withProvider(String provider) {
        def.put("provider", provider);
        return this;
    }

    public SecretChain withReference(String reference) {
        def.put("reference", reference);
        return this;
    }

    public SecretChain with(String key, Object value) {
        // This can replace the stored "tag" value, but register() still files the entry under the
        // constructor's tag.
        def.put(key, value);
        return this;
    }

    public Map<String, Object> define() {
        // Returns a snapshot only: later setter calls don't change it, and nothing is registered.
        return Map.copyOf(def);
    }

    public ProductBuilder register() {
        root.putSecret(tag, Map.copyOf(def));
        return root;
    }
}
