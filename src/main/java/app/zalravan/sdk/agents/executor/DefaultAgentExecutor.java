/*
 * Runs an agent locally as a loop of provider calls. The conversation, seeded from the agent
 * definition and input, goes to the LlmProvider with tool schemas. Each requested tool call is
 * approved through the callbacks, run by its registry handler and answered with a tool message.
 * The loop ends when a response asks for no tools or after maxIterations calls, and the last
 * response fills the returned map.
 */
package app.zalravan.sdk.agents.executor;

import app.zalravan.sdk.agents.AgentExecutionContext;
import app.zalravan.sdk.agents.AgentLocalExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Default local agent executor.
 */
public class DefaultAgentExecutor implements AgentLocalExecutor {

    private final LlmProvider provider;
    private final MemoryManager memory;
    private final AgentCallbacks callbacks;
    private int maxIterations = 8;

    public DefaultAgentExecutor() {
        this(new EchoLlmProvider(), new MemoryManager(), new AgentCallbacks() {});
    }

    public DefaultAgentExecutor(LlmProvider provider, MemoryManager memory, AgentCallbacks callbacks) {
        this.provider = provider;
        // A null memory or null callbacks fall back to a fresh manager and no-op callbacks; the
        // provider is kept as given.
        this.memory = memory == null ? new MemoryManager() : memory;
        this.callbacks = callbacks == null ? new AgentCallbacks() {} : callbacks;
    }

    public DefaultAgentExecutor maxIterations(int maxIterations) {
        // Values below one are raised to one, so the loop makes at least one provider call;
        // maxIterations(0) gives one.
        this.maxIterations = Math.max(1, maxIterations);
        return this;
    }

    @Override
    public Map<String, Object> run(AgentExecutionContext context) {
        long started = System.currentTimeMillis();
        AgentContext agent = new AgentContext();
        // The camelCase key wins over the snake_case one; when both are missing, the blank string
        // adds no system message.
        String system = String.valueOf(context.agentDefinition().getOrDefault("systemPrompt", context.agentDefinition().getOrDefault("system_prompt", "")));
        if (!system.isBlank()) agent.addMessage(AgentMessage.system(system));
        // Uses the input's prompt entry, or the string form of the whole input map when there is
        // none.
        agent.addMessage(AgentMessage.user(String.valueOf(context.input().getOrDefault("prompt", context.input()))));

        List<Map<String, Object>> toolSchemas = toolSchemas(context);
        LlmResponse response = null;
        List<Map<String, Object>> toolCalls = new ArrayList<>();
        // If the last allowed iteration still requests tools, they run but no further call sees
        // their results. Content and usage come only from that final response and are not summed
        // across iterations.
        for (int i = 0; i < maxIterations; i++) {
            response = provider.chat(agent.messages(), toolSchemas, context.extras());
            // The turn carries its tool calls, so the provider can send them back with their results.
            AgentMessage assistant = new AgentMessage("assistant", response.content(),
                    response.hasToolCalls() ? Map.of("tool_calls", response.toolCalls().stream().map(AgentToolCall::toMap).toList()) : Map.of());
            agent.addMessage(assistant);
            callbacks.onMessage(assistant);
            if (!response.hasToolCalls()) break;
            for (AgentToolCall call : response.toolCalls()) {
                callbacks.onToolCall(call);
                // A rejected call still gets a "not approved" tool message, so every call id has a
                // reply, but it is left out of the reported tool calls and memory.
                if (!callbacks.onApprove(call)) {
                    callbacks.onReject(call, "not approved");
                    agent.addMessage(toolResult(call, "not approved"));
                    continue;
                }
                toolCalls.add(call.toMap());
                agent.recordToolCall(call.toMap());
                // Short-term memory gets an entry whose text is tool: plus the tool name, with the
                // arguments as metadata.
                memory.addShortTerm("tool:" + call.name(), call.arguments());
                agent.addMessage(toolResult(call, runTool(context, call)));
            }
        }

        long ended = System.currentTimeMillis();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("data", Map.of("content", response == null || response.content() == null ? "" : response.content()));
        out.put("messages", agent.toMap().get("messages"));
        out.put("tool_calls", toolCalls);
        out.put("usage", response == null ? Map.of() : response.usage());
        out.put("execution_time", ended - started);
        callbacks.onDone(out);
        return out;
    }

    /** The registry tool's "handler" (a Function, as trigger custom handlers) applied to the arguments. */
    @SuppressWarnings("unchecked")
    private static Object runTool(AgentExecutionContext context, AgentToolCall call) {
        Map<String, Object> tool = context.tools().get(call.name());
        Object handler = tool == null ? null : tool.get("handler");
        // A missing tool or a handler that is not a Function yields null, which toolResult turns
        // into empty content.
        return handler instanceof Function<?, ?> fn ? ((Function<Map<String, Object>, Object>) fn).apply(call.arguments()) : null;
    }

    private static AgentMessage toolResult(AgentToolCall call, Object result) {
        return new AgentMessage("tool", result == null ? "" : String.valueOf(result), Map.of("tool_call_id", call.id() == null ? "" : call.id()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toolSchemas(AgentExecutionContext context) {
        // An explicit toolSchemas list in the definition overrides the registry's schemas; entries
        // that are not maps are dropped.
        Object schemas = context.agentDefinition().get("toolSchemas");
        if (schemas instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) if (item instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        return context.tools() == null ? List.of() : context.tools().getSchemas();
    }

    public static final class EchoLlmProvider implements LlmProvider {
        @Override public String name() { return "echo"; }
        @Override public LlmResponse chat(List<AgentMessage> messages, List<Map<String, Object>> tools, Map<String, Object> options) {
            // Echoes the last message's content with no tool calls, so the executor stops after
            // its first iteration.
            String last = messages.isEmpty() ? "" : messages.get(messages.size() - 1).content();
            return new LlmResponse(last, List.of(), Map.of("provider", "echo"));
        }
    }
}
