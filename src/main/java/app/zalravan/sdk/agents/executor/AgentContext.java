/*
 * Collects one run's conversation, working memory, state and recorded tool calls in insertion
 * order. Mutators return this for chaining, getters hand out immutable copies, and toMap builds
 * the snake_case map that the executor reports.
 */
package app.zalravan.sdk.agents.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable context passed through a local agent run.
 */
public final class AgentContext {
    private final List<AgentMessage> messages = new ArrayList<>();
    private final Map<String, Object> workingMemory = new LinkedHashMap<>();
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<Map<String, Object>> toolCalls = new ArrayList<>();

    public AgentContext addMessage(AgentMessage message) { messages.add(message); return this; }
    public AgentContext remember(String key, Object value) { workingMemory.put(key, value); return this; }
    public AgentContext state(String key, Object value) { state.put(key, value); return this; }
    /**
     * A null call is ignored; any other is stored as an immutable copy, so later edits to the
     * caller's map do not change the record.
     */
    public AgentContext recordToolCall(Map<String, Object> call) { if (call != null) toolCalls.add(Map.copyOf(call)); return this; }
    public List<AgentMessage> messages() { return List.copyOf(messages); }
    public Map<String, Object> workingMemory() { return Map.copyOf(workingMemory); }
    public Map<String, Object> state() { return Map.copyOf(state); }
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Messages become role/content maps, so the result holds only plain maps and lists.
        out.put("messages", messages.stream().map(AgentMessage::toMap).toList());
        out.put("working_memory", workingMemory);
        out.put("state", state);
        out.put("tool_calls", List.copyOf(toolCalls));
        return out;
    }
}
