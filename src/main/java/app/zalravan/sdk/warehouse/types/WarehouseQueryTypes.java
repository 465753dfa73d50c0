/*
 * Defines the wire shapes for warehouse queries and mutations: an operation enum parsed from any
 * object, a data-source record that converts to and from a plain map, and records for field
 * mappings, aggregations, ordering, execution hints and response metadata. Required components are
 * checked in compact constructors, so a fromWire call that builds a record fails with
 * NullPointerException as soon as a required key is missing. QueryDataSource takes its type from
 * WarehouseTypes.DataSourceType, and QueryMetadata keeps stats and plan as plain maps like those
 * built by WarehouseTypes.metadata.
 */
package app.zalravan.sdk.warehouse.types;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Warehouse query / mutation wire types.
 */
public final class WarehouseQueryTypes {

    private WarehouseQueryTypes() {
    }

    // -------------------------------------------------------------------------
    // Operation Types
    // -------------------------------------------------------------------------

    public enum WarehouseOperation { select, insert, update, delete, upsert;

        /**
         * Any object is accepted through its string form, so " SELECT " is trimmed and lowercased
         * to select before the enum lookup.
         */
        public static WarehouseOperation fromWire(Object o) {
            // Null is rejected first so the error says the operation is required instead of
            // reporting an unknown "null".
            if (o == null) throw new IllegalArgumentException("operation is required");
            String s = String.valueOf(o).trim().toLowerCase();
            try {
                return WarehouseOperation.valueOf(s);
            } catch (IllegalArgumentException ex) {
                // The original lookup failure is kept as the cause, and the message shows the
                // normalized value that failed.
                throw new IllegalArgumentException("unknown warehouse operation: " + s, ex);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Data Source
    // -------------------------------------------------------------------------

    public record QueryDataSource(
            WarehouseTypes.DataSourceType type,
            String tag,
            String entity,
            String alias) {

        /**
         * Type, tag and entity are required; alias alone may be null.
         */
        public QueryDataSource {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(tag, "tag");
            Objects.requireNonNull(entity, "entity");
        }

        /**
         * Unlike WarehouseOperation.fromWire, the type lookup is neither trimmed nor lowercased,
         * so "Database" fails. A missing "type" key becomes the string "null", which valueOf
         * rejects with IllegalArgumentException. A missing tag or entity maps to null through
         * Objects.toString, and the constructor then throws NullPointerException.
         */
        public static QueryDataSource fromWire(Map<String, Object> from) {
            if (from == null) throw new IllegalArgumentException("from is required");
            String typeStr = String.valueOf(from.get("type"));
            WarehouseTypes.DataSourceType t = WarehouseTypes.DataSourceType.valueOf(typeStr);
            // A non-string alias is stringified, so 5 becomes "5"; a blank alias is kept here but
            // toWire drops it.
            Object alias = from.get("alias");
            return new QueryDataSource(
                    t,
                    Objects.toString(from.get("tag"), null),
                    Objects.toString(from.get("entity"), null),
                    alias != null ? String.valueOf(alias) : null);
        }

        /**
         * LinkedHashMap keeps the key order type, tag, entity, alias. Because a blank alias is
         * omitted, a source read with alias "" comes back from toWire and fromWire with a null
         * alias.
         */
        public Map<String, Object> toWire() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", type.name());
            m.put("tag", tag);
            m.put("entity", entity);
            if (alias != null && !alias.isBlank()) m.put("alias", alias);
            return m;
        }
    }

    // -------------------------------------------------------------------------
    // Field Mapping
    // -------------------------------------------------------------------------

    /** Field mapping: {@code {source: "users.email", as: "user_email"}}. */
    public record FieldMapping(String source, String as, String aggregate) {
        /**
         * Only source is required; as and aggregate may be null.
         */
        public FieldMapping {
            Objects.requireNonNull(source, "source");
        }
    }

    /** Aggregation specification. */
    public record Aggregation(String function, String field, String as) {
        public Aggregation {
            Objects.requireNonNull(function, "function");
            Objects.requireNonNull(field, "field");
            Objects.requireNonNull(as, "as");
        }
    }

    /** Order by specification. */
    public record OrderBy(String field, String order, String nulls) {
        public OrderBy {
            Objects.requireNonNull(field, "field");
            Objects.requireNonNull(order, "order");
        }
    }

    // -------------------------------------------------------------------------
    // Execution Hints
    // -------------------------------------------------------------------------

    public record ExecutionHints(
            String joinStrategy,
            Long maxJoinMemory,
            Boolean parallel,
            Long timeout,
            Boolean streaming,
            Long cacheTtl,
            Boolean readFromPrimary) {
    }

    // -------------------------------------------------------------------------
    // Query Metadata (from response)
    // -------------------------------------------------------------------------

    public record SourceStats(String tag, WarehouseTypes.DataSourceType type, long executionTime, int rowsReturned) {
    }

    public record JoinStats(String strategy, int leftRows, int rightRows, int resultRows, long executionTime) {
    }

    public record ExecutionStep(String type, String source, long estimatedRows, long estimatedCost, Map<String, Object> details) {
    }

    public record ExecutionPlan(List<ExecutionStep> steps, long estimatedCost) {
    }

    /**
     * Source stats, join stats and plan are held as plain maps and lists, not as the SourceStats,
     * JoinStats and ExecutionPlan records.
     */
    public record QueryMetadata(
            long executionTime,
            int sourcesQueried,
            List<Map<String, Object>> sourceStats,
            Map<String, Object> joinStats,
            boolean cached,
            Map<String, Object> plan) {
    }
}
