/*
 * Finds, checks and substitutes $secret{key} references inside strings and inside nested lists and
 * maps. Static helpers scan text with two regexes, walk object trees and validate a fetched secret
 * map. SecretsRuntimeResolver ties them together: it extracts keys, fetches each secret through a
 * caller-supplied function with a time-based cache, validates it, and replaces every reference
 * with its value. Resolution returns the rewritten value along with the resolved and failed keys,
 * and any validation error other than SecretNotFoundError aborts the whole call.
 */
package app.zalravan.sdk.secrets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Standalone helpers for resolving $secret{key} references. */
public final class SecretsResolver {
    private SecretsResolver() {
    }

    /**
     * Anchored at both ends, so it matches only a value that is exactly one reference:
     * "$secret{db.password}" gives key db.password, but "url=$secret{db.password}" does not match;
     * keys use letters, digits, dot, underscore and hyphen, and the S may be upper or lower case.
     */
    public static final Pattern SECRET_PATTERN = Pattern.compile("^\\$[Ss]ecret\\{([a-zA-Z0-9._-]+)\\}$");
    /**
     * Unanchored twin, used to find references anywhere inside a longer string.
     */
    public static final Pattern SECRET_PATTERN_GLOBAL = Pattern.compile("\\$[Ss]ecret\\{([a-zA-Z0-9._-]+)\\}");

    public record SecretCheck(boolean isSecret, String key) {
    }

    public static SecretCheck isSecretReference(String value) {
        if (value == null || value.isEmpty()) {
            return new SecretCheck(false, null);
        }
        Matcher m = SECRET_PATTERN.matcher(value);
        if (m.find()) {
            return new SecretCheck(true, m.group(1));
        }
        return new SecretCheck(false, null);
    }

    public static boolean containsSecretReferences(String value) {
        if (value == null) {
            return false;
        }
        return SECRET_PATTERN_GLOBAL.matcher(value).find();
    }

    /**
     * Keys come back in order of appearance with duplicates kept, so "$secret{a}-$secret{a}" gives
     * [a, a].
     */
    public static List<String> extractSecretKeys(String value) {
        List<String> keys = new ArrayList<>();
        if (value == null) {
            return keys;
        }
        Matcher m = SECRET_PATTERN_GLOBAL.matcher(value);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    public static void validateSecret(Map<String, Object> secret, SecretsTypes.ResolveSecretsOptions options) {
        if (secret == null) {
            return;
        }
        Object keyObj = secret.get("key");
        String key = keyObj != null ? String.valueOf(keyObj) : "";
        // Checks run in a fixed order (revoked, expired, scope, environment), so a secret that
        // fails several reports only the first.
        if (truthy(secret.get("revoked"))) {
            throw new SecretRevokedError(key);
        }
        Object exp = secret.get("expires_at");
        // Only positive numeric expires_at values count; a missing, string or non-positive value
        // means no expiry check is made.
        long expSec = toPositiveEpochSeconds(exp);
        if (expSec > 0 && expSec < System.currentTimeMillis() / 1000L) {
            throw new SecretExpiredError(key);
        }
        if (options != null && options.app() != null && !options.app().isEmpty()) {
            // An absent or empty scope list means no restriction; a scope value that is not a List
            // makes this cast throw ClassCastException.
            List<String> scope = (List<String>) secret.get("scope");
            if (scope != null && !scope.isEmpty() && !scope.contains(options.app())) {
                throw new SecretScopeError(key, options.app());
            }
        }
        if (options != null && options.env() != null && !options.env().isEmpty()) {
            List<String> envs = (List<String>) secret.get("envs");
            if (envs != null && !envs.isEmpty() && !envs.contains(options.env())) {
                throw new SecretEnvironmentError(key, options.env());
            }
        }
    }

    /**
     * Loose boolean test: for strings, empty, "false" in any case and "0" are false; for numbers,
     * zero is false; any other non-null object counts as true, so the string "no" is true.
     */
    private static boolean truthy(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            String s = (String) o;
            return !s.isEmpty() && !"false".equalsIgnoreCase(s) && !"0".equals(s);
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0.0;
        }
        return true;
    }

    private static long toPositiveEpochSeconds(Object exp) {
        if (exp == null) {
            return 0L;
        }
        if (exp instanceof Number) {
            double d = ((Number) exp).doubleValue();
            return d > 0 ? ((Number) exp).longValue() : 0L;
        }
        return 0L;
    }

    public static String replaceSecretInString(String value, String secretKey, String secretValue) {
        // The key is quoted so dots match literally, and quoteReplacement keeps $ and backslashes
        // in the secret value literal; every occurrence of that key is replaced in one pass.
        return value.replaceAll("\\$[Ss]ecret\\{" + Pattern.quote(secretKey) + "\\}", Matcher.quoteReplacement(secretValue));
    }

    /**
     * Collects keys from every string in a nested structure and removes duplicates while keeping
     * first-seen order.
     */
    public static List<String> findAllSecretReferences(Object obj) {
        Set<String> keys = new LinkedHashSet<>();
        traverse(obj, keys);
        return new ArrayList<>(keys);
    }

    private static void traverse(Object value, Set<String> keys) {
        if (value instanceof String) {
            for (String k : extractSecretKeys((String) value)) {
                keys.add(k);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                traverse(item, keys);
            }
        } else if (value instanceof Map) {
            // Only map values are searched, so keys that look like references are ignored.
            for (Object v : ((Map<?, ?>) value).values()) {
                traverse(v, keys);
            }
        }
    }

