/*
 * Replaces {{path}} placeholders in strings, and recursively inside lists and maps, with values
 * looked up in a TriggerContext. interpolate walks the template and interpolateString finds each
 * placeholder. getNestedValue builds a root map from the context through pathRoot and descends it
 * with getNestedFromMap. A placeholder whose path resolves to null is left in the output
 * unchanged.
 */
package app.zalravan.sdk.database.triggers;

import app.zalravan.sdk.database.types.TriggerTypes.TriggerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code {{path.to.value}}} interpolation against a {@link TriggerContext}.
 *
 * <p>Supported paths:
 *
 * <ul>
 *   <li>{@code {{record.<field>}}}                — current record.
 *   <li>{@code {{previousRecord.<field>}}}        — previous record (updates).
 *   <li>{@code {{event}}} / {@code {{table}}} / {@code {{database}}} / {@code {{env}}} / {@code {{product}}} / {@code {{operation}}} / {@code {{timestamp}}}.
 *   <li>{@code {{user.<field>}}}, {@code {{metadata.<key>}}}, {@code {{transaction.<key>}}}.
 * </ul>
 */
public final class TriggerInterpolation {

    /**
     * Group 1 captures everything between the braces up to the first '}', so a path cannot contain
     * '}'.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^}]+)}}");

    private TriggerInterpolation() {}

    /**
     * Builds new lists and maps rather than changing the template. Map keys become strings through
     * String.valueOf, and values that are not a String, List or Map, such as numbers, are returned
     * unchanged.
     */
    public static Object interpolate(Object template, TriggerContext ctx) {
        if (template == null) return null;
        if (template instanceof String s) return interpolateString(s, ctx);
        if (template instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(interpolate(o, ctx));
            return out;
        }
        if (template instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.put(String.valueOf(e.getKey()), interpolate(e.getValue(), ctx));
            }
            return out;
        }
        return template;
    }

    private static String interpolateString(String template, TriggerContext ctx) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(1).trim();
            // pathRoot is rebuilt for every placeholder, because getNestedValue takes the context
            // rather than a prepared root.
            Object value = getNestedValue(ctx, path);
            // Non-string values are rendered with String.valueOf, so "{{record.qty}}" becomes the
            // string "5" rather than an Integer. quoteReplacement keeps any $ or \ in the value
            // literal, and a null value keeps the original placeholder text.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? String.valueOf(value) : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Build the path root map exposed to interpolation. */
    public static Map<String, Object> pathRoot(TriggerContext ctx) {
        // ctx.event() and ctx.timestamp() are dereferenced here, so both must be non-null.
        // changedFields, user, metadata and transaction are added only when present.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("record", ctx.record());
        // A missing previousRecord becomes an empty map, so {{previousRecord.x}} on an insert
        // resolves to null and the placeholder stays as written.
        root.put("previousRecord", ctx.previousRecord() != null ? ctx.previousRecord() : Map.of());
        root.put("event", ctx.event().wire());
        root.put("table", ctx.table());
        root.put("database", ctx.database());
        root.put("env", ctx.env());
        root.put("product", ctx.product());
        root.put("operation", ctx.operation());
        root.put("timestamp", ctx.timestamp().toString());
        if (ctx.changedFields() != null) root.put("changedFields", ctx.changedFields());
        if (ctx.user() != null) root.put("user", ctx.user());
        if (ctx.metadata() != null) root.put("metadata", ctx.metadata());
        if (ctx.transaction() != null) root.put("transaction", ctx.transaction());
        return root;
    }

    public static Object getNestedValue(TriggerContext ctx, String path) {
        Map<String, Object> root = pathRoot(ctx);
        return getNestedFromMap(root, path);
    }

    /** Dot-separated descent through maps and list indices. */
    public static Object getNestedFromMap(Object root, String path) {
        // An empty path returns the root itself.
        if (path == null || path.isEmpty()) return root;
        // Each segment looks up a map by key or a list by integer index. For example,
        // "record.items.1.sku" takes record, then its items list, then element 1, then sku.
        String[] parts = path.split("\\.");
        Object current = root;
        for (String part : parts) {
            if (current == null) return null;
            if (current instanceof Map<?, ?> map) {
                current = map.get(part);
            } else if (current instanceof List<?> list) {
                try {
                    int idx = Integer.parseInt(part);
                    // An index out of range gives null instead of throwing, and so does a
                    // non-numeric segment or a scalar reached before the path ends.
                    current = idx >= 0 && idx < list.size() ? list.get(idx) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return current;
    }
}
