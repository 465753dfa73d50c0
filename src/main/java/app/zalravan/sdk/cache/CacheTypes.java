/*
 * Defines the immutable option and result records that CacheService accepts and returns, plus
 * package-private helpers that turn loosely typed response maps into them. Each helper falls back
 * to a default when a field is missing or wrongly typed instead of throwing, so a partial response
 * still yields a usable record.
 */
package app.zalravan.sdk.cache;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Cache data types. */
public final class CacheTypes {
    /**
     * Holds static members only and cannot be instantiated.
     */
    private CacheTypes() {}

    /**
     * expiry is null when none is stored or the stored text could not be parsed; the value and tag
     * fields are never null when built by valueFromMap.
     */
    public record CacheValue(
            String key,
            String value,
            String cacheTag,
            String productTag,
            String componentTag,
            String componentType,
            Instant expiry) {}

    public record FetchValuesOptions(
            String product,
            String cache,
            String env,
            Integer page,
            Integer limit,
            String expiryFilter) {
        /**
         * Leaves env, page, limit and expiry filter null, which fetchValues sends as page 1 and
         * limit 20.
         */
        public FetchValuesOptions(String product, String cache) {
            this(product, cache, null, null, null, null);
        }
    }

    public record FetchValuesResult(
            List<CacheValue> values, int total, int page, int limit, int totalPages) {}

    public record DashboardOptions(String product, String cache, String env) {}

    public record DashboardMetrics(
            int totalValues, int activeValues, int expiredValues, long totalSize) {}

    public record GetValueOptions(String key, String env) {}

    public record SetValueOptions(
            String product,
            String cache,
            String key,
            String value,
            String componentTag,
            String componentType,
            Instant expiry,
            String env) {}

    public record ClearKeyOptions(String key) {}

    public record ClearAllOptions(String product, String cache, String env) {}

    /**
     * Holds the remote service's deleted count.
     */
    public record ClearAllResult(int cleared) {}

    @SuppressWarnings("unchecked")
    static List<CacheValue> parseValueList(Object raw) {
        if (raw instanceof List<?> list) {
            List<CacheValue> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(valueFromMap((Map<String, Object>) m, ""));
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * A missing total or totalPages becomes 0, while page and limit fall back to the requested
     * values.
     */
    static FetchValuesResult toFetchResult(Map<String, Object> result, int pageFallback, int limitFallback) {
        List<CacheValue> values = parseValueList(result.get("values"));
        int total = intVal(result.get("total"), 0);
        int page = intVal(result.get("page"), pageFallback);
        int limit = intVal(result.get("limit"), limitFallback);
        int totalPages = intVal(result.get("totalPages"), 0);
        return new FetchValuesResult(values, total, page, limit, totalPages);
    }

    static DashboardMetrics toDashboard(Map<String, Object> result) {
        return new DashboardMetrics(
                intVal(result.get("totalValues"), 0),
                intVal(result.get("activeValues"), 0),
                intVal(result.get("expiredValues"), 0),
                longVal(result.get("totalSize"), 0L));
    }

    /**
     * Accepts any Number and truncates it, so 3.9 gives 3; text such as "5" is not parsed and
     * gives the default.
     */
    static int intVal(Object value, int defaultVal) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        return defaultVal;
    }

    static long longVal(Object value, long defaultVal) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return defaultVal;
    }

    /**
     * Each field is read from its snake_case key first and its camelCase key second: {"cacheTag":
     * "a"} gives cache tag "a", and with neither key present the field is "".
     */
    static CacheValue valueFromMap(Map<String, Object> m, String keyFallback) {
        String key = str(m.get("key"), keyFallback);
        String value = str(m.get("value"), "");
        String cacheTag = str(m.get("cache_tag"), str(m.get("cacheTag"), ""));
        String productTag = str(m.get("product_tag"), str(m.get("productTag"), ""));
        String componentTag = str(m.get("component_tag"), str(m.get("componentTag"), ""));
        String componentType = str(m.get("component_type"), str(m.get("componentType"), ""));
        Instant expiry = parseExpiry(m.get("expiry"));
        return new CacheValue(
                key, value, cacheTag, productTag, componentTag, componentType, expiry);
    }

    private static String str(Object value, String fallback) {
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * An Instant passes through unchanged. Other values are turned to text and parsed first as an
     * instant, then as an offset date-time; text that fits neither gives null rather than an
     * exception.
     */
    static Instant parseExpiry(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Instant instant) {
            return instant;
        }
        String s = String.valueOf(value);
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(s).toInstant();
            } catch (DateTimeParseException fallbackError) {
                return null;
            }
        }
    }
}
