/*
 * Unchecked error raised by SecretsResolver.validateSecret when the secret's numeric expires_at,
 * in epoch seconds, is positive and earlier than the current time.
 */
package app.zalravan.sdk.secrets;

import app.zalravan.sdk.core.errors.ZalravanError;

/** The secret exists but has passed its expiration time. */
public final class SecretExpiredError extends RuntimeException implements ZalravanError {
    private final String secretKey;

    public SecretExpiredError(String key) {
        super("Secret '" + key + "' has expired");
        this.secretKey = key;
    }

    public String secretKey() {
        return secretKey;
    }

    @Override
    public String code() {
        return "SECRET_EXPIRED";
    }
}
