/*
 * Checks how the secrets service stores keys and resolves $secret{KEY} placeholders inside
 * strings, maps and lists. A resolved value replaces its placeholder, and an unknown key stays in
 * place and is reported. A key limited to another environment, or a revoked key, makes resolve
 * throw. All tests share one client, so each key gets a random suffix.
 */
package app.zalravan.sdk.secrets;

import static org.junit.jupiter.api.Assertions.*;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SecretsJobTest {
    static final Zalravan z = TestPlatform.client(null, null);

    static String key(String name) {
        // The suffix is the first 8 characters of a random UUID in upper case, so runs against the
        // same store do not reuse keys.
        return name + "_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    @Test
    void createExistsUpdateAndResolveAConfig() {
        SecretsService secrets = z.secretService();
        String key = key("API_TOKEN");
        assertFalse(secrets.exists(key));
        secrets.create(Map.of("key", key, "value", "first", "envs", List.of("dev")));
        assertTrue(secrets.exists(key));

        // Only the placeholder inside the string is replaced. The number 3 passes through
        // unchanged, and the key is listed in resolvedKeys.
        Map<String, Object> config = Map.of("url", "https://api.example.com?t=$secret{" + key + "}", "retries", 3);
        SecretsTypes.SecretResolutionResult<Map<String, Object>> r =
                secrets.resolve(config, new SecretsTypes.ResolveSecretsOptions(null, "dev"));
        assertEquals("https://api.example.com?t=first", r.value().get("url"));
        assertEquals(3, r.value().get("retries"));
        assertEquals(List.of(key), r.resolvedKeys());

        secrets.update(key, Map.of("value", "second"));
        assertEquals("second", z.secrets().fetch(TestPlatform.AUTH, key).get("value"));
        // The placeholder is written "$Secret" here and still resolves, with null options.
        assertEquals("second", secrets.resolve(Map.of("p", "$Secret{" + key + "}"), null).value().get("p"));
    }

    @Test
    void aMissingSecretStaysWhileRevokedOrOtherEnvSecretsThrow() {
        SecretsService secrets = z.secretService();
        String missing = key("MISSING");
        // An unknown key does not throw: the text comes back unchanged and the key lands in
        // failedKeys.
        SecretsTypes.SecretResolutionResult<String> r = secrets.resolve("k=$secret{" + missing + "}", null);
        assertEquals("k=$secret{" + missing + "}", r.value());
        assertEquals(List.of(missing), r.failedKeys());

        String devOnly = key("DEV_ONLY");
        secrets.create(Map.of("key", devOnly, "value", "v", "envs", List.of("dev")));
        // The key was created for dev only, so resolving it for prod throws.
        assertThrows(SecretEnvironmentError.class,
                () -> secrets.resolve("$secret{" + devOnly + "}", new SecretsTypes.ResolveSecretsOptions(null, "prod")));

        String revoked = key("REVOKED");
        secrets.create(Map.of("key", revoked, "value", "v"));
        z.secrets().revoke(TestPlatform.AUTH, revoked);
        assertThrows(SecretRevokedError.class, () -> secrets.resolve(List.of("$secret{" + revoked + "}"), null));
    }
}
