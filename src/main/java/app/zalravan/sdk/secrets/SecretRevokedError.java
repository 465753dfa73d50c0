/*
 * Unchecked error raised by SecretsResolver.validateSecret when the secret's revoked field is
 * truthy, a check made before the expiry, scope and environment checks.
 */
package app.zalravan.sdk.secrets;

import app.zalravan.sdk.core.errors.ZalravanError;

/** The secret exists but has been revoked. */
public final class SecretRevokedError extends RuntimeException implements ZalravanError {
    private final String secretKey;

    public SecretRevokedError(String key) {
        super("Secret '" + key + "' has been revoked");
        this.secretKey = key;
    }

    public String secretKey() {
        return secretKey;
    }

    @Override
    public String code() {
        return "SECRET_REVOKED";
    }
}
