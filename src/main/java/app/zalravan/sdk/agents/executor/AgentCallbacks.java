/*
 * Lifecycle hooks for an agent run, each with a do-nothing default.
 */
package app.zalravan.sdk.agents.executor;

import java.util.Map;

/**
 * Optional callbacks for agent lifecycle events.
 */
public interface AgentCallbacks {
    default void onMessage(AgentMessage message) {}
    default void onToken(String token) {}
    default void onToolCall(AgentToolCall toolCall) {}
    /**
     * Returning false makes the executor call onReject and skip the tool; the default approves
     * every call.
     */
    default boolean onApprove(AgentToolCall toolCall) { return true; }
    default void onReject(AgentToolCall toolCall, String reason) {}
    default void onDone(Map<String, Object> result) {}
}
