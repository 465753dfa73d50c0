/*
 * Collects one model's settings as key/value pairs in an insertion-ordered map that starts with
 * the tag. register() hands an immutable copy to the owning ProductBuilder under that tag. Each
 * setter overwrites any earlier value for its key and returns the chain, so calls can be strung
 * together. define() gives a copy without registering anything.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Fluent configurator for a single model in a product.
 */
public final class ModelChain {

    private final ProductBuilder root;
    private final String tag;
    private final Map<String, Object> def = new LinkedHashMap<>();

    ModelChain(ProductBuilder root, String tag) {
        this.root = Objects.requireNonNull(root);
        this.tag = Objects.requireNonNull(tag);
        def.put("tag", tag);
    }

    public ModelChain withProvider(String provider) {
        def.put("provider", provider);
        return this;
    }

    public ModelChain withModelName(String modelName) {
        def.put("model_name", modelName);
        return this;
    }

    public ModelChain withTemperature(double temperature) {
        def.put("temperature", temperature);
        return this;
    }

    public ModelChain withMaxTokens(int maxTokens) {
        def.put("max_tokens", maxTokens);
        return this;
    }

    public ModelChain withConfig(Map<String, Object> config) {
        // A null config is stored as an empty map; the copy is shallow and throws
        // NullPointerException on any null key or value.
        def.put("config", Map.copyOf(config == null ? Map.of() : config));
        return this;
    }

    public ModelChain with(String key, Object value) {
        def.put(key, value);
        return this;
    }

    public Map<String, Object> define() {
        return Map.copyOf(def);
    }

    public ProductBuilder register() {
        root.putModel(tag, Map.copyOf(def));
        return root;
    }
}
