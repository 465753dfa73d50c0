/*
 * Computes aggregates in memory over rows fetched through a BaseAdapter, either across the whole
 * row set or per group. Both public entry points read an "options" map from the built payload and
 * fetch rows with its table and where. They then evaluate each named operation through evalOp.
 * executeGroupBy also buckets rows by their group columns before evaluating, then filters groups
 * with having, sorts them by orderBy and pages them with offset and limit. All map inputs are
 * copied into string-keyed maps first, so malformed parts of the payload read as empty.
 */
package app.zalravan.sdk.database.operators;

import app.zalravan.sdk.database.adapters.BaseAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** In-memory aggregation execution for built aggregate / groupBy payloads. */
public final class BuiltinAggregationExecutor {
    /**
     * fetchRows passes this cap and 0 as the two numeric arguments to adapter.query, so every
     * aggregation runs over one in-memory list of fetched rows.
     */
    private static final int FETCH_CAP = 10_000_000;

    private BuiltinAggregationExecutor() {}

    /**
     * Maps each operation alias to its result over all fetched rows, keeping the alias order of
     * the operations map; with no rows, $count gives 0 and $min or $max give null.
     */
    public static Map<String, Object> executeAggregate(BaseAdapter adapter, Map<String, Object> built) {
        Map<String, Object> options = optionsOrEmpty(built);
        List<Map<String, Object>> rows = fetchRows(adapter, options);
        Map<String, Map<String, Object>> operations = castNestedOpMap(options.get("operations"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : operations.entrySet()) {
            out.put(e.getKey(), evalOp(rows, e.getValue()));
        }
        return out;
    }

    /**
     * Returns one entry per distinct group holding "group" and "aggregates" maps; having runs
     * before orderBy and paging, so offset and limit count only groups that passed it.
     */
    public static List<Map<String, Object>> executeGroupBy(BaseAdapter adapter, Map<String, Object> built) {
        Map<String, Object> options = optionsOrEmpty(built);
        List<Map<String, Object>> rows = fetchRows(adapter, options);
        List<String> groupCols = toStrList(options.get("groupBy"));
        Map<String, Map<String, Object>> operations = castNestedOpMap(options.get("operations"));

        // Buckets keep first-seen row order, which is the output order when no orderBy is given;
        // with no groupBy columns every row shares the empty key, and zero fetched rows yield no
        // groups at all.
        Map<String, List<Map<String, Object>>> buckets = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String key = bucketKey(row, groupCols);
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }

        List<Map<String, Object>> results = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> be : buckets.entrySet()) {
            List<Map<String, Object>> bucketRows = be.getValue();
            // A bucket is created by the add that fills it, so it always has a first row, and that
            // row supplies the group values.
            Map<String, Object> group = firstRowGroupValues(bucketRows.get(0), groupCols);
            Map<String, Object> aggregates = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> op : operations.entrySet()) {
                aggregates.put(op.getKey(), evalOp(bucketRows, op.getValue()));
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("group", group);
            row.put("aggregates", aggregates);
            results.add(row);
        }

        Map<String, Object> having = castStringMap(options.get("having"));
        if (!having.isEmpty()) {
            // A group is dropped when any having entry fails; an alias absent from its aggregates
            // is checked as null.
            results.removeIf(r -> !matchesHaving(castStringMap(r.get("aggregates")), having));
        }

        List<Map<String, Object>> orderBys = normalizeOrderBy(options.get("orderBy"));
        if (!orderBys.isEmpty()) {
            // Sorting from the last orderBy entry to the first relies on List.sort being stable,
            // so the first entry becomes the primary key: for [a, b] rows are sorted by b, then by
            // a, and ties in a keep their b order.
            for (int i = orderBys.size() - 1; i >= 0; i--) {
                Map<String, Object> ob = orderBys.get(i);
                String col = String.valueOf(ob.getOrDefault("column", ""));
                // Any order other than DESC, ignoring case, sorts ascending.
                boolean desc = "DESC".equalsIgnoreCase(String.valueOf(ob.getOrDefault("order", "ASC")));
                // Numbers compare by value; other keys compare as text after String.valueOf. A
                // column found in neither group nor aggregates compares as "null".
                Comparator<Map<String, Object>> cmp = (x, y) -> {
                    Object a = comparableKey(x, col);
                    Object b = comparableKey(y, col);
                    return a instanceof Number && b instanceof Number
                            ? compare(a, b) : String.valueOf(a).compareTo(String.valueOf(b));
                };
                if (desc) {
                    cmp = cmp.reversed();
                }
                results.sort(cmp);
            }
        }

