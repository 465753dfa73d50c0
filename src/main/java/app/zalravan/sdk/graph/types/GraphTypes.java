/*
 * Shared enums, records and callback interfaces for the graph module, nested in one holder class
 * that cannot be instantiated. Several enums pair each constant with a lower-case wire string.
 * GraphType and TraversalDirection parse incoming strings leniently and fall back to a default
 * rather than throwing. Configuration records nest: GraphConfig lists GraphEnvConfig entries, and
 * GraphConnectionConfig holds GraphConnectionOptions. Optional settings use boxed types so they
 * can be left null.
 */
package app.zalravan.sdk.graph.types;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/** Unified type surface for the Graph module. */
public final class GraphTypes {

    /**
     * The private constructor means only the nested types are ever used.
     */
    private GraphTypes() {}

    // ── enums ───────────────────────────────────────────────────────────

    /** Wire-facing graph engine dialects. */
    public enum GraphType {
        NEO4J("neo4j"),
        NEPTUNE("neptune"),
        ARANGODB("arangodb"),
        MEMGRAPH("memgraph"),
        /**
         * Unlike the other constants, the last two wire values use hyphens and do not match the
         * lower-cased constant names.
         */
        COSMOS_GREMLIN("cosmos-gremlin"),
        SPANNER_GRAPH("spanner-graph");

        private final String wire;
        GraphType(String wire) { this.wire = wire; }

        public String wire() { return wire; }

        /** Convert a type string to a canonical {@link GraphType}; null or unknown values map to {@link #NEO4J}. */
        public static GraphType fromWire(String raw) {
            if (raw == null) return NEO4J;
            // Input is trimmed and lower-cased and then matched against either the wire value or
            // the constant name, so " Cosmos-Gremlin " and "cosmos_gremlin" both give
            // COSMOS_GREMLIN.
            String n = raw.trim().toLowerCase();
            for (GraphType t : values()) {
                if (t.wire.equals(n) || t.name().equalsIgnoreCase(n)) return t;
            }
            // Unknown text such as "janus" silently becomes NEO4J instead of raising an error.
            return NEO4J;
        }
    }

    public enum TraversalDirection {
        OUTGOING, INCOMING, BOTH;
        public static TraversalDirection fromWire(String raw) {
            // Null and blank input default to OUTGOING.
            if (raw == null || raw.isBlank()) return OUTGOING;
            // Only exact constant names match, ignoring case and with no trimming, so " incoming"
            // or "in" fall through to OUTGOING.
            for (TraversalDirection v : values()) if (v.name().equalsIgnoreCase(raw)) return v;
            return OUTGOING;
        }
    }

    /**
     * Each wire value equals the lower-cased constant name; no parsing method is defined here.
     */
    public enum NodeIndexType {
        BTREE("btree"),
        FULLTEXT("fulltext"),
        VECTOR("vector"),
        RANGE("range"),
        POINT("point"),
        TEXT("text");

