package app.zalravan.sdk.agents.executor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tool invocation requested by the model: the provider's call id, the tool name and the
 * parsed arguments.
 */
public record AgentToolCall(String id, String name, Map<String, Object> arguments) {
    public AgentToolCall {
        name = name == null ? "" : name;
        // Null keys and values are dropped, so the arguments survive Map.copyOf (MemoryManager)
        // and the copy keeps the model's argument order.
        Map<String, Object> args = new LinkedHashMap<>();
        if (arguments != null) {
            for (Map.Entry<String, Object> e : arguments.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) args.put(e.getKey(), e.getValue());
            }
        }
        arguments = Collections.unmodifiableMap(args);
    }

    /**
     * Holds no null values: "id" is left out when the provider gave none.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (id != null && !id.isBlank()) out.put("id", id);
        out.put("name", name);
        out.put("arguments", arguments);
        return out;
    }
}
