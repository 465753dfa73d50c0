/*
 * A single unchecked exception for graph failures, carrying a GraphErrorType, the cause and an
 * optional details map, and exposing them through ZalravanError's code() and details(). Static
 * factories fix the type for each kind of failure. wrap converts any Throwable: a GraphError
 * passes through unchanged, and anything else gets a type guessed from keywords in its message.
 * toMap gives a map form of the error.
 */
package app.zalravan.sdk.graph.utils;

import app.zalravan.sdk.core.errors.ZalravanError;
import app.zalravan.sdk.graph.types.GraphTypes.GraphErrorType;

import java.util.Map;

/** Unified graph error. */
public class GraphError extends RuntimeException implements ZalravanError {

    private final GraphErrorType type;
    private final Throwable originalError;
    private final Map<String, Object> details;

    /**
     * Without a type argument, errors default to QUERY_ERROR.
     */
    public GraphError(String message) { this(message, GraphErrorType.QUERY_ERROR, null, null); }

    public GraphError(String message, GraphErrorType type) { this(message, type, null, null); }

    public GraphError(String message, GraphErrorType type, Throwable originalError, Map<String, Object> details) {
        // Passing the cause to super makes getCause() return it as well; it is also kept in its
        // own field for getOriginalError().
        super(message, originalError);
        this.type = type;
        this.originalError = originalError;
        this.details = details;
    }

    public GraphErrorType getType() { return type; }
    public Throwable getOriginalError() { return originalError; }
    public Map<String, Object> getDetails() { return details; }

    /**
     * Prefixes the type name, so TIMEOUT_ERROR becomes "GRAPH_TIMEOUT_ERROR".
     */
    @Override public String code() { return "GRAPH_" + type.name(); }
    /**
     * Never returns null; a missing details map becomes an empty immutable map.
     */
    @Override public Map<String, Object> details() { return details == null ? Map.of() : details; }

    // ── static helpers ─────────────────────────────────────────────────

    public static GraphError connectionError(String message, Throwable originalError) {
        return new GraphError(message, GraphErrorType.CONNECTION_ERROR, originalError, null);
    }

    public static GraphError queryError(String message, Throwable originalError, Map<String, Object> details) {
        return new GraphError(message, GraphErrorType.QUERY_ERROR, originalError, details);
    }

    public static GraphError validationError(String message, Map<String, Object> details) {
        return new GraphError(message, GraphErrorType.VALIDATION_ERROR, null, details);
    }

    public static GraphError notFoundError(String message) {
        return new GraphError(message, GraphErrorType.NOT_FOUND, null, null);
    }

    public static GraphError constraintError(String message, Throwable originalError, Map<String, Object> details) {
        return new GraphError(message, GraphErrorType.CONSTRAINT_ERROR, originalError, details);
    }

    public static GraphError transactionError(String message, Throwable originalError) {
        return new GraphError(message, GraphErrorType.TRANSACTION_ERROR, originalError, null);
    }

    public static GraphError timeoutError(String message) {
        return new GraphError(message, GraphErrorType.TIMEOUT_ERROR, null, null);
    }

    public static GraphError authenticationError(String message) {
        return new GraphError(message, GraphErrorType.AUTHENTICATION_ERROR, null, null);
    }

    public static GraphError configurationError(String message, Map<String, Object> details) {
        return new GraphError(message, GraphErrorType.CONFIGURATION_ERROR, null, details);
    }

    /**
     * For example, operation "createIndex" with graphType "neptune" gives "Operation 'createIndex'
     * is not supported by neptune".
     */
    public static GraphError unsupportedOperationError(String operation, String graphType) {
        return new GraphError(
                "Operation '" + operation + "' is not supported by " + graphType,
                GraphErrorType.UNSUPPORTED_OPERATION, null, null);
    }

    /** Wraps an arbitrary throwable with a guessed error type based on its message. */
    public static GraphError wrap(Throwable error, GraphErrorType defaultType) {
        // An existing GraphError keeps its own type, and defaultType is ignored.
        if (error instanceof GraphError ge) return ge;
        if (error == null) return new GraphError("Unknown error", defaultType, null, null);
        // A throwable with a null message yields a GraphError with a null message and type
        // defaultType.
        return new GraphError(error.getMessage(), detectErrorType(error.getMessage(), defaultType), error, null);
    }

    public Map<String, Object> toMap() {
        // Map.of rejects null values, which is why a null message becomes "" and details() is used
        // in place of the raw field.
        return Map.of(
                "name", "GraphError",
                "message", getMessage() == null ? "" : getMessage(),
                "type", type.name(),
                "details", details());
    }

    private static GraphErrorType detectErrorType(String message, GraphErrorType fallback) {
        // The checks run in order and the first match wins, so "Transaction timed out" is
        // TRANSACTION_ERROR and "Connection timeout" is CONNECTION_ERROR.
        String m = message == null ? "" : message.toLowerCase();
        // This is plain substring matching, so words such as "reconnecting" also count as
        // connection errors.
        if (m.contains("connection") || m.contains("connect") || m.contains("network")) return GraphErrorType.CONNECTION_ERROR;
        if (m.contains("constraint") || m.contains("unique") || m.contains("duplicate")) return GraphErrorType.CONSTRAINT_ERROR;
        if (m.contains("not found") || m.contains("does not exist")) return GraphErrorType.NOT_FOUND;
        if (m.contains("transaction") || m.contains("deadlock")) return GraphErrorType.TRANSACTION_ERROR;
        if (m.contains("timeout") || m.contains("timed out")) return GraphErrorType.TIMEOUT_ERROR;
        if (m.contains("authentication") || m.contains("unauthorized") || m.contains("forbidden")) return GraphErrorType.AUTHENTICATION_ERROR;
        if (m.contains("validation") || m.contains("invalid")) return GraphErrorType.VALIDATION_ERROR;
        // A message with none of the keywords, or a null message, keeps the caller's fallback
        // type.
        return fallback;
    }
}
