/*
 * Immutable chat message made of a role, text and optional metadata, with factories for the three
 * common roles and a map form for output.
 */
package app.zalravan.sdk.agents.executor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Normalized chat message used by the local executor.
 */
public record AgentMessage(String role, String content, Map<String, Object> metadata) {
    public AgentMessage {
        // A null metadata becomes an empty map; otherwise Map.copyOf makes an immutable copy,
        // which rejects null keys or values.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    public static AgentMessage system(String content) { return new AgentMessage("system", content, Map.of()); }
    public static AgentMessage user(String content) { return new AgentMessage("user", content, Map.of()); }
    public static AgentMessage assistant(String content) { return new AgentMessage("assistant", content, Map.of()); }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("role", role);
        out.put("content", content);
        if (!metadata.isEmpty()) out.put("metadata", metadata);
        return out;
    }
}
