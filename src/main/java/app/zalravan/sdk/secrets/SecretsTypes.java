/*
 * Holds the option and result records that are passed into and returned from secret resolution.
 */
package app.zalravan.sdk.secrets;

import java.util.List;

/** Option and result types for secret resolution. */
public final class SecretsTypes {
    private SecretsTypes() {
    }

    public record ResolveSecretsOptions(String app, String env) {
        /**
         * Both fields are null, so validateSecret skips the scope and environment checks.
         */
        public static ResolveSecretsOptions empty() {
            return new ResolveSecretsOptions(null, null);
        }
    }

    public record SecretResolutionResult<T>(T value, List<String> resolvedKeys, List<String> failedKeys) {
    }

    public record SecretsServiceConfig(long cacheTtlMs) {
        /**
         * Default cache lifetime of 300,000 ms, which is five minutes.
         */
        public static final SecretsServiceConfig DEFAULT = new SecretsServiceConfig(300_000L);
    }
}
