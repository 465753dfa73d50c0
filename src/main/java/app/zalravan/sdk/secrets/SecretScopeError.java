/*
 * Unchecked error raised by SecretsResolver.validateSecret when the options name an app that is
 * missing from the secret's non-empty scope list; it keeps the key and the rejected app.
 */
package app.zalravan.sdk.secrets;

import app.zalravan.sdk.core.errors.ZalravanError;

/** The secret is not visible to the requesting application. */
public final class SecretScopeError extends RuntimeException implements ZalravanError {
    private final String secretKey;
    private final String app;

    public SecretScopeError(String key, String app) {
        super("Secret '" + key + "' is not accessible by app '" + app + "'");
        this.secretKey = key;
        this.app = app;
    }

    public String secretKey() {
        return secretKey;
    }

    public String app() {
        return app;
    }

    @Override
    public String code() {
        return "SECRET_SCOPE";
    }
}
