/*
 * Joins two lists of row maps and reports statistics about the join. execute takes a strategy from
 * options.strategy, or asks selectStrategy when that is absent, empty or "auto", and then runs
 * hashJoin, sortMergeJoin or nestedLoopJoin. The latter two fall back to nestedLoopJoin for
 * conditions they cannot handle, and hashJoin does so for a non-"=" operator. Condition paths are
 * resolved to row fields by extractFieldName, and every output row is built by mergeRows. Outer
 * joins record which rows matched, in identity sets or by sorted index, so that unmatched rows can
 * be padded afterwards.
 */
package app.zalravan.sdk.warehouse.executor.joins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Join execution for warehouse JOIN clauses.
 * Implements nested_loop, hash, and sort_merge strategies with auto-selection.
 */
public final class WarehouseJoinExecutor {

    /**
     * Holds the result rows of one strategy and matchedPairs, the number of left/right pairs that
     * satisfied the condition. Outer-join padding rows are not counted, so resultRows minus
     * matchedPairs gives the padded rows.
     */
    private record JoinPair(List<Map<String, Object>> data, long matchedPairs) {}

    /**
     * Returns a map with "data" (the joined rows) and "stats". A null joinClause becomes an empty
     * map, which selectStrategy sends to the nested loop, while an explicitly requested "hash"
     * then throws IllegalArgumentException because there is no "on" map. An unrecognised strategy
     * name runs the nested loop but is still reported under its given name in stats.
     */
    public Map<String, Object> execute(
            List<Map<String, Object>> left,
            List<Map<String, Object>> right,
            Map<String, Object> joinClause,
            String leftAlias,
            String rightAlias,
            Map<String, Object> options) {

        String requestedStrategy = options != null && options.get("strategy") != null
                ? String.valueOf(options.get("strategy"))
                : "auto";
        // executionTime is measured in wall-clock milliseconds and covers both strategy selection
        // and the join.
        long start = System.currentTimeMillis();

        String strategy = ("auto".equals(requestedStrategy) || requestedStrategy.isEmpty())
                ? selectStrategy(left, right, joinClause)
                : requestedStrategy;

        Map<String, Object> join = joinClause != null ? joinClause : Map.of();
        String joinType = String.valueOf(join.getOrDefault("type", "inner"));

        List<Map<String, Object>> result;
        long matchedPairs;

        switch (strategy) {
            case "hash" -> {
                JoinPair pair = hashJoin(left, right, join, leftAlias, rightAlias);
                result = pair.data();
                matchedPairs = pair.matchedPairs();
            }
            case "sort_merge" -> {
                JoinPair pair = sortMergeJoin(left, right, join, leftAlias, rightAlias);
                result = pair.data();
                matchedPairs = pair.matchedPairs();
            }
            case "nested_loop" -> {
                JoinPair pair = nestedLoopJoin(left, right, join, leftAlias, rightAlias);
                result = pair.data();
                matchedPairs = pair.matchedPairs();
            }
            default -> {
                JoinPair pair = nestedLoopJoin(left, right, join, leftAlias, rightAlias);
                result = pair.data();
                matchedPairs = pair.matchedPairs();
            }
        }

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("leftRows", left.size());
        stats.put("rightRows", right.size());
        stats.put("matchedPairs", matchedPairs);
        stats.put("resultRows", result.size());
        stats.put("strategy", strategy);
        stats.put("executionTime", System.currentTimeMillis() - start);

        // A graph-typed join is still executed by the chosen relational strategy; only the
        // reported strategy name changes.
        if ("graph".equals(joinType)) {
            stats.put("strategy", "graph");
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", result);
        out.put("stats", stats);
        return out;
    }

    /**
     * Returns "hash" only for a single equality condition whose inputs reach 10,000 pairs, and
     * "nested_loop" for every other shape. The nested loop is the only strategy that applies each
     * condition's operator and the AND/OR logic. sort_merge is used only when requested.
     */
    private String selectStrategy(
            List<Map<String, Object>> left,
            List<Map<String, Object>> right,
            Map<String, Object> join) {
        if (join == null) {
            return "nested_loop";
        }
        if ("cross".equals(String.valueOf(join.get("type")))) {
            return "nested_loop";
        }
        if (join.get("on") == null) {
            return "nested_loop";
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> on = (Map<String, Object>) join.get("on");
        // Any "conditions" key counts as compound here, even an empty list, although getMatcher
        // would treat that as a single condition.
        if (on.containsKey("conditions")) {
            return "nested_loop";
        }
        String op = String.valueOf(on.getOrDefault("operator", "="));
        if (!"=".equals(op)) {
            return "nested_loop";
        }
        // Small inputs are cheaper to join without building a hash table
        if ((long) left.size() * (long) right.size() < 10_000L) {
            return "nested_loop";
        }
        // For example, 100 by 99 rows give 9,900 pairs and stay on the nested loop, while 100 by
        // 100 give 10,000 and use the hash join. The long casts keep the product from overflowing
        // int.
        return "hash";
    }

    private JoinPair hashJoin(
            List<Map<String, Object>> left,
            List<Map<String, Object>> right,
            Map<String, Object> join,
            String leftAlias,
            String rightAlias) {
        // The operator is read from the top-level "on" map, so a compound condition without one is
        // treated as "=" and hashed on a composite key of all its fields, whatever each
        // condition's own operator or the logic setting says.
        Object onObj = join.get("on");
        if (!(onObj instanceof Map<?, ?>)) {
            throw new IllegalArgumentException("Hash join requires join condition");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> condition = (Map<String, Object>) onObj;
        if (!"=".equals(String.valueOf(condition.getOrDefault("operator", "=")))) {
            return nestedLoopJoin(left, right, join, leftAlias, rightAlias);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        long matchedPairs = 0;

        // The smaller side is used to build the hash table
        boolean buildFromLeft = left.size() <= right.size();
        // Ties build from the left. Because either input can be the build side, the outer-join
        // branches below check buildFromLeft to tell whether an unmatched row belongs to the left
        // or the right input.
        List<Map<String, Object>> buildSide = buildFromLeft ? left : right;
        List<Map<String, Object>> probeSide = buildFromLeft ? right : left;
        String buildAlias = buildFromLeft ? leftAlias : rightAlias;
        String probeAlias = buildFromLeft ? rightAlias : leftAlias;

        KeyEx keys = getKeyExtractors(condition, buildAlias, probeAlias);

        // Keys are bucketed by String.valueOf, so Integer 1, Long 1 and "1" land in the same
        // bucket. Build rows whose single-field key is null are never stored and so never match;
        // in an outer join on their side, they are emitted later as unmatched rows.
        Map<String, List<Map<String, Object>>> hashTable = new HashMap<>();
        for (Map<String, Object> row : buildSide) {
            Object k = keys.buildKey.apply(row);
            if (k == null) {
                continue;
            }
            hashTable.computeIfAbsent(String.valueOf(k), x -> new ArrayList<>()).add(row);
        }

        // Identity sets track two distinct rows with equal contents separately, and they never
        // hash a row map by its content.
        Set<Map<String, Object>> matchedBuild = newSet();
        Set<Map<String, Object>> matchedProbe = newSet();
        String jt = String.valueOf(join.getOrDefault("type", "inner"));

        // Unmatched probe rows are padded at once, in probe order, when the probe side is the
        // preserved side. In a full join, each side's unmatched rows therefore come out in a
        // different phase.
        for (Map<String, Object> probeRow : probeSide) {
            Object k = keys.probeKey.apply(probeRow);
            if (k == null) {
                if (("left".equals(jt) || "full".equals(jt)) && !buildFromLeft) {
                    result.add(mergeRows(probeRow, null, leftAlias, rightAlias));
                } else if (("right".equals(jt) || "full".equals(jt)) && buildFromLeft) {
                    result.add(mergeRows(null, probeRow, leftAlias, rightAlias));
                }
                continue;
            }

            List<Map<String, Object>> matches = hashTable.get(String.valueOf(k));
            if (matches != null && !matches.isEmpty()) {
                for (Map<String, Object> buildRow : matches) {
                    matchedPairs++;
                    matchedBuild.add(buildRow);
                    matchedProbe.add(probeRow);
                    // mergeRows always takes the left-input row first, whichever side built the
                    // table.
                    if (buildFromLeft) {
                        result.add(mergeRows(buildRow, probeRow, leftAlias, rightAlias));
                    } else {
                        result.add(mergeRows(probeRow, buildRow, leftAlias, rightAlias));
                    }
                }
            } else if (("left".equals(jt) || "full".equals(jt)) && !buildFromLeft) {
                result.add(mergeRows(probeRow, null, leftAlias, rightAlias));
            } else if (("right".equals(jt) || "full".equals(jt)) && buildFromLeft) {
                result.add(mergeRows(null, probeRow, leftAlias, rightAlias));
            }
        }

        // Unmatched build rows are appended after all probe output, in build-side order. The
        // else-if still covers full joins, because for a given buildFromLeft only one of the two
        // conditions can hold.
        if (("left".equals(jt) || "full".equals(jt)) && buildFromLeft) {
            for (Map<String, Object> row : buildSide) {
                if (!matchedBuild.contains(row)) {
                    result.add(mergeRows(row, null, leftAlias, rightAlias));
                }
            }
        } else if (("right".equals(jt) || "full".equals(jt)) && !buildFromLeft) {
            for (Map<String, Object> row : buildSide) {
                if (!matchedBuild.contains(row)) {
                    result.add(mergeRows(null, row, leftAlias, rightAlias));
                }
            }
        }

        return new JoinPair(result, matchedPairs);
    }

    /**
     * Tries every left/right pair, so its cost grows with the product of the two sizes. Unmatched
     * left rows are padded right after their own scan, which keeps left order, and unmatched right
     * rows are appended at the end for right and full joins.
     */
    private JoinPair nestedLoopJoin(
            List<Map<String, Object>> left,
            List<Map<String, Object>> right,
            Map<String, Object> join,
            String leftAlias,
            String rightAlias) {
        List<Map<String, Object>> result = new ArrayList<>();
        long matchedPairs = 0;
        String joinType = join != null ? String.valueOf(join.getOrDefault("type", "inner")) : "inner";
        Object onObj = join != null ? join.get("on") : null;

        // Without an "on" map, or for a cross join, every pair is emitted and counted as matched
        // whatever the join type; two rows by three rows give six rows and matchedPairs 6.
        if ("cross".equals(joinType) || onObj == null) {
            for (Map<String, Object> l : left) {
                for (Map<String, Object> r : right) {
                    matchedPairs++;
                    result.add(mergeRows(l, r, leftAlias, rightAlias));
                }
            }
            return new JoinPair(result, matchedPairs);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> on = (Map<String, Object>) onObj;
        // The matcher resolves the field names once here rather than for each pair.
        Matcher matcher = getMatcher(on, leftAlias, rightAlias);
        // Membership is by identity, so right rows with equal contents are reported as matched or
        // unmatched one by one.
        Set<Map<String, Object>> matchedRight = newSet();

        for (Map<String, Object> l : left) {
            boolean any = false;
            for (Map<String, Object> r : right) {
                if (matcher.matches(l, r)) {
                    matchedPairs++;
                    any = true;
                    matchedRight.add(r);
                    result.add(mergeRows(l, r, leftAlias, rightAlias));
                }
            }
            if (!any && ("left".equals(joinType) || "full".equals(joinType))) {
                result.add(mergeRows(l, null, leftAlias, rightAlias));
            }
        }

        if ("right".equals(joinType) || "full".equals(joinType)) {
            for (Map<String, Object> r : right) {
                if (!matchedRight.contains(r)) {
                    result.add(mergeRows(null, r, leftAlias, rightAlias));
                }
            }
        }

        return new JoinPair(result, matchedPairs);
    }

    /**
     * Without an "on" map, with compound conditions or a non-"=" operator, it falls back to the nested loop. Only
     * equality on one field per side is merged.
     */
    private JoinPair sortMergeJoin(
            List<Map<String, Object>> left,
            List<Map<String, Object>> right,
            Map<String, Object> join,
            String leftAlias,
            String rightAlias) {
        // join is non-null here because execute replaces a null clause with an empty map.
        Object onObj = join.get("on");
        if (!(onObj instanceof Map<?, ?>)) {
            return nestedLoopJoin(left, right, join, leftAlias, rightAlias);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> condition = (Map<String, Object>) onObj;
        if (condition.containsKey("conditions")
                || !"=".equals(String.valueOf(condition.getOrDefault("operator", "=")))) {
            return nestedLoopJoin(left, right, join, leftAlias, rightAlias);
        }

        String cl = String.valueOf(condition.get("left"));
        String cr = String.valueOf(condition.get("right"));
        // With leftAlias "u", a condition with left "o.user_id" and right "u.id" gives reversed
        // true, so leftField is "id" and rightField is "user_id".
        boolean reversed = extractFieldName(cl, leftAlias).isEmpty();
        String leftField = extractFieldName(reversed ? cr : cl, leftAlias);
        String rightField = extractFieldName(reversed ? cl : cr, rightAlias);

        // Copies are sorted so the caller's lists keep their order; output rows, padded ones
        // included, follow the sorted order.
        List<Map<String, Object>> sortedLeft = new ArrayList<>(left);
        List<Map<String, Object>> sortedRight = new ArrayList<>(right);
        // Sort with the same ordering the merge step uses
        java.util.Comparator<Map<String, Object>> cmpL =
                (a, b) -> compareValues(a.get(leftField), b.get(leftField));
        java.util.Comparator<Map<String, Object>> cmpR =
                (a, b) -> compareValues(a.get(rightField), b.get(rightField));
        sortedLeft.sort(cmpL);
        sortedRight.sort(cmpR);

        List<Map<String, Object>> result = new ArrayList<>();
        long matchedPairs = 0;
        int li = 0;
        int ri = 0;
        // Matched rows are tracked by their position in the sorted copies, not by identity.
        Set<Integer> matchedLeftIdx = new HashSet<>();
        Set<Integer> matchedRightIdx = new HashSet<>();

        String jt = String.valueOf(join.getOrDefault("type", "inner"));

        // For example, take left keys [1, 2, 2, 3] and right keys [2, 2, 4]. 1 < 2 advances li.
        // Then 2 = 2 gathers left run {1, 2} and right run {0, 1} and emits four pairs. Finally 3
        // < 4 moves li past the end, and the loop stops with matchedPairs 4.
        while (li < sortedLeft.size() && ri < sortedRight.size()) {
            Map<String, Object> lr = sortedLeft.get(li);
            Map<String, Object> rr = sortedRight.get(ri);
            Object lv = lr.get(leftField);
            Object rv = rr.get(rightField);

            // compareValues sorts nulls last, so a null key means every later row on that side is
            // null too; stepping past it one row at a time just runs that side to its end.
            if (lv == null) {
                li++;
                continue;
            }
            if (rv == null) {
                ri++;
                continue;
            }

            int c = compareValues(lv, rv);
            if (c == 0) {
                // Each run is gathered with Objects.equals against its own side's value, so it
                // holds at least the current row and the index jumps below always advance.
                List<Integer> lix = new ArrayList<>();
                List<Integer> rix = new ArrayList<>();
                int t = li;
                while (t < sortedLeft.size() && Objects.equals(sortedLeft.get(t).get(leftField), lv)) {
                    lix.add(t++);
                }
                t = ri;
                while (t < sortedRight.size() && Objects.equals(sortedRight.get(t).get(rightField), rv)) {
                    rix.add(t++);
                }
                for (int i : lix) {
                    for (int j : rix) {
                        matchedPairs++;
                        matchedLeftIdx.add(i);
                        matchedRightIdx.add(j);
                        result.add(mergeRows(sortedLeft.get(i), sortedRight.get(j), leftAlias, rightAlias));
                    }
                }
                li = lix.get(lix.size() - 1) + 1;
                ri = rix.get(rix.size() - 1) + 1;
            } else if (c < 0) {
                li++;
            } else {
                ri++;
            }
        }

        // All unmatched left rows are appended before any unmatched right rows.
        if ("left".equals(jt) || "full".equals(jt)) {
            for (int i = 0; i < sortedLeft.size(); i++) {
                if (!matchedLeftIdx.contains(i)) {
                    result.add(mergeRows(sortedLeft.get(i), null, leftAlias, rightAlias));
                }
            }
        }
        if ("right".equals(jt) || "full".equals(jt)) {
            for (int i = 0; i < sortedRight.size(); i++) {
                if (!matchedRightIdx.contains(i)) {
                    result.add(mergeRows(null, sortedRight.get(i), leftAlias, rightAlias));
                }
            }
        }

        return new JoinPair(result, matchedPairs);
    }

    /**
     * Orders values for sorting and for range operators. The same reference or two nulls compare
     * equal, null is greater than any value, and Comparable pairs use compareTo. If compareTo
     * throws, as with an Integer against a String, the string forms are compared: Integer 10
     * against "9" compares "10" with "9" and is negative.
     */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        if (a instanceof Comparable<?> ca && b instanceof Comparable<?> cb) {
            try {
                return ((Comparable<Object>) ca).compareTo(b);
            } catch (Exception ignored) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * Functions that turn a row into its key, one for the build side and one for the probe side of
     * a hash join.
     */
    private record KeyEx(
            Function<Map<String, Object>, Object> buildKey,
            Function<Map<String, Object>, Object> probeKey) {}

    /**
     * A join predicate over a left-input row and a right-input row, in that order.
     */
    private interface Matcher {
        boolean matches(Map<String, Object> left, Map<String, Object> right);
    }

    /**
     * Compound only when "conditions" holds a non-empty list; anything else is read as a single
     * condition.
     */
    private static boolean isCompoundJoinOn(Map<String, Object> on) {
        Object raw = on != null ? on.get("conditions") : null;
        return raw instanceof List<?> list && !list.isEmpty();
    }

    /**
     * Each side's field is taken from "left" when that path names the side's alias, and otherwise
     * from "right", so a condition may list the sides in either order. A path with no dot resolves
     * to itself for both sides, and a missing entry becomes the string "null".
     */
    private KeyEx getKeyExtractors(Map<String, Object> condition, String buildAlias, String probeAlias) {
        if (isCompoundJoinOn(condition)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> conds = (List<Map<String, Object>>) condition.get("conditions");
            return new KeyEx(
                    row -> compoundRowKey(row, conds, buildAlias),
                    row -> compoundRowKey(row, conds, probeAlias));
        }
        String buildField = extractFieldName(String.valueOf(condition.get("left")), buildAlias);
        if (buildField.isEmpty()) {
            buildField = extractFieldName(String.valueOf(condition.get("right")), buildAlias);
        }
        String probeField = extractFieldName(String.valueOf(condition.get("left")), probeAlias);
        if (probeField.isEmpty()) {
            probeField = extractFieldName(String.valueOf(condition.get("right")), probeAlias);
        }
        String bf = buildField;
        String pf = probeField;
        return new KeyEx(row -> row.get(bf), row -> row.get(pf));
    }

    /**
     * Joins the row's value for each condition with '|', writing a null value as empty text;
     * values 1 and "a" give "1|a". The result is never null, so a row with missing fields still
     * gets a key and is not skipped as a null-key row.
     */
    private static String compoundRowKey(
            Map<String, Object> row,
            List<Map<String, Object>> conditions,
            String sideAlias) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            Map<String, Object> c = conditions.get(i);
            if (i > 0) {
                sb.append('|');
            }
            String f = extractFieldName(String.valueOf(c.get("left")), sideAlias);
            if (f.isEmpty()) {
                f = extractFieldName(String.valueOf(c.get("right")), sideAlias);
            }
            Object v = row.get(f);
            sb.append(v == null ? "" : String.valueOf(v));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private Matcher getMatcher(Map<String, Object> on, String leftAlias, String rightAlias) {
        if (isCompoundJoinOn(on)) {
            List<Map<String, Object>> conds = (List<Map<String, Object>>) on.get("conditions");
            List<Matcher> matchers = new ArrayList<>();
            for (Map<String, Object> c : conds) {
                matchers.add(getSingleMatcher(c, leftAlias, rightAlias));
            }
            Object lo = on.get("logic");
            String logic = lo == null ? "" : String.valueOf(lo);
            boolean isAnd = "AND".equals(logic);
            return (l, r) -> {
                if (isAnd) {
                    for (Matcher m : matchers) {
                        if (!m.matches(l, r)) {
                            return false;
                        }
                    }
                    return true;
                }
                for (Matcher m : matchers) {
                    if (m.matches(l, r)) {
                        return true;
                    }
                }
                return false;
            };
        }
        return getSingleMatcher(on, leftAlias, rightAlias);
    }

    /**
     * An unrecognised operator never matches. Because nulls sort last, lv null and rv 5 satisfy
     * ">" and ">=". As in the hash join, "=" compares String.valueOf forms, a null key never
     * matches ("!=" is its negation), and a condition may name the left alias in "right" (its operator is then mirrored).
     */
    private Matcher getSingleMatcher(Map<String, Object> condition, String leftAlias, String rightAlias) {
        String cl = String.valueOf(condition.get("left"));
        String cr = String.valueOf(condition.get("right"));
        boolean reversed = extractFieldName(cl, leftAlias).isEmpty();
        String lf = extractFieldName(reversed ? cr : cl, leftAlias);
        String rf = extractFieldName(reversed ? cl : cr, rightAlias);
        String given = String.valueOf(condition.getOrDefault("operator", "="));
        // Mirroring keeps the comparison's meaning when the sides are swapped: left "o.total",
        // right "u.limit", operator "<" and left alias "u" become the left row's limit > the right
        // row's total.
        String op = reversed ? Map.of(">", "<", "<", ">", ">=", "<=", "<=", ">=").getOrDefault(given, given) : given;

        return (l, r) -> {
            Object lv = l.get(lf);
            Object rv = r.get(rf);
            boolean equals;
            switch (op) {
                case "=" -> equals = lv != null && rv != null && String.valueOf(lv).equals(String.valueOf(rv));
                case "!=" -> equals = lv == null || rv == null || !String.valueOf(lv).equals(String.valueOf(rv));
                case ">" -> equals = compareValues(lv, rv) > 0;
                case "<" -> equals = compareValues(lv, rv) < 0;
                case ">=" -> equals = compareValues(lv, rv) >= 0;
                case "<=" -> equals = compareValues(lv, rv) <= 0;
                default -> equals = false;
            }
            return equals;
        };
    }

    /**
     * "u.id" with alias "u" gives "id", but with alias "o" gives "". After a join the left rows
     * carry the combined alias ("u_o") and keep their keys qualified, so "o.user_id" with alias
     * "u_o" comes back whole. A path with no dot, or with a dot at index 0 like ".id", comes back
     * unchanged.
     */
    public static String extractFieldName(String path, String alias) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            String a = path.substring(0, dot);
            if (a.equals(alias)) return path.substring(dot + 1);
            // Wrapping both in underscores matches whole alias segments, so prefix "o" is found in
            // "_u_o_" but "us" is not and gives "".
            return ("_" + alias + "_").contains("_" + a + "_") ? path : "";
        }
        return path;
    }

    /**
     * Drops keys that start with "_". Every other column is stored as alias.key and, when that
     * name is not yet taken, as the bare key, so on a clash the bare key keeps the left value. For
     * example, left {id: 1} and right {id: 7, _rid: 3} with aliases "u" and "o" give {u.id: 1, id:
     * 1, o.id: 7}. A null side adds no keys rather than null values.
     */
    public static Map<String, Object> mergeRows(
            Map<String, Object> left,
            Map<String, Object> right,
            String leftAlias,
            String rightAlias) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (left != null) {
            for (Map.Entry<String, Object> e : left.entrySet()) {
                if (e.getKey().startsWith("_")) {
                    continue;
                }
                out.put(leftAlias + "." + e.getKey(), e.getValue());
                out.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        if (right != null) {
            for (Map.Entry<String, Object> e : right.entrySet()) {
                if (e.getKey().startsWith("_")) {
                    continue;
                }
                out.put(rightAlias + "." + e.getKey(), e.getValue());
                if (!out.containsKey(e.getKey())) {
                    out.put(e.getKey(), e.getValue());
                }
            }
        }
        return out;
    }

    /**
     * Membership is by reference, so rows with equal contents stay distinct and lookups never hash
     * whole maps.
     */
    private static <T> Set<T> newSet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
