// Stand-in for two LLM chat APIs (OpenAI chat completions, Anthropic messages), for tests only.
// It is NOT a model and not the vendors' service: each reply is computed from the request. The
// reply echoes the last user message; when that message names one of the request's tools and no
// tool result follows it, the reply asks for that tool instead; after a tool result it reports it.
package app.zalravan.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * POST /v1/chat/completions (Bearer key) and POST /v1/messages (x-api-key, anthropic-version).
 * Only the key given to {@link #start(String)} is accepted (401 otherwise, as the vendors answer).
 */
public final class LlmStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String apiKey;
    private final AtomicInteger ids = new AtomicInteger();

    private LlmStandIn(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.createContext("/v1/chat/completions", ex -> answer(ex, this::openAi, ex.getRequestHeaders().getFirst("Authorization"), "Bearer " + apiKey, true));
        server.createContext("/v1/messages", ex -> answer(ex, this::anthropic, ex.getRequestHeaders().getFirst("x-api-key"), apiKey,
                ex.getRequestHeaders().getFirst("anthropic-version") != null));
        server.start();
    }

    /** Starts on a free port, accepting only the given key. */
    public static LlmStandIn start(String apiKey) {
        try {
            return new LlmStandIn(apiKey);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the LLM stand-in", e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    private void answer(HttpExchange ex, java.util.function.Function<Map<String, Object>, Map<String, Object>> handler,
                        String given, String wanted, boolean headersOk) throws IOException {
        int status;
        Map<String, Object> out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                out = error("method not allowed");
            } else if (!headersOk) {
                status = 400;
                out = error("anthropic-version header is required");
            } else if (!wanted.equals(given)) {
                status = 401;
                out = error("invalid api key");
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = JSON.readValue(ex.getRequestBody(), Map.class);
                status = 200;
                out = handler.apply(body);
            }
        } catch (RuntimeException | IOException e) {
            status = 400;
            out = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, Object> error(String message) {
        // Both endpoints share this one error body, and its inner error holds only a message. The
        // real APIs also name an error type there, and OpenAI's body has no top-level type field.
        return Map.of("type", "error", "error", Map.of("message", message));
    }

    // ------------------------------------------------------------------ OpenAI chat completions

    private Map<String, Object> openAi(Map<String, Object> body) {
        List<Map<String, Object>> messages = maps(body.get("messages"));
        if (messages.isEmpty()) throw new IllegalArgumentException("messages is required");
        List<String> tools = new ArrayList<>();
        for (Map<String, Object> t : maps(body.get("tools"))) tools.add(String.valueOf(map(t.get("function")).get("name")));
        // As the API does: every tool call of an assistant turn needs a tool message answering its id.
        List<Object> open = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            if ("tool".equals(m.get("role"))) open.remove(m.get("tool_call_id"));
            else if (!open.isEmpty()) throw new IllegalArgumentException("tool_calls must be followed by tool messages: " + open);
            for (Map<String, Object> c : maps(m.get("tool_calls"))) open.add(c.get("id"));
        }
        if (!open.isEmpty()) throw new IllegalArgumentException("tool_calls must be followed by tool messages: " + open);
        Map<String, Object> last = messages.get(messages.size() - 1);
        String lastUser = "";
        for (Map<String, Object> m : messages) if ("user".equals(m.get("role"))) lastUser = String.valueOf(m.get("content"));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "assistant");
        String reply;
        String tool = "tool".equals(last.get("role")) ? null : named(tools, lastUser);
        if (tool != null) {
            reply = null;
            // The arguments are always a JSON object with one query field that holds the whole
            // last user message, whatever parameters the tool declares. A real model fills the
            // arguments to fit the tool's schema.
            Map<String, Object> fn = Map.of("name", tool, "arguments", write(Map.of("query", lastUser)));
            message.put("content", null);
            message.put("tool_calls", List.of(Map.of("id", "call_" + ids.incrementAndGet(), "type", "function", "function", fn)));
        } else {
            reply = "tool".equals(last.get("role")) ? "Tool result: " + last.get("content") : lastUser;
            message.put("content", reply);
        }
        // Usage counts the whitespace-separated words of the serialized messages and reply, not
        // tokens from a tokenizer as the real APIs do. For a reply of "hi there" the completion
        // count is 2.
        long in = words(write(messages)), outTokens = words(reply == null ? write(message) : reply);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", "chatcmpl-" + ids.incrementAndGet());
        out.put("object", "chat.completion");
        // Any model string, or none, is echoed back unchecked, whereas the real services reject a
        // missing or unknown model name.
        out.put("model", body.get("model"));
        out.put("choices", List.of(Map.of("index", 0, "message", message, "finish_reason", tool != null ? "tool_calls" : "stop")));
        out.put("usage", Map.of("prompt_tokens", in, "completion_tokens", outTokens, "total_tokens", in + outTokens));
        return out;
    }

    // ------------------------------------------------------------------ Anthropic messages

    private Map<String, Object> anthropic(Map<String, Object> body) {
        if (!(body.get("max_tokens") instanceof Number)) throw new IllegalArgumentException("max_tokens is required");
        List<Map<String, Object>> messages = maps(body.get("messages"));
        if (messages.isEmpty()) throw new IllegalArgumentException("messages is required");
        List<String> tools = new ArrayList<>();
        for (Map<String, Object> t : maps(body.get("tools"))) tools.add(String.valueOf(t.get("name")));
        String lastUser = "";
        String toolResult = null;
        List<Object> open = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            // As the API does: a tool_use block needs a tool_result for its id in the next user turn.
            if ("assistant".equals(m.get("role"))) {
                if (!open.isEmpty()) throw new IllegalArgumentException("tool_use without tool_result: " + open);
                for (Map<String, Object> b : maps(m.get("content"))) if ("tool_use".equals(b.get("type"))) open.add(b.get("id"));
                continue;
            }
            for (Map<String, Object> b : maps(m.get("content"))) open.remove(b.get("tool_use_id"));
            if (!open.isEmpty()) throw new IllegalArgumentException("tool_use without tool_result: " + open);
            toolResult = null;
            Object content = m.get("content");
            if (content instanceof String s) lastUser = s;
            for (Map<String, Object> block : maps(content)) {
                if ("text".equals(block.get("type"))) lastUser = String.valueOf(block.get("text"));
                if ("tool_result".equals(block.get("type"))) toolResult = String.valueOf(block.get("content"));
            }
        }
        if (!open.isEmpty()) throw new IllegalArgumentException("tool_use without tool_result: " + open);
        Map<String, Object> last = messages.get(messages.size() - 1);
        String tool = toolResult != null || !"user".equals(last.get("role")) ? null : named(tools, lastUser);
        Map<String, Object> block = new LinkedHashMap<>();
        if (tool != null) {
            block.put("type", "tool_use");
            block.put("id", "toolu_" + ids.incrementAndGet());
            block.put("name", tool);
            // As on the OpenAI path, the input ignores the tool's input_schema and carries only
            // the last user text as query.
            block.put("input", Map.of("query", lastUser));
        } else {
            block.put("type", "text");
            block.put("text", toolResult != null ? "Tool result: " + toolResult : lastUser);
        }
        // Input usage is the word count of the serialized system value and messages, so the JSON
        // punctuation around the words is counted with them. Real input_tokens come from a
        // tokenizer.
        long in = words(write(body.get("system")) + write(messages)), outTokens = words(write(block));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", "msg_" + ids.incrementAndGet());
        out.put("type", "message");
        out.put("role", "assistant");
        out.put("model", body.get("model"));
        out.put("content", List.of(block));
        out.put("stop_reason", tool != null ? "tool_use" : "end_turn");
        out.put("usage", Map.of("input_tokens", in, "output_tokens", outTokens));
        return out;
    }

    // ------------------------------------------------------------------ helpers

    /** The first tool whose name appears in the text, or null. */
    private static String named(List<String> tools, String text) {
        for (String t : tools) if (!t.isBlank() && text.contains(t)) return t;
        return null;
    }

    private static long words(String text) {
        String t = text == null ? "" : text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) if (x instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static String write(Object o) {
        try {
            return o == null ? "" : JSON.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
