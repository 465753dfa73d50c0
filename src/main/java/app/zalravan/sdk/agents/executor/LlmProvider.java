/*
 * Contract a model backend implements; the executor calls chat once per loop iteration.
 */
package app.zalravan.sdk.agents.executor;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Provider adapter contract.
 */
public interface LlmProvider {
    String name();
    LlmResponse chat(List<AgentMessage> messages, List<Map<String, Object>> tools, Map<String, Object> options);
    default LlmResponse stream(List<AgentMessage> messages, List<Map<String, Object>> tools, Map<String, Object> options, Consumer<String> onDelta) {
        // The default stream makes one chat call and passes the full content as a single delta,
        // skipped when content or onDelta is null.
        LlmResponse response = chat(messages, tools, options);
        if (onDelta != null && response.content() != null) onDelta.accept(response.content());
        return response;
    }
}
