package app.zalravan.sdk.agents.executor;

import app.zalravan.sdk.agents.AgentError;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP and JSON plumbing OpenAiLlmProvider and AnthropicLlmProvider share: one JSON POST
 * whose transport failures, non-2xx replies and unparseable bodies become AgentError, plus the
 * model option and base URL rules. Request and response mapping stays in each provider.
 */
final class LlmHttp {

    static final ObjectMapper JSON = new ObjectMapper();
    static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    private final String provider;
    private final String label;
    private final String baseUrl;
    private final Map<String, String> headers;

    /**
     * provider is the name put under "provider" in error details ("openai"), label the name used
     * in error messages ("OpenAI"). baseUrl is used as given (see normalizeBaseUrl); headers are
     * sent, in order, after Content-Type on every request.
     */
    LlmHttp(String provider, String label, String baseUrl, Map<String, String> headers) {
        this.provider = provider;
        this.label = label;
        this.baseUrl = baseUrl;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    /**
     * POSTs body as JSON to baseUrl + path and returns the parsed reply. requestName names the
     * request in the non-2xx message, e.g. "OpenAI chat request failed with HTTP 401: ...".
     */
    JsonNode post(String path, String requestName, Map<String, Object> body) {
        String json = toJson(body);
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        headers.forEach(builder::header);
        HttpResponse<String> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AgentError(label + " request failed: " + e.getMessage(), "EXECUTION_ERROR", Map.of("provider", provider), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AgentError(label + " request was interrupted", "EXECUTION_ERROR", Map.of("provider", provider), e);
        }
        String text = response.body() == null ? "" : response.body();
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("provider", provider);
            details.put("status", status);
            details.put("body", text);
            throw AgentError.executionError(label + " " + requestName + " request failed with HTTP " + status + ": " + errorMessage(text), details);
        }
        try {
            return JSON.readTree(text);
        } catch (JsonProcessingException e) {
            throw new AgentError(label + " returned invalid JSON", "EXECUTION_ERROR", Map.of("provider", provider, "body", text), e);
        }
    }

    String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new AgentError("Failed to serialize " + label + " request: " + e.getMessage(), "EXECUTION_ERROR", Map.of("provider", provider), e);
        }
    }

    /**
     * "modelOverride" wins over "model"; either may be a name or a map holding "model". Without
     * either the provider's default is used.
     */
    static String model(Map<String, Object> options, String defaultModel) {
        if (options != null) {
            for (String key : List.of("modelOverride", "model")) {
                Object raw = options.get(key);
                String m = raw instanceof Map<?, ?> map ? firstNonBlank(map.get("model")) : firstNonBlank(raw);
                if (!m.isBlank()) return m;
            }
        }
        return defaultModel;
    }

    /**
     * Both APIs send errors as {"error": {"message": ...}} (Anthropic adds "type": "error");
     * other bodies are returned as they are.
     */
    static String errorMessage(String body) {
        try {
            JsonNode message = JSON.readTree(body).path("error").path("message");
            if (message.isTextual()) return message.asText();
        } catch (JsonProcessingException | RuntimeException ignored) {
            // Not JSON: fall through to the raw body.
        }
        return body;
    }

    /**
     * Trailing "/" and a trailing "/v1" are removed; a blank URL gives defaultBaseUrl.
     */
    static String normalizeBaseUrl(String raw, String defaultBaseUrl) {
        String url = raw == null ? "" : raw.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.endsWith("/v1")) url = url.substring(0, url.length() - 3);
        return url.isBlank() ? defaultBaseUrl : url;
    }

    static String firstNonBlank(Object... values) {
        for (Object v : values) {
            if (v != null && !String.valueOf(v).isBlank()) return String.valueOf(v).trim();
        }
        return "";
    }

    /**
     * A ToolRegistry entry's schema: the first map among "parameters", "inputSchema",
     * "input_schema" and "schema", else an empty object schema.
     */
    static Object toolSchema(Map<String, Object> tool) {
        for (String key : List.of("parameters", "inputSchema", "input_schema", "schema")) {
            if (tool.get(key) instanceof Map<?, ?> schema) return schema;
        }
        return Map.of("type", "object", "properties", Map.of());
    }

    /** Tool calls kept in an assistant message's metadata, as maps. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> metadataToolCalls(Object raw) {
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        if (!(raw instanceof List<?> list)) return out;
        for (Object item : list) {
            if (item instanceof AgentToolCall call) out.add(call.toMap());
            else if (item instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
        }
        return out;
    }
}
