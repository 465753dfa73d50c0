package app.zalravan.sdk.warehouse.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility helpers for warehouse join operations.
 *
 * <ul>
 *   <li>{@link #parseFieldPath(String)} / {@link #buildFieldPath(String, String)} —
 *       "alias.field" field-path helpers.
 *   <li>{@link #isStandardJoin(String)} / {@link #isCompoundCondition(Object)} —
 *       type predicates.
 *   <li>{@link #extractJoinAliases(List)} — collects declared join source aliases.
 * </ul>
 */
public final class WarehouseJoinTypes {

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private WarehouseJoinTypes() {
    }

    // -------------------------------------------------------------------------
    // Join Operations
    // -------------------------------------------------------------------------

    public enum StandardJoinType { inner, left, right, full, cross }

    public enum JoinType {
        inner, left, right, full, cross, semantic, graph;

        public static JoinType fromWire(String raw) {
            // Case and surrounding whitespace are ignored, so " LEFT " gives left. A null input
            // becomes the text "null", which matches no constant. Null and unknown names both
            // throw IllegalArgumentException.
            return JoinType.valueOf(String.valueOf(raw).trim().toLowerCase());
        }

        public boolean isStandard() {
            // Only semantic and graph are non-standard. Any constant added later counts as
            // standard unless it is excluded here.
            return this != semantic && this != graph;
        }
    }

    /** Join condition — {@code left} and {@code right} are field paths ({@code alias.field}). */
    public record JoinCondition(String left, String right, String operator) {
        public JoinCondition {
            Objects.requireNonNull(left, "left");
            Objects.requireNonNull(right, "right");
        }
    }

    /** Compound join condition (AND / OR). */
    public record CompoundJoinCondition(String logic, List<JoinCondition> conditions) {
        public CompoundJoinCondition {
            Objects.requireNonNull(logic, "logic");
            Objects.requireNonNull(conditions, "conditions");
        }
    }

    public record SemanticJoinConfig(
            String embedField,
            Double similarityThreshold,
            Integer topK,
            String metric,
            String embeddingModel) {
    }

    public record GraphJoinConfig(
            String relationship,
            String direction,
            Integer minDepth,
            Integer maxDepth,
            Map<String, Object> nodeFilter,
            Map<String, Object> relationshipFilter) {
    }

    // -------------------------------------------------------------------------
    // Field Path
    // -------------------------------------------------------------------------

    /** Parsed field reference — {@code alias == null} when the path has no {@code "."}. */
    public record ParsedFieldPath(String alias, String field) {
    }

    /** Split a field reference. {@code "order.amount"} → {@code (order, amount)}; bare field → {@code (null, field)}. */
    public static ParsedFieldPath parseFieldPath(String path) {
        Objects.requireNonNull(path, "path");
        int dot = path.indexOf('.');
        // The path is split at the first dot only, so "a.b.c" gives alias "a" and field "b.c".
        // ".x" gives an empty alias, and "a." gives an empty field.
        if (dot < 0) return new ParsedFieldPath(null, path);
        return new ParsedFieldPath(path.substring(0, dot), path.substring(dot + 1));
    }

    /** Inverse of {@link #parseFieldPath}. */
    public static String buildFieldPath(String alias, String field) {
        Objects.requireNonNull(field, "field");
        // A null or blank alias yields the bare field, so buildFieldPath(" ", "x") is "x".
        return (alias == null || alias.isBlank()) ? field : alias + "." + field;
    }

    // -------------------------------------------------------------------------
    // Type Predicates
    // -------------------------------------------------------------------------

    public static boolean isStandardJoin(String type) {
        // Null and unrecognised type names give false rather than an exception.
        if (type == null) return false;
        try {
            return JoinType.fromWire(type).isStandard();
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static boolean isCompoundCondition(Object on) {
        if (on instanceof Map<?, ?> m) {
            // Only the presence of both keys is checked; their values may be null or of any type.
            // Anything that is not a Map, including a CompoundJoinCondition record, gives false.
            return m.containsKey("logic") && m.containsKey("conditions");
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Query Builder Helpers
    // -------------------------------------------------------------------------

    /**
     * Extract the alias of every join source that declares one.
     */
    @SuppressWarnings("unchecked")
    public static List<String> extractJoinAliases(List<Map<String, Object>> joins) {
        if (joins == null || joins.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (Map<String, Object> j : joins) {
            if (j == null) continue;
            Object src = j.get("source");
            if (src instanceof Map<?, ?> sm) {
                Object a = ((Map<String, Object>) sm).get("alias");
                // Any alias object is turned into text. Blank aliases are skipped, and duplicates
                // are kept in join order.
                if (a != null && !String.valueOf(a).isBlank()) out.add(String.valueOf(a));
            }
        }
        // The result is always immutable, including the empty case.
        return List.copyOf(out);
    }
}
