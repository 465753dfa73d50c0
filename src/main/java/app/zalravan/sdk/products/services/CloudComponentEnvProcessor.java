/*
 * Rewrites the per-environment list under "envs" in a component payload. Depending on the
 * component kind, sensitive values are first stored as secrets, with the returned value put back
 * in the field, and then encrypted with the product's private key. processPayload copies each
 * environment entry, dispatches on kind to one of four handlers, and writes the new list back into
 * the same data map. The private key and secrets service are fetched once per call and shared by
 * all environments.
 */
package app.zalravan.sdk.products.services;

import app.zalravan.sdk.secrets.SecretsService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prepares product cloud-component payloads: secretizes URLs/credentials and encrypts sensitive
 * fields with the product private key.
 */
public final class CloudComponentEnvProcessor {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CloudComponentEnvProcessor() {
    }

    public static Map<String, Object> processPayload(
            Map<String, Object> productRow,
            String productTag,
            String componentTag,
            Map<String, Object> data,
            String kind,
            boolean isCreate) {
        Object envsRaw = data.get("envs");
        // A missing, non-list or empty envs value leaves data untouched; past this point a null
        // kind would make the switch throw NullPointerException.
        if (!(envsRaw instanceof List<?> envsList) || envsList.isEmpty()) {
            return data;
        }
        String privateKey = CloudComponentSecrets.productPrivateKey(productRow);
        SecretsService svc = SecretsService.getSecretsService();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : envsList) {
            if (!(e instanceof Map<?, ?> raw)) {
                continue;
            }
            Map<String, Object> env = new LinkedHashMap<>();
            // Keys become strings so handlers can look fields up by name; non-map entries were
            // already dropped from the output.
            for (Map.Entry<?, ?> en : raw.entrySet()) {
                env.put(String.valueOf(en.getKey()), en.getValue());
            }
            switch (kind) {
                case "database" -> processDatabaseEnv(env, privateKey);
                case "graph" -> processGraphEnv(svc, productTag, componentTag, env, privateKey);
                case "vector" -> processVectorEnv(svc, productTag, componentTag, env, privateKey);
                case "broker" -> processBrokerEnv(svc, productTag, componentTag, env, privateKey, isCreate);
                // Other kinds pass through as string-keyed copies with no secret or encryption
                // step.
                default -> {
                }
            }
            out.add(env);
        }
        // data is changed in place, so it must be mutable; the returned reference is the same
        // object.
        data.put("envs", out);
        return data;
    }

    private static void processDatabaseEnv(Map<String, Object> env, String privateKey) {
        // Both removed keys never reach the output, and the URL is encrypted directly, without a
        // secret-store step.
        env.remove("masterPassword");
        env.remove("importExisting");
        encryptStringField(env, "connection_url", privateKey);
    }

    private static void processGraphEnv(
            SecretsService svc, String productTag, String graphTag, Map<String, Object> env, String privateKey) {
        String slug = str(env.get("slug"));
        if (env.get("connection_url") instanceof String s && !s.isBlank()) {
            // The value returned by the secret store replaces the raw URL and is what gets
            // encrypted; slug is "" when absent.
            env.put(
                    "connection_url",
                    CloudComponentSecrets.storeGraphConnectionUrlAsSecret(svc, productTag, graphTag, slug, s));
            encryptStringField(env, "connection_url", privateKey);
        }
        encryptStringField(env, "username", privateKey);
        encryptStringField(env, "password", privateKey);
    }

    private static void processVectorEnv(
            SecretsService svc, String productTag, String vectorTag, Map<String, Object> env, String privateKey) {
        String slug = str(env.get("slug"));
        if (env.get("apiKey") instanceof String k && !k.isBlank()) {
            // With vectorTag "docs" and slug "prod", the description reads "Vector API key for
            // docs in prod".
            env.put(
                    "apiKey",
                    CloudComponentSecrets.storeVectorFieldAsSecret(
                            svc, productTag, vectorTag, slug, "API_KEY", k, "Vector API key for " + vectorTag + " in " + slug));
            encryptStringField(env, "apiKey", privateKey);
        }
        if (env.get("endpoint") instanceof String ep && !ep.isBlank()) {
            env.put(
                    "endpoint",
                    CloudComponentSecrets.storeVectorFieldAsSecret(
                            svc,
                            productTag,
                            vectorTag,
                            slug,
                            "ENDPOINT",
                            ep,
                            "Vector endpoint for " + vectorTag + " in " + slug));
            encryptStringField(env, "endpoint", privateKey);
        }
    }

    private static void processBrokerEnv(
            SecretsService svc,
            String productTag,
            String brokerTag,
            Map<String, Object> env,
            String privateKey,
            boolean isCreate) {
        // str trims, so " provisioning " also matches; on that create path the config skips the
        // secret store and is only encrypted.
        if (isCreate && "provisioning".equals(str(env.get("provisionStatus")))) {
            encryptBrokerConfig(env, privateKey);
            return;
        }
        Object cfg = env.get("config");
        // Only a map config is secretized; any other non-null value goes straight to encryption.
        if (cfg instanceof Map<?, ?> cfgMap) {
            Map<String, Object> config = new LinkedHashMap<>();
            for (Map.Entry<?, ?> en : cfgMap.entrySet()) {
                config.put(String.valueOf(en.getKey()), en.getValue());
            }
            String brokerType = str(env.get("type"));
            env.put(
                    "config",
                    CloudComponentSecrets.processBrokerConfigSecrets(
                            svc, productTag, brokerTag, str(env.get("slug")), brokerType, config));
        }
        encryptBrokerConfig(env, privateKey);
    }

    private static void encryptStringField(Map<String, Object> env, String field, String privateKey) {
        // With a null or blank key nothing is encrypted, and values stay as the secret step left
        // them.
        if (privateKey == null || privateKey.isBlank()) {
            return;
        }
        if (env.get(field) instanceof String s && !s.isBlank()) {
            env.put(field, ProductFieldCrypto.encrypt(s, privateKey));
        }
    }

    private static void encryptBrokerConfig(Map<String, Object> env, String privateKey) {
        if (privateKey == null || privateKey.isBlank() || env.get("config") == null) {
            return;
        }
        try {
            // The whole config becomes one encrypted JSON string; a string config is first encoded
            // as a quoted JSON string. Serialization and encryption failures both surface as this
            // RuntimeException.
            String json = MAPPER.writeValueAsString(env.get("config"));
            env.put("config", ProductFieldCrypto.encrypt(json, privateKey));
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt broker config", e);
        }
    }

    private static String str(Object o) {
        // For example, null gives "" and " prod " gives "prod".
        return o == null ? "" : String.valueOf(o).trim();
    }
}
