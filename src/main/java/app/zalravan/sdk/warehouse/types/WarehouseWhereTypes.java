/*
 * Walks where-clause maps to answer structural questions before a query is sent: is the clause
 * empty, does it use vector or graph operators, and which field paths it names. All three walkers
 * recurse only through the logical keys: lists under $and, $or and $nor, and a single map under
 * $not. Operator detection looks only one level down, at maps that sit directly under a key. Path
 * extraction keeps each non-$ key and removes duplicates in first-seen order.
 */
package app.zalravan.sdk.warehouse.types;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Structural helpers for {@code where} clauses: quick checks (empty / vector / graph
 * detection + field path extraction) used for client-side guards.
 */
public final class WarehouseWhereTypes {

    private WarehouseWhereTypes() {
    }

    /** Check whether a where clause is null or empty. */
    public static boolean isEmptyWhereClause(Map<?, ?> where) {
        return where == null || where.isEmpty();
    }

    /**
     * Detect whether a where clause contains vector-AI operators (e.g.
     * {@code $similar}) anywhere in the tree.
     */
    @SuppressWarnings("unchecked")
    public static boolean hasVectorOperators(Map<String, Object> where) {
        // Null is treated as containing no operators.
        if (where == null) return false;
        // Only maps directly under a key are checked, so {"emb": {"$similar": ...}} matches but
        // {"a": {"b": {"$similar": ...}}} does not. Because a $not map is itself a value here, a
        // $similar placed directly inside $not is also found by this loop.
        for (Map.Entry<String, Object> e : where.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Map<?, ?> m && ((Map<?, ?>) m).containsKey("$similar")) return true;
        }
        // Each map element of the $and list is searched recursively; non-map elements are skipped.
        Object and = where.get("$and");
        if (and instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && hasVectorOperators((Map<String, Object>) m)) return true;
            }
        }
        Object or = where.get("$or");
        if (or instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && hasVectorOperators((Map<String, Object>) m)) return true;
            }
        }
        Object nor = where.get("$nor");
        if (nor instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && hasVectorOperators((Map<String, Object>) m)) return true;
            }
        }
        Object not = where.get("$not");
        // $not is checked last, so its recursive result can be returned directly.
        if (not instanceof Map<?, ?> m) return hasVectorOperators((Map<String, Object>) m);
        return false;
    }

    /** Detect whether a where clause contains graph operators. */
    @SuppressWarnings("unchecked")
    public static boolean hasGraphOperators(Map<String, Object> where) {
        if (where == null) return false;
        for (Map.Entry<String, Object> e : where.entrySet()) {
            Object value = e.getValue();
            // Any one of $connected, $hasLabel or $hasRelationship is enough to report graph use.
            if (value instanceof Map<?, ?> m) {
                Map<?, ?> mm = (Map<?, ?>) m;
                if (mm.containsKey("$connected")
                        || mm.containsKey("$hasLabel")
                        || mm.containsKey("$hasRelationship")) return true;
            }
        }
        // The recursion mirrors hasVectorOperators through $and, $or, $nor and $not.
        Object and = where.get("$and");
        if (and instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && hasGraphOperators((Map<String, Object>) m)) return true;
            }
        }
        Object or = where.get("$or");
        if (or instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && hasGraphOperators((Map<String, Object>) m)) return true;
            }
        }
        Object nor = where.get("$nor");
        if (nor instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && hasGraphOperators((Map<String, Object>) m)) return true;
            }
        }
        Object not = where.get("$not");
        if (not instanceof Map<?, ?> m) return hasGraphOperators((Map<String, Object>) m);
        return false;
    }

    /**
     * Extract every field path ({@code alias.field} or bare field) referenced
     * by a where clause. Keys starting with {@code $} are not paths; only
     * {@code $and}, {@code $or}, {@code $nor} and {@code $not} are descended into.
     */
    @SuppressWarnings("unchecked")
    public static List<String> extractFieldPaths(Map<String, Object> where) {
        // Null gives an empty immutable list.
        if (where == null) return List.of();
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Object> e : where.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // Operator keys other than the four logical ones, such as a top-level $similar, are
            // skipped without being searched.
            if (key.startsWith("$")) {
                if ("$and".equals(key) || "$or".equals(key) || "$nor".equals(key)) {
                    if (value instanceof List<?> nested) {
                        for (Object o : nested) {
                            if (o instanceof Map<?, ?> m) paths.addAll(extractFieldPaths((Map<String, Object>) m));
                        }
                    }
                } else if ("$not".equals(key) && value instanceof Map<?, ?> m) {
                    paths.addAll(extractFieldPaths((Map<String, Object>) m));
                }
            } else {
                // Keys are recorded exactly as written: "users.age" stays whole and is not split
                // into alias and field.
                paths.add(key);
            }
        }
        // {"users.age": {...}, "$or": [{"users.age": {...}}, {"name": {...}}]} gives ["users.age",
        // "name"]. The LinkedHashSet removes the repeated path and keeps first-seen order, and
        // copyOf makes the result unmodifiable.
        return List.copyOf(new LinkedHashSet<>(paths));
    }
}
