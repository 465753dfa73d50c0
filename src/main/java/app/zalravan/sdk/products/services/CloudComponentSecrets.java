/*
 * Swaps secret-shaped values in cloud-component settings for $Secret{KEY} references after writing
 * the plain value to a SecretsService. The key is a prefix plus the sanitized product key,
 * component or asset tag, environment slug and field name. An existing key only gets its value
 * updated; a new key is created with description, scope and envs. storeAsSecret serves graph URLs
 * and broker fields, storeVectorFieldAsSecret repeats its steps with an asset-based key, and
 * processBrokerConfigSecrets picks fields by broker type. Blank values, values already holding a
 * reference, and values whose store call throws come back unchanged.
 */
package app.zalravan.sdk.products.services;

import app.zalravan.sdk.secrets.SecretsResolver;
import app.zalravan.sdk.secrets.SecretsService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores secret-shaped cloud-component values (passwords, credentials, connection URLs) as
 * {@code $Secret{KEY}} references.
 */
public final class CloudComponentSecrets {

    /**
     * Only static helpers live here, so instances are never made.
     */
    private CloudComponentSecrets() {}

    /**
     * Tries "private_key" before "privateKey" and passes non-string values through String.valueOf;
     * a null row or a row with neither key yields "".
     */
    public static String productPrivateKey(Map<String, Object> productRow) {
        if (productRow == null) return "";
        Object k = productRow.get("private_key");
        if (k == null) k = productRow.get("privateKey");
        return k != null ? String.valueOf(k) : "";
    }

    /**
     * Uppercases, then turns each character outside A-Z and 0-9 into an underscore, so "my-app.v2"
     * becomes "MY_APP_V2"; the argument must not be null.
     */
    private static String sanitize(String s) {
        return s.toUpperCase().replaceAll("[^A-Z0-9]", "_");
    }

    /**
     * Splits on ":" when present, otherwise on "."; limit -1 keeps trailing empty parts, so
     * "acme:" gives ["acme", ""] and "shop" gives ["shop"].
     */
    private static String[] productParts(String productTag) {
        String delimiter = productTag.contains(":") ? ":" : ".";
        return productTag.split(java.util.regex.Pattern.quote(delimiter), -1);
    }

    /**
     * Second segment when there is one, else the whole tag: "acme:shop" and "shop" both give
     * "shop", and "a.b.c" gives "b".
     */
    private static String productKey(String productTag) {
        String[] parts = productParts(productTag);
        return parts.length > 1 ? parts[1] : parts[0];
    }

    /**
     * First segment, so a tag without a delimiter returns itself.
     */
    private static String workspace(String productTag) {
        String[] parts = productParts(productTag);
        return parts[0];
    }

    /**
     * Only hyphens change here; sanitize would also map them to underscores, so the key text comes
     * out the same either way.
     */
    private static String componentKey(String componentTag) {
        return componentTag.replace("-", "_");
    }

    /**
     * Drops the workspace prefix only when the component's first segment equals the product's
     * workspace: product "acme:shop" with "acme:vec-1" gives "vec-1", while "other:vec-1" stays
     * whole and later sanitizes to "OTHER_VEC_1".
     */
    private static String assetTag(String productTag, String componentTag) {
        String ws = workspace(productTag);
        String delimiter = componentTag.contains(":") ? ":" : ".";
        String[] parts = componentTag.split(java.util.regex.Pattern.quote(delimiter), -1);
        if (parts.length > 1 && parts[0].equals(ws)) {
            return parts[1];
        }
        return componentTag;
    }

