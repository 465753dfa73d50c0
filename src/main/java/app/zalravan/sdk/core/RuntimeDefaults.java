/*
 * Holds a client's required product and env scope and fills them into per-call configuration maps.
 * The constructor trims both values and rejects them if they are missing. merge copies the config,
 * resolves each key from the config, then the connection context, then this client, where the
 * first non-blank value wins, and writes back the trimmed result.
 */
package app.zalravan.sdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-client runtime scope.
 *
 * <p>Every {@code Zalravan} instance must declare both {@code product} and {@code env}.
 */
public final class RuntimeDefaults {

    private final String product;
    private final String env;

    /**
     * Null becomes an empty string before trimming, so null, empty and whitespace-only values all
     * throw IllegalArgumentException.
     */
    public RuntimeDefaults(String product, String env) {
        this.product = product != null ? product.trim() : "";
        this.env = env != null ? env.trim() : "";
        if (this.product.isEmpty() || this.env.isEmpty()) {
            throw new IllegalArgumentException(
                    "product and env are required on the Zalravan constructor");
        }
    }

    public String product() {
        return product;
    }

    public String env() {
        return env;
    }

    /**
     * Merge per-call config with client scope. Per-call {@code product} / {@code env}, then the
     * connection context, take precedence over this client's values.
     */
    public Map<String, Object> merge(
            Map<String, Object> config, Map<String, Object> connectionContext) {
        // A copy is made so the caller's map is never changed; a null config is treated as empty.
        Map<String, Object> out =
                new HashMap<>(config != null ? config : Map.of());
        // For example, a config product of " ", a context product of "shop" and a client product
        // of "base" resolve to "shop".
        String resolvedProduct =
                firstNonBlank(
                        stringVal(out.get("product")),
                        connectionContext != null ? stringVal(connectionContext.get("product")) : "",
                        product);
        String resolvedEnv =
                firstNonBlank(
                        stringVal(out.get("env")),
                        connectionContext != null ? stringVal(connectionContext.get("env")) : "",
                        env);
        if (resolvedProduct.isEmpty() || resolvedEnv.isEmpty()) {
            throw new IllegalArgumentException(
                    "product and env are required. Set both on the Zalravan constructor.");
        }
        out.put("product", resolvedProduct);
        out.put("env", resolvedEnv);
        return out;
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or an empty string if none
     * qualifies.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return "";
    }

    /**
     * Values that are not strings are converted with String.valueOf, so an integer 7 becomes "7"
     * and is written back into the map as a String.
     */
    private static String stringVal(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }
}
