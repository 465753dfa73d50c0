/*
 * Runtime exception that carries a fixed code string and an optional detail map alongside its
 * message, so callers of AgentsService can tell bad input, unknown agents, missing configuration
 * and failed runs apart. Each static factory fixes the code for one category, and only
 * executionError attaches details.
 */
package app.zalravan.sdk.agents;

import app.zalravan.sdk.core.errors.ZalravanError;

import java.util.Map;

/**
 * Agent error value used by {@link AgentsService}, carrying an error code
 * and optional details.
 */
public final class AgentError extends RuntimeException implements ZalravanError {

    private final String code;
    private final Map<String, Object> details;

    public AgentError(String message, String code, Map<String, Object> details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public AgentError(String message, String code, Map<String, Object> details, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.details = details;
    }

    @Override
    public String code() {
        return code;
    }

    @Override
    public Map<String, Object> details() {
        // A null detail map is reported as an empty immutable map, so callers can read entries
        // without checking for null.
        return details == null ? Map.of() : details;
    }

    public static AgentError configurationError(String message) {
        return new AgentError(message, "CONFIGURATION_ERROR", null);
    }

    public static AgentError validationError(String message) {
        return new AgentError(message, "VALIDATION_ERROR", null);
    }

    public static AgentError notFoundError(String message) {
        return new AgentError(message, "NOT_FOUND", null);
    }

    public static AgentError executionError(String message, Map<String, Object> details) {
        return new AgentError(message, "EXECUTION_ERROR", details);
    }
}
