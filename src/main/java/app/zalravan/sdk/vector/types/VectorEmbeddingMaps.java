/*
 * Translates between loosely typed String-to-Object maps and the embedding records. Each fromMap
 * method reads known keys, coerces values through small private helpers and builds a record, and
 * each toMap method writes non-null fields back under the same keys. A null map or record gives
 * null in both directions. The provider-specific readers first build the shared model config
 * through embeddingModelConfigFromMap and then read their own extra keys from the same map, so
 * they inherit its rules, including the required model key. Null or empty optional values are left
 * out on output, so a round trip keeps absent fields absent.
 */
package app.zalravan.sdk.vector.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Converts wire maps to and from {@link VectorEmbeddingTypes} records.
 */
public final class VectorEmbeddingMaps {

    private VectorEmbeddingMaps() {}

    @SuppressWarnings("unchecked")
    public static VectorEmbeddingTypes.EmbeddingModelConfig embeddingModelConfigFromMap(Map<String, Object> m) {
        if (m == null) {
            return null;
        }
        // A missing provider key defaults to "custom"; a key present with a null value becomes the
        // text "null", which matches no constant and also resolves to CUSTOM inside fromWire.
        VectorEmbeddingTypes.EmbeddingProvider p = VectorEmbeddingTypes.EmbeddingProvider.fromWire(
                String.valueOf(m.getOrDefault("provider", "custom")));
        // model is required: a missing, null or empty value throws NullPointerException before the
        // record is built.
        String model = Objects.requireNonNull(stringOrNull(m.get("model")), "model");
        // Headers come back null when absent, not a map, or empty, matching
        // embeddingModelConfigToMap, which omits an empty header map.
        Map<String, String> headers = stringMapFromObject(m.get("headers"));
        // intOrNull accepts only Number values, so a dimensions of 1536.0 becomes 1536 while the
        // string "1536" becomes null.
        return new VectorEmbeddingTypes.EmbeddingModelConfig(
                p,
                model,
                stringOrNull(m.get("apiKey")),
                stringOrNull(m.get("baseUrl")),
                intOrNull(m.get("dimensions")),
                intOrNull(m.get("timeout")),
                intOrNull(m.get("batchSize")),
                headers);
    }

