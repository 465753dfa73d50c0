package app.zalravan.sdk.secrets;

import app.zalravan.sdk.api.services.SecretsApiService;
import app.zalravan.sdk.core.ApiException;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Workspace secrets: existence checks, create and update, and resolution of $secret{key}
 * references through {@link SecretsResolver}.
 */
public class SecretsService {

    /**
     * Set by the most recently constructed Zalravan and read by the cloud-component helpers,
     * which have no Zalravan instance at hand.
     */
    private static volatile SecretsService secretsService;

    private final RequestContext auth;
    private final SecretsApiService api;
    private final Supplier<SecretsTypes.SecretsServiceConfig> configSupplier;
    private SecretsResolver.SecretsRuntimeResolver resolver;

    /**
     * configSupplier is read once, when the first resolve builds the resolver; a null supplier or
     * a null config uses SecretsServiceConfig.DEFAULT.
     */
    public SecretsService(EnvType env, RequestContext auth, Supplier<SecretsTypes.SecretsServiceConfig> configSupplier) {
        this.auth = Objects.requireNonNull(auth);
        this.api = new SecretsApiService(env);
        this.configSupplier = configSupplier;
    }

    public static void setSecretsService(SecretsService service) {
        secretsService = service;
    }

    /**
     * Null until a Zalravan (or the caller) registers one.
     */
    public static SecretsService getSecretsService() {
        return secretsService;
    }

    /**
     * A 404 or an empty answer means the secret does not exist; any other failure is thrown.
     */
    public boolean exists(String key) {
        try {
            Map<String, Object> secret = api.fetch(auth, key);
            return secret != null && !secret.isEmpty();
        } catch (ApiException e) {
            if (e.getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    /**
     * input carries key, value and optionally description, scope and envs.
     */
    public Map<String, Object> create(Map<String, Object> input) {
        return api.create(auth, input);
    }

    public Map<String, Object> update(String key, Map<String, Object> input) {
        Map<String, Object> out = api.update(auth, key, input);
        // The resolver would otherwise keep serving the old value until its cache TTL runs out.
        synchronized (this) {
            if (resolver != null) {
                resolver.invalidate(key);
            }
        }
        return out;
    }

    /**
     * Returns a copy of value with every $secret{key} reference replaced. Missing secrets are
     * left in place and listed in failedKeys; revoked, expired, out-of-scope and wrong-env
     * secrets throw their Secret*Error.
     */
    public synchronized <T> SecretsTypes.SecretResolutionResult<T> resolve(
            T value, SecretsTypes.ResolveSecretsOptions options) {
        if (!SecretsResolver.mightContainSecrets(value)) {
            return new SecretsTypes.SecretResolutionResult<>(value, List.of(), List.of());
        }
        // The runtime resolver's cache is unsynchronized, hence the synchronized method.
        if (resolver == null) {
            SecretsTypes.SecretsServiceConfig config = configSupplier == null ? null : configSupplier.get();
            if (config == null) {
                config = SecretsTypes.SecretsServiceConfig.DEFAULT;
            }
            resolver = SecretsResolver.createSecretsResolver(this::fetchSecret, config.cacheTtlMs());
        }
        return resolver.resolveObject(value, options != null ? options : SecretsTypes.ResolveSecretsOptions.empty());
    }

    /**
     * SecretsRuntimeResolver treats SecretNotFoundError as non-fatal, so a missing secret must
     * surface as exactly that error.
     */
    private Map<String, Object> fetchSecret(String key) {
        Map<String, Object> secret;
        try {
            secret = api.fetch(auth, key);
        } catch (ApiException e) {
            if (e.getStatusCode() == 404) {
                throw new SecretNotFoundError(key);
            }
            throw e;
        }
        if (secret == null || secret.isEmpty()) {
            throw new SecretNotFoundError(key);
        }
        return secret;
    }
}
