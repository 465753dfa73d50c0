package app.zalravan.sdk.agents.executor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenAI chat completions provider: POST {baseUrl}/v1/chat/completions with a Bearer key.
 */
public class OpenAiLlmProvider implements LlmProvider {

    private static final String DEFAULT_BASE_URL = "https://api.openai.com";
    /**
     * Used only when neither "modelOverride" nor "model" is in the options.
     */
    private static final String DEFAULT_MODEL = "gpt-4o-mini";

    private final LlmHttp http;

    public OpenAiLlmProvider(String apiKey) {
        this(apiKey, DEFAULT_BASE_URL);
    }

    /**
     * A blank baseUrl uses the public endpoint. Trailing "/" and a trailing "/v1" are removed, so
     * "https://api.openai.com" and "https://api.openai.com/v1/" both reach /v1/chat/completions.
     */
    public OpenAiLlmProvider(String apiKey, String baseUrl) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (apiKey != null && !apiKey.isBlank()) headers.put("Authorization", "Bearer " + apiKey);
        this.http = new LlmHttp("openai", "OpenAI", LlmHttp.normalizeBaseUrl(baseUrl, DEFAULT_BASE_URL), headers);
    }

    @Override
    public String name() {
        return "openai";
    }

    /**
     * Sends one non-streaming completion. The model is "modelOverride", else "model", else the
     * default; "stream", "memory" and "metadata" are not sent (the executor owns memory, and
     * LlmProvider.stream already emits the whole reply).
     */
    @Override
    public LlmResponse chat(List<AgentMessage> messages, List<Map<String, Object>> tools, Map<String, Object> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", LlmHttp.model(options, DEFAULT_MODEL));
        body.put("messages", toWireMessages(messages));
        List<Map<String, Object>> wireTools = toWireTools(tools);
        // An empty tools array is rejected by the API, so the key is sent only with tools.
        if (!wireTools.isEmpty()) body.put("tools", wireTools);

        JsonNode response = http.post("/v1/chat/completions", "chat", body);
        JsonNode message = response.path("choices").path(0).path("message");
        String content = message.path("content").isTextual() ? message.path("content").asText() : null;
        List<AgentToolCall> toolCalls = new ArrayList<>();
        for (JsonNode call : message.path("tool_calls")) {
            JsonNode fn = call.path("function");
            toolCalls.add(new AgentToolCall(textOrNull(call.path("id")), fn.path("name").asText(""), parseArguments(fn.path("arguments"))));
        }

        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("provider", name());
        usage.put("model", response.path("model").asText(String.valueOf(body.get("model"))));
        JsonNode u = response.path("usage");
        for (String key : List.of("prompt_tokens", "completion_tokens", "total_tokens")) {
            if (u.path(key).isNumber()) usage.put(key, u.path(key).asLong());
        }
        return new LlmResponse(content, toolCalls, usage);
    }

    /**
     * Roles map one to one (system, user, assistant, tool); any other role is sent as user. An
     * assistant message may carry metadata "tool_calls" (AgentToolCall or its toMap form) and a
     * tool message metadata "tool_call_id". Assistant messages with neither text nor tool calls
     * are skipped, since the API rejects them.
     */
    private List<Map<String, Object>> toWireMessages(List<AgentMessage> messages) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (messages == null) return out;
        for (AgentMessage m : messages) {
            if (m == null) continue;
            String role = m.role() == null ? "user" : m.role().toLowerCase();
            String content = m.content() == null ? "" : m.content();
            Map<String, Object> wire = new LinkedHashMap<>();
            switch (role) {
                case "system", "user" -> {
                    wire.put("role", role);
                    wire.put("content", content);
                }
                case "assistant" -> {
                    List<Map<String, Object>> calls = new ArrayList<>();
                    for (Map<String, Object> call : LlmHttp.metadataToolCalls(m.metadata().get("tool_calls"))) {
                        Map<String, Object> fn = new LinkedHashMap<>();
                        fn.put("name", String.valueOf(call.getOrDefault("name", "")));
                        fn.put("arguments", http.toJson(call.getOrDefault("arguments", Map.of())));
                        Map<String, Object> wireCall = new LinkedHashMap<>();
                        wireCall.put("id", String.valueOf(call.getOrDefault("id", "")));
                        wireCall.put("type", "function");
                        wireCall.put("function", fn);
                        calls.add(wireCall);
                    }
                    if (content.isBlank() && calls.isEmpty()) continue;
                    wire.put("role", "assistant");
                    // With tool calls and no text the content is null, as the API returns it.
                    wire.put("content", content.isBlank() ? null : content);
                    if (!calls.isEmpty()) wire.put("tool_calls", calls);
                }
                case "tool" -> {
                    wire.put("role", "tool");
                    wire.put("tool_call_id", String.valueOf(m.metadata().getOrDefault("tool_call_id", "")));
                    wire.put("content", content);
                }
                default -> {
                    wire.put("role", "user");
                    wire.put("content", content);
                }
            }
            out.add(wire);
        }
        return out;
    }

    /**
     * ToolRegistry schemas become function tools. The name is the tool's "tag" (else "name"),
     * so a requested call names the registry entry; parameters come from the first map among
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
            Map<String, Object> fn = new LinkedHashMap<>();
            fn.put("name", toolName);
            String description = LlmHttp.firstNonBlank(tool.get("description"));
            if (!description.isBlank()) fn.put("description", description);
            fn.put("parameters", LlmHttp.toolSchema(tool));
            out.add(Map.of("type", "function", "function", fn));
        }
        return out;
    }

    /**
     * The API sends arguments as a JSON string; an object is accepted too. Text that is not a
     * JSON object is kept under "raw".
     */
    private static Map<String, Object> parseArguments(JsonNode node) {
        if (node.isObject()) return LlmHttp.JSON.convertValue(node, LlmHttp.MAP_TYPE);
        String text = node.isTextual() ? node.asText() : "";
        if (text.isBlank()) return Map.of();
        try {
            Map<String, Object> parsed = LlmHttp.JSON.readValue(text, LlmHttp.MAP_TYPE);
            return parsed == null ? Map.of() : parsed;
        } catch (JsonProcessingException e) {
            return Map.of("raw", text);
        }
    }

    private static String textOrNull(JsonNode node) {
        return node.isTextual() ? node.asText() : null;
    }
}