    public static Map<String, Object> embeddingModelConfigToMap(VectorEmbeddingTypes.EmbeddingModelConfig c) {
        if (c == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        // provider and model are written unconditionally because the record constructor guarantees
        // both are non-null.
        m.put("provider", c.provider().wire());
        m.put("model", c.model());
        putIfNonNull(m, "apiKey", c.apiKey());
        putIfNonNull(m, "baseUrl", c.baseUrl());
        if (c.dimensions() != null) {
            m.put("dimensions", c.dimensions());
        }
        if (c.timeout() != null) {
            m.put("timeout", c.timeout());
        }
        if (c.batchSize() != null) {
            m.put("batchSize", c.batchSize());
        }
        if (c.headers() != null && !c.headers().isEmpty()) {
            // Copied into a fresh HashMap so later changes to the returned map do not reach the
            // record's headers, and the reverse.
            m.put("headers", new HashMap<>(c.headers()));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static VectorEmbeddingTypes.EmbedOptions embedOptionsFromMap(Map<String, Object> m) {
        if (m == null) {
            return null;
        }
        Map<String, Object> params = null;
        Object po = m.get("params");
        // Keys are stringified with String.valueOf so a map with non-String keys still yields a
        // Map<String, Object>; a params value that is not a map leaves params null.
        if (po instanceof Map<?, ?> pm) {
            params = new HashMap<>();
            for (Map.Entry<?, ?> e : pm.entrySet()) {
                params.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        // truncation is passed through untouched, with no type coercion.
        return new VectorEmbeddingTypes.EmbedOptions(
                stringOrNull(m.get("inputType")),
                m.get("truncation"),
                params);
    }

    public static Map<String, Object> embedOptionsToMap(VectorEmbeddingTypes.EmbedOptions o) {
        if (o == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        putIfNonNull(m, "inputType", o.inputType());
        // truncation is written whatever its type; only null is omitted.
        if (o.truncation() != null) {
            m.put("truncation", o.truncation());
        }
        if (o.params() != null && !o.params().isEmpty()) {
            m.put("params", new HashMap<>(o.params()));
        }
        return m;
    }

    public static VectorEmbeddingTypes.EmbeddingResult embeddingResultFromMap(Map<String, Object> m) {
        if (m == null) {
            return null;
        }
        // text is required, so an entry without text throws NullPointerException.
        String text = Objects.requireNonNull(stringOrNull(m.get("text")), "text");
        List<Double> emb = new ArrayList<>();
        Object ev = m.get("embedding");
        // Elements that are not numbers are skipped silently, so [0.1, "x", 2] yields [0.1, 2.0];
        // a missing or non-list embedding yields an empty list.
        if (ev instanceof List<?> list) {
            for (Object x : list) {
                if (x instanceof Number n) {
                    emb.add(n.doubleValue());
                }
            }
        }
        // List.copyOf makes the stored embedding list immutable.
        return new VectorEmbeddingTypes.EmbeddingResult(text, List.copyOf(emb), intOrNull(m.get("tokenCount")));
    }

    public static Map<String, Object> embeddingResultToMap(VectorEmbeddingTypes.EmbeddingResult r) {
        if (r == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("text", r.text());
        // A new ArrayList is written so the wire map holds a mutable copy rather than the record's
        // list.
        m.put("embedding", new ArrayList<>(r.embedding()));
        if (r.tokenCount() != null) {
            m.put("tokenCount", r.tokenCount());
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static VectorEmbeddingTypes.BatchEmbeddingResult batchEmbeddingResultFromMap(Map<String, Object> m) {
        if (m == null) {
            return null;
        }
        List<VectorEmbeddingTypes.EmbeddingResult> list = new ArrayList<>();
        Object le = m.get("embeddings");
        // Entries that are not maps are skipped; each map is rebuilt with String keys and parsed
        // by embeddingResultFromMap, so one entry missing text aborts the whole batch with
        // NullPointerException.
        if (le instanceof List<?> ell) {
            for (Object o : ell) {
                if (o instanceof Map<?, ?> mm) {
                    Map<String, Object> row = new HashMap<>();
                    for (Map.Entry<?, ?> e : mm.entrySet()) {
                        row.put(String.valueOf(e.getKey()), e.getValue());
                    }
                    list.add(embeddingResultFromMap(row));
                }
            }
        }
        // The embeddings are parsed before model is checked, so a missing model is reported only
        // after all entries have parsed; provider uses the same custom default as
        // embeddingModelConfigFromMap.
        return new VectorEmbeddingTypes.BatchEmbeddingResult(
                List.copyOf(list),
                intOrNull(m.get("totalTokens")),
                Objects.requireNonNull(stringOrNull(m.get("model")), "model"),
                VectorEmbeddingTypes.EmbeddingProvider.fromWire(String.valueOf(m.getOrDefault("provider", "custom"))));
    }

    public static Map<String, Object> batchEmbeddingResultToMap(VectorEmbeddingTypes.BatchEmbeddingResult r) {
        if (r == null) {
            return null;
        }
        List<Map<String, Object>> emb = new ArrayList<>();
        // r.embeddings() cannot be null because the record constructor rejects null, so the loop
        // needs no guard.
        for (VectorEmbeddingTypes.EmbeddingResult e : r.embeddings()) {
            emb.add(embeddingResultToMap(e));
        }
        Map<String, Object> m = new HashMap<>();
        m.put("embeddings", emb);
        if (r.totalTokens() != null) {
            m.put("totalTokens", r.totalTokens());
        }
        m.put("model", r.model());
        m.put("provider", r.provider().wire());
        return m;
    }

    public static VectorEmbeddingTypes.OpenAIEmbeddingConfig openAiEmbeddingConfigFromMap(Map<String, Object> m) {
        // A null map returns null here, which guards the later m.get call; the parsed provider is
        // discarded because each specific record reports a fixed provider.
        VectorEmbeddingTypes.EmbeddingModelConfig base = embeddingModelConfigFromMap(m);
        if (base == null) {
            return null;
        }
        return new VectorEmbeddingTypes.OpenAIEmbeddingConfig(
                base.model(),
                base.apiKey(),
                base.baseUrl(),
                base.dimensions(),
                base.timeout(),
                base.batchSize(),
                base.headers(),
                stringOrNull(m.get("encodingFormat")));
    }

    public static VectorEmbeddingTypes.CohereEmbeddingConfig cohereEmbeddingConfigFromMap(Map<String, Object> m) {
        // inputType and truncate go through stringOrNull, so an empty string is stored as null.
        VectorEmbeddingTypes.EmbeddingModelConfig base = embeddingModelConfigFromMap(m);
        if (base == null) {
            return null;
        }
        return new VectorEmbeddingTypes.CohereEmbeddingConfig(
                base.model(),
                base.apiKey(),
                base.baseUrl(),
                base.dimensions(),
                base.timeout(),
                base.batchSize(),
                base.headers(),
                stringOrNull(m.get("inputType")),
                stringOrNull(m.get("truncate")));
    }

    public static VectorEmbeddingTypes.VoyageEmbeddingConfig voyageEmbeddingConfigFromMap(Map<String, Object> m) {
        VectorEmbeddingTypes.EmbeddingModelConfig base = embeddingModelConfigFromMap(m);
        if (base == null) {
            return null;
        }
        return new VectorEmbeddingTypes.VoyageEmbeddingConfig(
                base.model(),
                base.apiKey(),
                base.baseUrl(),
                base.dimensions(),
                base.timeout(),
                base.batchSize(),
                base.headers(),
                stringOrNull(m.get("inputType")));
    }

    public static VectorEmbeddingTypes.HuggingFaceEmbeddingConfig huggingFaceEmbeddingConfigFromMap(Map<String, Object> m) {
        VectorEmbeddingTypes.EmbeddingModelConfig base = embeddingModelConfigFromMap(m);
        if (base == null) {
            return null;
        }
        // The key is read as useInferenceAPI, and only a real Boolean counts: the text "true"
        // gives null.
        return new VectorEmbeddingTypes.HuggingFaceEmbeddingConfig(
                base.model(),
                base.apiKey(),
                base.baseUrl(),
                base.dimensions(),
                base.timeout(),
                base.batchSize(),
                base.headers(),
                boolOrNull(m.get("useInferenceAPI")));
    }

    public static VectorEmbeddingTypes.LocalEmbeddingConfig localEmbeddingConfigFromMap(Map<String, Object> m) {
        VectorEmbeddingTypes.EmbeddingModelConfig base = embeddingModelConfigFromMap(m);
        if (base == null) {
            return null;
        }
        return new VectorEmbeddingTypes.LocalEmbeddingConfig(
                base.model(),
                base.apiKey(),
                base.baseUrl(),
                base.dimensions(),
                base.timeout(),
                base.batchSize(),
                base.headers(),
                stringOrNull(m.get("device")),
                stringOrNull(m.get("pooling")));
    }

    private static void putIfNonNull(Map<String, Object> m, String k, Object v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    /**
     * String.valueOf turns any value into text, so the number 5 gives "5"; an empty result is
     * treated as absent and returns null.
     */
    private static String stringOrNull(Object o) {
        if (o == null) {
            return null;
        }
        String s = String.valueOf(o);
        return s.isEmpty() ? null : s;
    }

    private static Integer intOrNull(Object o) {
        if (o instanceof Number n) {
            return n.intValue();
        }
        return null;
    }

    private static Boolean boolOrNull(Object o) {
        if (o instanceof Boolean b) {
            return b;
        }
        return null;
    }

    /**
     * Keys and values are stringified, but null values stay null; an empty map collapses to null.
     */
    private static Map<String, String> stringMapFromObject(Object o) {
        if (o instanceof Map<?, ?> hm) {
            Map<String, String> out = new HashMap<>();
            for (Map.Entry<?, ?> e : hm.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() != null ? String.valueOf(e.getValue()) : null);
            }
            return out.isEmpty() ? null : out;
        }
        return null;
    }
}