        private final String wire;
        NodeIndexType(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    /**
     * These constants carry no wire string, so their name() is the only text form.
     */
    public enum NodeConstraintType { UNIQUE, EXISTS, NODE_KEY; }

    public enum GraphIsolationLevel { READ_COMMITTED, SERIALIZABLE; }

    /**
     * The wire strings match the status values written into transaction maps by the transaction
     * manager.
     */
    public enum GraphTransactionStatus {
        ACTIVE("active"),
        COMMITTED("committed"),
        ROLLED_BACK("rolled_back"),
        FAILED("failed");

        private final String wire;
        GraphTransactionStatus(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    /**
     * GraphError.code() prefixes these names with "GRAPH_", so NOT_FOUND is reported as
     * "GRAPH_NOT_FOUND".
     */
    public enum GraphErrorType {
        CONNECTION_ERROR, QUERY_ERROR, VALIDATION_ERROR, NOT_FOUND,
        CONSTRAINT_ERROR, TRANSACTION_ERROR, TIMEOUT_ERROR,
        AUTHENTICATION_ERROR, CONFIGURATION_ERROR, UNSUPPORTED_OPERATION;
    }

    /**
     * Each wire value is the lower-case snake form of the constant name.
     */
    public enum GraphFeature {
        TRANSACTIONS("transactions"),
        SCHEMA_INDEXES("schema_indexes"),
        FULL_TEXT_SEARCH("full_text_search"),
        VECTOR_SEARCH("vector_search"),
        COMPUTED_PROPERTIES("computed_properties"),
        TRIGGERS("triggers"),
        CHANGE_STREAMS("change_streams"),
        MULTI_TENANCY("multi_tenancy"),
        GRAPH_ALGORITHMS("graph_algorithms"),
        GEOSPATIAL("geospatial");

        private final String wire;
        GraphFeature(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    /** Sort direction with its lower-case {@link #wire()} value. */
    public enum GraphSortOrder {
        ASC("asc"),
        DESC("desc");

        private final String wire;
        GraphSortOrder(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    // ── configuration records ───────────────────────────────────────────

    /** Per-environment graph config. */
    public record GraphEnvConfig(
            String slug,
            String connectionUrl,
            String description,
            String database,
            String graphName,
            String region,
            String username,
            String password) {}

    /**
     * The type is a raw string; GraphType.fromWire can map it to an enum constant, defaulting to
     * NEO4J.
     */
    public record GraphConfig(
            String name,
            String tag,
            String type,
            String description,
            List<GraphEnvConfig> envs) {}

    /**
     * All fields are boxed, so any option can be left null when it is not set.
     */
    public record GraphConnectionOptions(
            Integer connectionTimeout,
            Integer queryTimeout,
            Integer maxPoolSize,
            Boolean encrypted,
            String trustStrategy,
            List<String> trustedCertificates) {}

    public record GraphConnectionConfig(
            String env,
            String product,
            String graph,
            GraphConnectionOptions options) {}

    /**
     * latency is a boxed Long and may be null, while connected is a primitive and always present.
     */
    public record GraphConnectionResult(
            boolean connected,
            String type,
            String version,
            Long latency,
            String error) {}

    /**
     * Unlike GraphConfig, type here is already the resolved enum; the record also carries the
     * username and password.
     */
    public record GraphConnectionContext(
            String graph,
            String env,
            GraphType type,
            String connectionUrl,
            boolean connected,
            String product,
            String name,
            String description,
            String database,
            String graphName,
            String username,
            String password) {}

    // ── core data records ───────────────────────────────────────────────

    public record GraphOrderBy(String property, String direction) {}

    /**
     * id is an untyped Object with a separate string elementId, and distance is nullable.
     */
    public record Node<T>(
            Object id,
            List<String> labels,
            T properties,
            String elementId,
            Integer distance) {}

    public record CreateNodeOptions<T>(
            List<String> labels,
            T properties) {}

    /**
     * limit, offset and skip sit side by side and nothing in the record reconciles offset with
     * skip.
     */
    public record FindNodesOptions(
            List<String> labels,
            Map<String, Object> where,
            Integer limit,
            Integer offset,
            Integer skip,
            List<GraphOrderBy> orderBy,
            List<String> select,
            String cache) {}

    public record Relationship<T>(
            Object id,
            String type,
            Object startNodeId,
            Object endNodeId,
            T properties,
            String elementId) {}

    /**
     * Both a single type and a types list can be set; the record does not say which one wins.
     */
    public record FindRelationshipsOptions(
            String type,
            List<String> types,
            Object startNodeId,
            Object endNodeId,
            Map<String, Object> where,
            Integer limit,
            Integer offset,
            Integer skip) {}

    public record RawQueryOptions(
            String query,
            Map<String, Object> params,
            String env,
            String graph) {}

    public record RawQueryResult<T>(
            List<T> records,
            Map<String, Object> summary) {}

    public record GraphStatistics(
            long nodeCount,
            long relationshipCount,
            Map<String, Long> nodesByLabel,
            Map<String, Long> relationshipsByType) {}

    /**
     * length is a primitive int, independent of the sizes of the two lists.
     */
    public record Path<TNode, TRel>(
            List<Node<TNode>> nodes,
            List<Relationship<TRel>> relationships,
            int length) {}

    /**
     * direction is the enum; TraversalDirection.fromWire can convert a string to it, defaulting to
     * OUTGOING.
     */
    public record TraverseOptions(
            Object startNodeId,
            TraversalDirection direction,
            List<String> relationshipTypes,
            Integer maxDepth,
            Integer minDepth,
            Map<String, Object> nodeFilter,
            Map<String, Object> relationshipFilter,
            Integer limit) {}

    // ── transactions ────────────────────────────────────────────────────

    /** Handle for a live graph transaction; commit and rollback default to no-ops. */
    public interface GraphTransaction {
        String id();
        String status();
        /**
         * The client is untyped, so callers must cast it to whatever the engine supplies.
         */
        Object client();
        default void commit() {}
        default void rollback() {}
    }

    /**
     * Every field is boxed, so any of them can be left null to mean unset.
     */
    public record GraphTransactionOptions(
            GraphIsolationLevel isolation,
            Long timeout,
            Boolean readOnly) {}

    /** Transaction callback that may throw checked exceptions. */
    @FunctionalInterface
    public interface GraphTransactionCallback<T> {
        /**
         * Unlike the java.util.function.Function that executeTransaction takes, run may throw
         * checked exceptions.
         */
        T run(GraphTransaction transaction) throws Exception;
    }

    /**
     * executionTime is nullable, while committed is always present.
     */
    public record GraphTransactionResult<T>(T result, boolean committed, Long executionTime) {}

    // ── schema ──────────────────────────────────────────────────────────

    public record CreateNodeIndexOptions(
            String name,
            String label,
            List<String> properties,
            Boolean unique,
            String type,
            Map<String, Object> options) {}

    /**
     * Both property and properties exist, covering single-property and multi-property constraints
     * in one record.
     */
    public record CreateNodeConstraintOptions(
            String name,
            String label,
            String property,
            List<String> properties,
            String type) {}

    /**
     * unique is a primitive and always set, unlike the nullable Boolean in CreateNodeIndexOptions.
     */
    public record GraphIndex(
            String name,
            String labelOrType,
            List<String> properties,
            boolean unique,
            String type,
            String state) {}

    public record GraphConstraint(
            String name,
            String label,
            String property,
            String type) {}

    // ── actions ─────────────────────────────────────────────────────────

    public record GraphActionParameter(
            String name,
            String path,
            Object defaultValue,
            String type,
            String description,
            Boolean required) {}

    /**
     * Timestamps use Instant, and the query definition is an untyped map.
     */
    public record GraphAction(
            String id,
            String tag,
            String name,
            String description,
            String operation,
            Map<String, Object> query,
            List<GraphActionParameter> parameters,
            Instant createdAt,
            Instant updatedAt,
            String graphTag) {}

    public record ExecuteGraphActionOptions(
            String product,
            String env,
            String graph,
            String action,
            Map<String, Object> input,
            String session,
            String cache) {}

    /**
     * count is its own field and is not derived from the size of data.
     */
    public record ExecuteGraphActionResult<T>(
            boolean success,
            long executionTime,
            List<T> data,
            int count,
            String error) {}
}
