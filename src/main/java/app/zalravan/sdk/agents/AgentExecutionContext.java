/*
 * Holds the inputs of one agent run; AgentsService.run builds it and hands it to an
 * AgentLocalExecutor's supports and run methods. The constructor replaces every null argument with
 * an empty string, an empty map or a fresh ToolRegistry, so no getter ever returns null. Maps are
 * kept as passed rather than copied, so later changes by the caller show through.
 */
package app.zalravan.sdk.agents;

import app.zalravan.sdk.agents.tools.ToolRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inputs handed to an {@link AgentLocalExecutor} for a single agent run.
 */
public final class AgentExecutionContext {

    private final String product;
    private final String env;
    private final String agentTag;
    private final Map<String, Object> agentDefinition;
    private final Map<String, Object> input;
    private final Map<String, Object> session;
    private final ToolRegistry tools;
    private final Map<String, Object> extras;

    public AgentExecutionContext(
            String product,
            String env,
            String agentTag,
            Map<String, Object> agentDefinition,
            Map<String, Object> input,
            Map<String, Object> session,
            ToolRegistry tools,
            Map<String, Object> extras
    ) {
        this.product = product == null ? "" : product;
        this.env = env == null ? "" : env;
        this.agentTag = agentTag == null ? "" : agentTag;
        this.agentDefinition = agentDefinition == null ? Map.of() : agentDefinition;
        this.input = input == null ? Map.of() : input;
        this.session = session == null ? Map.of() : session;
        // A missing registry becomes a new empty ToolRegistry, so executors can look up tools
        // without a null check.
        this.tools = tools == null ? new ToolRegistry() : tools;
        this.extras = extras == null ? Map.of() : extras;
    }

    public String product() { return product; }
    public String env() { return env; }
    public String agentTag() { return agentTag; }
    public Map<String, Object> agentDefinition() { return agentDefinition; }
    public Map<String, Object> input() { return input; }
    public Map<String, Object> session() { return session; }
    public ToolRegistry tools() { return tools; }
    public Map<String, Object> extras() { return extras; }

    /**
     * Leaves out agentDefinition and tools and uses snake_case agent_tag; extras appears only when
     * non-empty, and LinkedHashMap keeps the keys in insertion order.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("product", product);
        out.put("env", env);
        out.put("agent_tag", agentTag);
        out.put("input", input);
        out.put("session", session);
        if (!extras.isEmpty()) {
            out.put("extras", extras);
        }
        return out;
    }
}