    private static String storeAsSecret(SecretsService svc,
            String productTag, String componentTag,
            String envSlug, String prefix, String keyName,
            String value, String description) {
        // Null service or null or blank value is handed back as is, so callers may pass any field
        // without checking it first.
        if (svc == null || value == null || value.isBlank()) return value;
        // A value that already is a reference is not wrapped again, which keeps repeated runs over
        // the same config stable.
        SecretsResolver.SecretCheck secretCheck = SecretsResolver.isSecretReference(value);
        if (secretCheck.isSecret()) return value;

        // Example: prefix BROKER, product "acme:shop", component "kafka-main", env "prod", keyName
        // "SASL_PASSWORD" give BROKER_SHOP_KAFKA_MAIN_PROD_SASL_PASSWORD.
        String secretKey = prefix + "_" + sanitize(productKey(productTag)) +
                "_" + sanitize(componentKey(componentTag)) +
                "_" + sanitize(envSlug) +
                "_" + sanitize(keyName);

        try {
            // On update only the value changes; description, scope and envs are written only when
            // the key is first created.
            if (svc.exists(secretKey)) {
                svc.update(secretKey, Map.of("value", value));
            } else {
                Map<String, Object> input = new LinkedHashMap<>();
                input.put("key", secretKey);
                input.put("value", value);
                input.put("description", description);
                // Scope holds both tags unsanitized, unlike the key.
                input.put("scope", List.of(productTag, componentTag));
                input.put("envs", List.of(envSlug));
                svc.create(input);
            }
            return "$Secret{" + secretKey + "}";
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Key comes out as GRAPH_<product>_<graph>_<env>_URL.
     */
    public static String storeGraphConnectionUrlAsSecret(SecretsService svc,
            String productTag, String graphTag, String envSlug, String connectionUrl) {
        return storeAsSecret(svc, productTag, graphTag, envSlug, "GRAPH", "URL",
                connectionUrl, "Graph connection URL for " + graphTag + " in " + envSlug);
    }

    /**
     * Same steps as storeAsSecret, but the key uses assetTag, so a vector tag from the product's
     * own workspace loses its workspace prefix; the prefix is fixed to VECTOR and the caller
     * supplies the field name and description.
     */
    public static String storeVectorFieldAsSecret(SecretsService svc,
            String productTag, String vectorTag, String envSlug,
            String fieldName, String value, String description) {
        if (svc == null || value == null || value.isBlank()) return value;
        SecretsResolver.SecretCheck secretCheck = SecretsResolver.isSecretReference(value);
        if (secretCheck.isSecret()) return value;

        String secretKey = "VECTOR_" + sanitize(productKey(productTag)) +
                "_" + sanitize(assetTag(productTag, vectorTag)) +
                "_" + sanitize(envSlug) +
                "_" + sanitize(fieldName);

        try {
            if (svc.exists(secretKey)) {
                svc.update(secretKey, Map.of("value", value));
            } else {
                Map<String, Object> input = new LinkedHashMap<>();
                input.put("key", secretKey);
                input.put("value", value);
                input.put("description", description);
                input.put("scope", List.of(productTag, vectorTag));
                input.put("envs", List.of(envSlug));
                svc.create(input);
            }
            return "$Secret{" + secretKey + "}";
        } catch (Exception e) {
            return value;
        }
    }

    public static Map<String, Object> processBrokerConfigSecrets(SecretsService svc,
            String productTag, String brokerTag, String envSlug,
            String brokerType, Map<String, Object> config) {
        // A null service returns the caller's own map rather than a copy.
        if (svc == null || config == null) return config;
        // Works on a shallow copy, so the caller's top-level map is left untouched.
        Map<String, Object> sc = new LinkedHashMap<>(config);
        // Null becomes "", and trimming plus lowercasing lets " Redis " match; a type with no case
        // returns the copy unchanged.
        String type = brokerType == null ? "" : brokerType.trim().toLowerCase();

        switch (type) {
            case "redis": {
                // Only non-blank String values are stored; other types stay as they are.
                if (sc.get("password") instanceof String pw && !pw.isBlank()) {
                    sc.put("password", storeAsSecret(svc, productTag, brokerTag, envSlug,
                            "BROKER", "PASSWORD", pw,
                            "Message broker password for " + brokerTag + " in " + envSlug));
                }
                break;
            }
            case "rabbitmq": {
                if (sc.get("url") instanceof String u && !u.isBlank()) {
                    sc.put("url", storeAsSecret(svc, productTag, brokerTag, envSlug,
                            "BROKER", "URL", u,
                            "Message broker URL for " + brokerTag + " in " + envSlug));
                }
                break;
            }
            case "kafka": {
                // The nested map is rebuilt with String.valueOf keys so it fits Map<String,
                // Object>, and the original nested map is not modified.
                if (sc.get("sasl") instanceof Map<?, ?> raw) {
                    Map<String, Object> sasl = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> e : raw.entrySet()) {
                        sasl.put(String.valueOf(e.getKey()), e.getValue());
                    }
                    if (sasl.get("username") instanceof String u && !u.isBlank()) {
                        sasl.put("username", storeAsSecret(svc, productTag, brokerTag, envSlug,
                                "BROKER", "SASL_USERNAME", u,
                                "Kafka SASL username for " + brokerTag + " in " + envSlug));
                    }
                    if (sasl.get("password") instanceof String p && !p.isBlank()) {
                        sasl.put("password", storeAsSecret(svc, productTag, brokerTag, envSlug,
                                "BROKER", "SASL_PASSWORD", p,
                                "Kafka SASL password for " + brokerTag + " in " + envSlug));
                    }
                    sc.put("sasl", sasl);
                }
                break;
            }
            case "aws_sqs": {
                // Each pair maps a config field to the key suffix used for it.
                for (String[] pair : List.of(
                        new String[]{"accessKeyId", "ACCESS_KEY_ID"},
                        new String[]{"secretAccessKey", "SECRET_ACCESS_KEY"})) {
                    if (sc.get(pair[0]) instanceof String v && !v.isBlank()) {
                        sc.put(pair[0], storeAsSecret(svc, productTag, brokerTag, envSlug,
                                "BROKER", pair[1], v,
                                "AWS credential for " + brokerTag + " in " + envSlug));
                    }
                }
                break;
            }
            case "nats": {
                // The "pass" field is stored under the PASSWORD suffix, not PASS.
                for (String[] pair : List.of(
                        new String[]{"token", "TOKEN"},
                        new String[]{"user", "USER"},
                        new String[]{"pass", "PASSWORD"})) {
                    if (sc.get(pair[0]) instanceof String v && !v.isBlank()) {
                        sc.put(pair[0], storeAsSecret(svc, productTag, brokerTag, envSlug,
                                "BROKER", pair[1], v,
                                "NATS credential for " + brokerTag + " in " + envSlug));
                    }
                }
                break;
            }
            case "google_pubsub": {
                // Rebuilt the same way as the Kafka sasl map, keeping every other credential field
                // as is.
                if (sc.get("credentials") instanceof Map<?, ?> raw) {
                    Map<String, Object> creds = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> e : raw.entrySet()) {
                        creds.put(String.valueOf(e.getKey()), e.getValue());
                    }
                    // Only these four fields become references; the rest of the credentials object
                    // is copied over unchanged.
                    for (String[] pair : List.of(
                            new String[]{"private_key_id", "PRIVATE_KEY_ID"},
                            new String[]{"private_key", "PRIVATE_KEY"},
                            new String[]{"client_email", "CLIENT_EMAIL"},
                            new String[]{"client_id", "CLIENT_ID"})) {
                        if (creds.get(pair[0]) instanceof String v && !v.isBlank()) {
                            creds.put(pair[0], storeAsSecret(svc, productTag, brokerTag, envSlug,
                                    "BROKER", pair[1], v,
                                    "Pub/Sub credential for " + brokerTag + " in " + envSlug));
                        }
                    }
                    sc.put("credentials", creds);
                }
                break;
            }
        }
        return sc;
    }
}
