package app.zalravan.sdk.agents.executor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One provider reply: the text (null when the reply held only tool calls), the tool calls it
 * requested and the provider's usage figures.
 */
public record LlmResponse(String content, List<AgentToolCall> toolCalls, Map<String, Object> usage) {
    public LlmResponse {
        // Null lists and maps become empty; the tool call list is an immutable copy and the usage
        // map an insertion-ordered copy.
        toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
        usage = usage == null ? Map.of() : new LinkedHashMap<>(usage);
    }

    public boolean hasToolCalls() { return !toolCalls.isEmpty(); }
}
