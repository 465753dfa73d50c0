package app.zalravan.sdk.agents.executor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Anthropic messages provider: POST {baseUrl}/v1/messages with x-api-key and anthropic-version.
 */
public class AnthropicLlmProvider implements LlmProvider {

    private static final String DEFAULT_BASE_URL = "https://api.anthropic.com";
    private static final String API_VERSION = "2023-06-01";
    /**
     * Used only when neither "modelOverride" nor "model" is in the options.
     */
    private static final String DEFAULT_MODEL = "claude-3-5-sonnet-latest";
    /**
     * The messages API requires max_tokens on every request.
     */
    private static final int MAX_TOKENS = 4096;

    private final LlmHttp http;

    public AnthropicLlmProvider(String apiKey) {
        this(apiKey, DEFAULT_BASE_URL);
    }

    /**
     * A blank baseUrl uses the public endpoint. Trailing "/" and a trailing "/v1" are removed, so
     * "https://api.anthropic.com" and "https://api.anthropic.com/v1/" both reach /v1/messages.
     */
    public AnthropicLlmProvider(String apiKey, String baseUrl) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("anthropic-version", API_VERSION);
        if (apiKey != null && !apiKey.isBlank()) headers.put("x-api-key", apiKey);
        this.http = new LlmHttp("anthropic", "Anthropic", LlmHttp.normalizeBaseUrl(baseUrl, DEFAULT_BASE_URL), headers);
    }

    @Override
    public String name() {
        return "anthropic";
    }

    /**
     * Sends one non-streaming request. The model is "modelOverride", else "model", else the
     * default; "stream", "memory" and "metadata" are not sent (the executor owns memory, and
     * LlmProvider.stream already emits the whole reply). Usage is reported in the same keys as
     * the OpenAI provider: input tokens as prompt_tokens, output tokens as completion_tokens.
     */
    @Override
    public LlmResponse chat(List<AgentMessage> messages, List<Map<String, Object>> tools, Map<String, Object> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", LlmHttp.model(options, DEFAULT_MODEL));
        body.put("max_tokens", MAX_TOKENS);
        // System messages are not turns here: they are joined into the top-level "system" field.
        List<String> system = new ArrayList<>();
        if (messages != null) {
            for (AgentMessage m : messages) {
                if (m != null && "system".equalsIgnoreCase(m.role()) && m.content() != null && !m.content().isBlank()) {
                    system.add(m.content());
                }
            }
        }
        if (!system.isEmpty()) body.put("system", String.join("\n\n", system));
        body.put("messages", toWireMessages(messages));
        List<Map<String, Object>> wireTools = toWireTools(tools);
        if (!wireTools.isEmpty()) body.put("tools", wireTools);

        JsonNode response = http.post("/v1/messages", "messages", body);
        StringBuilder text = new StringBuilder();
        boolean hasText = false;
        List<AgentToolCall> toolCalls = new ArrayList<>();
        for (JsonNode block : response.path("content")) {
            String type = block.path("type").asText("");
            if ("text".equals(type)) {
                text.append(block.path("text").asText(""));
                hasText = true;
            } else if ("tool_use".equals(type)) {
                Map<String, Object> input = block.path("input").isObject() ? LlmHttp.JSON.convertValue(block.path("input"), LlmHttp.MAP_TYPE) : Map.of();
                toolCalls.add(new AgentToolCall(block.path("id").isTextual() ? block.path("id").asText() : null, block.path("name").asText(""), input));
            }
        }

        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("provider", name());
        usage.put("model", response.path("model").asText(String.valueOf(body.get("model"))));
        JsonNode u = response.path("usage");
        if (u.path("input_tokens").isNumber()) usage.put("prompt_tokens", u.path("input_tokens").asLong());
        if (u.path("output_tokens").isNumber()) usage.put("completion_tokens", u.path("output_tokens").asLong());
        if (u.path("input_tokens").isNumber() && u.path("output_tokens").isNumber()) {
            usage.put("total_tokens", u.path("input_tokens").asLong() + u.path("output_tokens").asLong());
        }
        // A reply with only tool_use blocks has no text, so content is null as with OpenAI.
        return new LlmResponse(hasText ? text.toString() : null, toolCalls, usage);
    }

    /**
     * Turns become content blocks: user text, assistant text plus tool_use blocks from metadata
     * "tool_calls" (AgentToolCall or its toMap form), and tool messages as a user turn holding a
     * tool_result for metadata "tool_call_id". Any other non-system role is sent as user. Turns
     * without blocks are skipped (the API rejects empty text), and consecutive turns of one role
     * are merged so user and assistant alternate.
     */
    private static List<Map<String, Object>> toWireMessages(List<AgentMessage> messages) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (messages == null) return out;
        for (AgentMessage m : messages) {
            if (m == null) continue;
            String role = m.role() == null ? "user" : m.role().toLowerCase();
            if ("system".equals(role)) continue;
            String content = m.content() == null ? "" : m.content();
            List<Map<String, Object>> blocks = new ArrayList<>();
            String wireRole = "assistant".equals(role) ? "assistant" : "user";
            if ("tool".equals(role)) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("type", "tool_result");
                result.put("tool_use_id", String.valueOf(m.metadata().getOrDefault("tool_call_id", "")));
                result.put("content", content);
                blocks.add(result);
            } else {
                if (!content.isBlank()) blocks.add(textBlock(content));
                if ("assistant".equals(role)) {
                    for (Map<String, Object> call : LlmHttp.metadataToolCalls(m.metadata().get("tool_calls"))) {
                        Map<String, Object> use = new LinkedHashMap<>();
                        use.put("type", "tool_use");
                        use.put("id", String.valueOf(call.getOrDefault("id", "")));
                        use.put("name", String.valueOf(call.getOrDefault("name", "")));
                        use.put("input", call.get("arguments") instanceof Map<?, ?> args ? args : Map.of());
                        blocks.add(use);
                    }
                }
            }
            if (blocks.isEmpty()) continue;
            Map<String, Object> last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && wireRole.equals(last.get("role"))) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> lastBlocks = (List<Map<String, Object>>) last.get("content");
                lastBlocks.addAll(blocks);
            } else {
                Map<String, Object> wire = new LinkedHashMap<>();
                wire.put("role", wireRole);
                wire.put("content", blocks);
                out.add(wire);
            }
        }
        return out;
    }

    private static Map<String, Object> textBlock(String text) {
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("type", "text");
        block.put("text", text);
        return block;
    }

    /**
     * ToolRegistry schemas become tools. The name is the tool's "tag" (else "name"), so a
     * requested call names the registry entry; input_schema comes from the first map among
     * "parameters", "inputSchema", "input_schema" and "schema", else an empty object schema.
     * Entries without a name are dropped.
     */
    private static List<Map<String, Object>> toWireTools(List<Map<String, Object>> tools) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (tools == null) return out;
        for (Map<String, Object> tool : tools) {
            if (tool == null) continue;
            String toolName = LlmHttp.firstNonBlank(tool.get("tag"), tool.get("name"));
            if (toolName.isBlank()) continue;
            Map<String, Object> wire = new LinkedHashMap<>();
            wire.put("name", toolName);
            String description = LlmHttp.firstNonBlank(tool.get("description"));
            if (!description.isBlank()) wire.put("description", description);
            wire.put("input_schema", LlmHttp.toolSchema(tool));
            out.add(wire);
        }
        return out;
    }

}
