/*
 * Builds one vector component. Scalar settings go into def, while each nested action or embedding
 * is filled by a short-lived sub-builder, frozen at once and kept in its own tag-keyed map.
 * build() merges the three maps into one immutable map, and register() stores that merged result
 * in the owning ProductBuilder under the chain's tag. Adding an action or embedding again with the
 * same tag replaces the earlier one.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Fluent configurator for a single vector component in a product. Supports nested actions
 * and embeddings via {@link #withAction(String, java.util.function.Consumer)} and
 * {@link #withEmbedding(String, java.util.function.Consumer)}.
 */
public final class VectorChain {

    private final ProductBuilder root;
    private final String tag;
    private final Map<String, Object> def = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> embeddings = new LinkedHashMap<>();

    VectorChain(ProductBuilder root, String tag) {
        this.root = Objects.requireNonNull(root);
        this.tag = Objects.requireNonNull(tag);
        def.put("tag", tag);
    }

    public VectorChain withType(String type) {
        def.put("type", type);
        return this;
    }

    public VectorChain withDimensions(int dimensions) {
        def.put("dimensions", dimensions);
        return this;
    }

    public VectorChain withDistanceMetric(String metric) {
        def.put("distance_metric", metric);
        return this;
    }

    public VectorChain withAction(String actionTag, Consumer<VectorActionBuilder> body) {
        // The sub-builder is frozen right after the body runs, so holding on to it changes
        // nothing. A null body yields an entry holding only its tag, and a null tag or value makes
        // toMap() throw NullPointerException here.
        VectorActionBuilder b = new VectorActionBuilder(actionTag);
        if (body != null) {
            body.accept(b);
        }
        actions.put(actionTag, b.toMap());
        return this;
    }

    public VectorChain withEmbedding(String embeddingTag, Consumer<EmbeddingBuilder> body) {
        EmbeddingBuilder b = new EmbeddingBuilder(embeddingTag);
        if (body != null) {
            body.accept(b);
        }
        embeddings.put(embeddingTag, b.toMap());
        return this;
    }

    public VectorChain with(String key, Object value) {
        def.put(key, value);
        return this;
    }

    public ProductBuilder register() {
        root.putVector(tag, build());
        return root;
    }

    public Map<String, Object> build() {
        // Starts from def and then sets "actions" and "embeddings", so values put under those keys
        // via with() are replaced. Example: with("actions", x) followed by withAction("search",
        // ...) yields actions = {search: {...}}.
        Map<String, Object> out = new LinkedHashMap<>(def);
        out.put("actions", Map.copyOf(actions));
        out.put("embeddings", Map.copyOf(embeddings));
        // Map.copyOf drops insertion order and throws on null values, such as after
        // withType(null).
        return Map.copyOf(out);
    }

    /** Nested builder for a single vector action entry. */
    public static final class VectorActionBuilder {
        /**
         * toMap() copies only this level, so a filter map passed to withFilter stays shared with
         * the caller.
         */
        private final Map<String, Object> data = new LinkedHashMap<>();

        VectorActionBuilder(String tag) {
            data.put("tag", tag);
        }

        public VectorActionBuilder withOperation(String operation) {
            data.put("operation", operation);
            return this;
        }

        public VectorActionBuilder withFilter(Map<String, Object> filter) {
            data.put("filter", filter);
            return this;
        }

        public VectorActionBuilder with(String key, Object value) {
            data.put(key, value);
            return this;
        }

        Map<String, Object> toMap() {
            return Map.copyOf(data);
        }
    }

    /** Nested builder for a single vector embedding entry. */
    public static final class EmbeddingBuilder {
        private final Map<String, Object> data = new LinkedHashMap<>();

        EmbeddingBuilder(String tag) {
            data.put("tag", tag);
        }

        public EmbeddingBuilder withModel(String model) {
            data.put("model", model);
            return this;
        }

        public EmbeddingBuilder withDimensions(int dimensions) {
            data.put("dimensions", dimensions);
            return this;
        }

        public EmbeddingBuilder with(String key, Object value) {
            data.put(key, value);
            return this;
        }

        Map<String, Object> toMap() {
            return Map.copyOf(data);
        }
    }
}