    /**
     * Walks the structure the same way as traverse but stops at the first string that holds a
     * reference; it does not check that the secret exists.
     */
    public static boolean mightContainSecrets(Object value) {
        if (value instanceof String) {
            return containsSecretReferences((String) value);
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (mightContainSecrets(item)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof Map) {
            for (Object v : ((Map<?, ?>) value).values()) {
                if (mightContainSecrets(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static SecretsRuntimeResolver createSecretsResolver(
        Function<String, Map<String, Object>> fetchSecret, long cacheTtlMs) {
        return new SecretsRuntimeResolver(fetchSecret, cacheTtlMs);
    }

    public static final class SecretsRuntimeResolver {
        private final Function<String, Map<String, Object>> fetchSecret;
        private final long cacheTtlMs;
        /**
         * Entries are removed only by invalidate or clearCache; a stale entry stays until its key
         * is fetched again and overwritten.
         */
        private final Map<String, CachedSecret> cache = new LinkedHashMap<>();

        private SecretsRuntimeResolver(Function<String, Map<String, Object>> fetchSecret, long cacheTtlMs) {
            this.fetchSecret = fetchSecret;
            this.cacheTtlMs = cacheTtlMs;
        }

        private record CachedSecret(Map<String, Object> secret, long timestamp) {
        }

        public void clearCache() {
            cache.clear();
        }

        public void invalidate(String key) {
            cache.remove(key);
        }

        private Map<String, Object> getSecret(String key) {
            CachedSecret cached = cache.get(key);
            long now = System.currentTimeMillis();
            // An entry is fresh while less than cacheTtlMs has passed, so a TTL of 0 or less never
            // hits; with 300000 ms, a secret fetched at t=0 is reused until t=299999.
            if (cached != null && (now - cached.timestamp) < cacheTtlMs) {
                return cached.secret;
            }
            Map<String, Object> secret = fetchSecret.apply(key);
            // Whatever fetchSecret returns is cached; if fetchSecret throws, nothing is stored.
            cache.put(key, new CachedSecret(secret, now));
            return secret;
        }

        public SecretsTypes.SecretResolutionResult<String> resolveString(
            String value, SecretsTypes.ResolveSecretsOptions resolveOptions) {
            List<String> keys = extractSecretKeys(value);
            List<String> resolvedKeys = new ArrayList<>();
            List<String> failedKeys = new ArrayList<>();
            String result = value;
            // A key that appears twice is handled twice: the first pass replaces every occurrence,
            // the second finds the cached secret, and the key is listed twice in resolvedKeys.
            for (String key : keys) {
                try {
                    Map<String, Object> secret = getSecret(key);
                    validateSecret(secret, resolveOptions);
                    Object v = secret.get("value");
                    String sv = v != null ? String.valueOf(v) : "";
                    result = SecretsResolver.replaceSecretInString(result, key, sv);
                    resolvedKeys.add(key);
                } catch (RuntimeException e) {
                    // The key is recorded as failed before the error type is checked; a missing
                    // secret leaves its reference text in place and resolution continues, while
                    // any other error propagates and the partial result is lost.
                    failedKeys.add(key);
                    if (e instanceof SecretNotFoundError) {
                        continue;
                    }
                    throw e;
                }
            }
            return new SecretsTypes.SecretResolutionResult<>(result, resolvedKeys, failedKeys);
        }

        public <T> SecretsTypes.SecretResolutionResult<T> resolveObject(
            T obj, SecretsTypes.ResolveSecretsOptions resolveOptions) {
            List<String> allResolved = new ArrayList<>();
            List<String> allFailed = new ArrayList<>();
            Object resolved = resolveValue(obj, resolveOptions, allResolved, allFailed);
            // The sets drop keys repeated within or across strings and keep first-seen order.
            Set<String> rk = new LinkedHashSet<>(allResolved);
            Set<String> fk = new LinkedHashSet<>(allFailed);
            return new SecretsTypes.SecretResolutionResult<>((T) resolved, new ArrayList<>(rk), new ArrayList<>(fk));
        }

        @SuppressWarnings("unchecked")
        private Object resolveValue(
            Object value,
            SecretsTypes.ResolveSecretsOptions resolveOptions,
            List<String> allResolved,
            List<String> allFailed) {
            if (value instanceof String) {
                SecretsTypes.SecretResolutionResult<String> r = resolveString((String) value, resolveOptions);
                allResolved.addAll(r.resolvedKeys());
                allFailed.addAll(r.failedKeys());
                return r.value();
            }
            if (value instanceof List) {
                // Lists and maps are rebuilt rather than changed in place, so the input is left
                // untouched; map keys become Strings, and values of other types, such as numbers,
                // are returned unchanged.
                List<Object> out = new ArrayList<>(((List<?>) value).size());
                for (Object item : (List<?>) value) {
                    out.add(resolveValue(item, resolveOptions, allResolved, allFailed));
                }
                return out;
            }
            if (value instanceof Map) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.put(String.valueOf(e.getKey()), resolveValue(e.getValue(), resolveOptions, allResolved, allFailed));
                }
                return out;
            }
            return value;
        }
    }
}
