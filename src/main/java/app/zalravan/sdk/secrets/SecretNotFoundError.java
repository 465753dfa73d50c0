/*
 * Unchecked error carrying the missing key; SecretsRuntimeResolver.resolveString treats it as the
 * only recoverable failure, recording the key as failed and leaving its reference unreplaced.
 */
package app.zalravan.sdk.secrets;

import app.zalravan.sdk.core.errors.ZalravanError;

/** No secret with the given key was found. */
public final class SecretNotFoundError extends RuntimeException implements ZalravanError {
    private final String secretKey;

    public SecretNotFoundError(String key) {
        super("Secret '" + key + "' not found");
        this.secretKey = key;
    }

    public String secretKey() {
        return secretKey;
    }

    @Override
    public String code() {
        return "SECRET_NOT_FOUND";
    }
}
