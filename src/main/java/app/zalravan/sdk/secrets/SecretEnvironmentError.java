/*
 * Unchecked error raised by SecretsResolver.validateSecret when the resolve options name an
 * environment that is absent from the secret's non-empty envs list; it keeps both the key and the
 * environment for callers.
 */
package app.zalravan.sdk.secrets;

import app.zalravan.sdk.core.errors.ZalravanError;

/** The secret is not available in the requested environment. */
public final class SecretEnvironmentError extends RuntimeException implements ZalravanError {
    private final String secretKey;
    private final String env;

    public SecretEnvironmentError(String key, String env) {
        super("Secret '" + key + "' is not available in environment '" + env + "'");
        this.secretKey = key;
        this.env = env;
    }

    public String secretKey() {
        return secretKey;
    }

    public String env() {
        return env;
    }

    @Override
    public String code() {
        // Fixed code that callers can match on.
        return "SECRET_ENVIRONMENT";
    }
}