        // A non-numeric offset or limit counts as absent, and fractional numbers are truncated by
        // intValue.
        Integer off = options.get("offset") instanceof Number n ? n.intValue() : null;
        Integer lim = options.get("limit") instanceof Number n ? n.intValue() : null;
        // A negative offset is treated as zero.
        int start = off != null ? Math.max(0, off) : 0;
        if (start >= results.size()) {
            // An offset at or past the end returns an empty immutable list.
            return List.of();
        }
        if (lim != null) {
            // The sum is taken in long so a huge limit cannot overflow: start 5 with limit
            // Integer.MAX_VALUE gives min(2147483652, size), which is size; a negative limit gives
            // an empty slice.
            int end = (int) Math.min((long) start + Math.max(0, lim), results.size());
            return new ArrayList<>(results.subList(start, end));
        }
        if (start > 0) {
            return new ArrayList<>(results.subList(start, results.size()));
        }
        // With neither offset nor limit the sorted list itself is returned.
        return results;
    }

    /**
     * Group values are checked before aggregates, so a group column shadows an aggregate alias of
     * the same name; a missing or non-comparable value gives null.
     */
    private static Comparable<?> comparableKey(Map<String, Object> resultRow, String col) {
        Map<String, Object> group = castStringMap(resultRow.get("group"));
        Map<String, Object> agg = castStringMap(resultRow.get("aggregates"));
        if (group.containsKey(col)) {
            return toComparable(group.get(col));
        }
        if (agg.containsKey(col)) {
            return toComparable(agg.get(col));
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable<Object> toComparable(Object v) {
        if (v instanceof Comparable<?> c && !(v instanceof Map) && !(v instanceof List)) {
            return (Comparable<Object>) c;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static boolean matchesHaving(Map<String, Object> aggregates, Map<String, Object> having) {
        for (Map.Entry<String, Object> e : having.entrySet()) {
            String alias = e.getKey();
            Object cond = e.getValue();
            Object val = aggregates.get(alias);
            if (cond instanceof Map<?, ?> m) {
                Map<String, Object> c = castStringMap(m);
                // Every operator in a condition must hold, so {$gt: 1, $lt: 5} keeps values
                // strictly between 1 and 5. $eq and $ne compare numbers by value, so 3 equals 3.0.
                if (c.containsKey("$gt") && (val == null || compare(val, c.get("$gt")) <= 0)) {
                    return false;
                }
                if (c.containsKey("$gte") && (val == null || compare(val, c.get("$gte")) < 0)) {
                    return false;
                }
                if (c.containsKey("$lt") && compare(val, c.get("$lt")) >= 0) {
                    return false;
                }
                if (c.containsKey("$lte") && compare(val, c.get("$lte")) > 0) {
                    return false;
                }
                if (c.containsKey("$eq") && !same(val, c.get("$eq"))) {
                    return false;
                }
                if (c.containsKey("$ne") && same(val, c.get("$ne"))) {
                    return false;
                }
            } else if (!same(val, cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        // Non-numeric pairs fall back to Objects.equals, so two nulls match and 3 never equals
        // "3".
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        // Numbers compare by value, so an Integer threshold meets a Double aggregate. Otherwise
        // uses natural ordering when a is Comparable and b is non-null, so both must be the same
        // comparable type or compareTo throws ClassCastException; else both sides are compared as
        // strings.
        if (a instanceof Number na && b instanceof Number nb) {
            return Double.compare(na.doubleValue(), nb.doubleValue());
        }
        if (a instanceof Comparable ca && b != null) {
            return ca.compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Map<String, Object> firstRowGroupValues(Map<String, Object> row, List<String> groupCols) {
        Map<String, Object> g = new LinkedHashMap<>();
        for (String col : groupCols) {
            g.put(col, row.get(col));
        }
        return g;
    }

    /**
     * Each column contributes a NUL, its name and the String.valueOf of its value, so values with
     * the same text, such as 1 and "1" or null and "null", land in one bucket.
     */
    private static String bucketKey(Map<String, Object> row, List<String> groupCols) {
        StringBuilder sb = new StringBuilder();
        for (String col : groupCols) {
            sb.append('\0').append(col).append('=').append(String.valueOf(row.get(col)));
        }
        return sb.toString();
    }

    /**
     * Missing or non-map options give an empty map, which leaves the operations empty downstream.
     */
    private static Map<String, Object> optionsOrEmpty(Map<String, Object> built) {
        Object o = built.get("options");
        return o instanceof Map<?, ?> m ? castStringMap(m) : Map.of();
    }

    /**
     * A missing table becomes "" and a missing where becomes an empty map before the query.
     */
    private static List<Map<String, Object>> fetchRows(BaseAdapter adapter, Map<String, Object> options) {
        String table = String.valueOf(options.getOrDefault("table", ""));
        Map<String, Object> where = castStringMap(options.get("where"));
        return adapter.query(table, where, FETCH_CAP, 0);
    }

    /**
     * Operator keys are checked in a fixed order, so when a map holds several only the first found
     * is used; a map with none of them throws IllegalArgumentException.
     */
    static Object evalOp(List<Map<String, Object>> rows, Map<String, Object> op) {
        if (op.containsKey("$count")) {
            Object c = op.get("$count");
            // "*" counts every row, while a column name counts only rows where that column is
            // non-null.
            if ("*".equals(String.valueOf(c))) {
                return rows.size();
            }
            String col = String.valueOf(c);
            int n = 0;
            for (Map<String, Object> row : rows) {
                if (row.get(col) != null) {
                    n++;
                }
            }
            return n;
        }
        if (op.containsKey("$sum")) {
            return AggregationBuilder.sum(rows, String.valueOf(op.get("$sum")));
        }
        // The sum is divided by the number of rows holding a Number in the column, not by all
        // rows: with values 2, 4 and null and a sum of 6, n is 2 and the result is 3.0; no numeric
        // values give 0.0.
        if (op.containsKey("$avg")) {
            String col = String.valueOf(op.get("$avg"));
            double s = AggregationBuilder.sum(rows, col).doubleValue();
            int n = 0;
            for (Map<String, Object> row : rows) {
                if (row.get(col) instanceof Number) {
                    n++;
                }
            }
            return n == 0 ? 0.0 : s / n;
        }
        if (op.containsKey("$min")) {
            return minField(rows, String.valueOf(op.get("$min")));
        }
        if (op.containsKey("$max")) {
            return maxField(rows, String.valueOf(op.get("$max")));
        }
        // $arrayAgg takes the column name directly and wins when several of these keys are
        // present; $stringAgg and $groupConcat take a map with column and separator, and the
        // separator defaults to a comma.
        if (op.containsKey("$arrayAgg") || op.containsKey("$stringAgg") || op.containsKey("$groupConcat")) {
            String col = null;
            String sep = ",";
            if (op.containsKey("$arrayAgg")) {
                col = String.valueOf(op.get("$arrayAgg"));
            } else {
                Map<String, Object> sa = castStringMap(op.containsKey("$stringAgg") ? op.get("$stringAgg") : op.get("$groupConcat"));
                col = String.valueOf(sa.getOrDefault("column", ""));
                sep = String.valueOf(sa.getOrDefault("separator", ","));
            }
            List<Object> vals = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                // Nulls are kept, so the array has one element per row and a string aggregate
                // prints them as "null".
                vals.add(row.get(col));
            }
            if (op.containsKey("$arrayAgg")) {
                return vals;
            }
            return String.join(sep, vals.stream().map(String::valueOf).toList());
        }
        throw new IllegalArgumentException("Unsupported aggregation op: " + op);
    }

    @SuppressWarnings("unchecked")
    private static Object minField(List<Map<String, Object>> rows, String field) {
        Object min = null;
        for (Map<String, Object> row : rows) {
            Object v = row.get(field);
            if (v instanceof Comparable<?> c) {
                if (min == null || ((Comparable) c).compareTo(min) < 0) {
                    min = v;
                }
            }
        }
        return min;
    }

    @SuppressWarnings("unchecked")
    private static Object maxField(List<Map<String, Object>> rows, String field) {
        Object max = null;
        for (Map<String, Object> row : rows) {
            Object v = row.get(field);
            if (v instanceof Comparable<?> c) {
                if (max == null || ((Comparable) c).compareTo(max) > 0) {
                    max = v;
                }
            }
        }
        return max;
    }

    /**
     * Alias keys are stringified, and an operation value that is not a map becomes an empty map,
     * which evalOp then rejects.
     */
    private static Map<String, Map<String, Object>> castNestedOpMap(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            Map<String, Map<String, Object>> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), castStringMap(e.getValue()));
            }
            return out;
        }
        return Map.of();
    }

    /**
     * Copies into a new LinkedHashMap with String.valueOf keys and the original order; anything
     * that is not a map yields an immutable empty map.
     */
    private static Map<String, Object> castStringMap(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> o = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
            return o;
        }
        return Map.of();
    }

    /**
     * A groupBy that is not a list yields no group columns, which puts all rows in one group.
     */
    private static List<String> toStrList(Object v) {
        if (v instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    /**
     * orderBy entries that are not maps are dropped.
     */
    private static List<Map<String, Object>> normalizeOrderBy(Object raw) {
        if (raw instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(castStringMap(m));
                }
            }
            return out;
        }
        return List.of();
    }
}
