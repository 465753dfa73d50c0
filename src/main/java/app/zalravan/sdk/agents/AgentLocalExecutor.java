package app.zalravan.sdk.agents;

import java.util.Map;

/**
 * Pluggable agent runtime used by {@link AgentsService#run(Map)}.
 */
public interface AgentLocalExecutor {

    /**
     * Run the agent and return its result map.
     */
    Map<String, Object> run(AgentExecutionContext context);

    /**
     * Whether this executor supports the given agent definition.
     * Returns {@code true} by default.
     */
    default boolean supports(AgentExecutionContext context) {
        // run() checks this before it tracks the execution. Returning false makes run throw a
        // configuration error.
        return true;
    }
}
