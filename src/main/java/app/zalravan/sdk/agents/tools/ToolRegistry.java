/*
 * Keeps tool definitions in a concurrent map keyed by their tag. Entries are stored as copies, so
 * a caller's map cannot change a registered entry. Lookups return fresh copies, and getSchemas
 * strips each tool's handler entry.
 */
package app.zalravan.sdk.agents.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ToolRegistry - Manages tool registration and retrieval for agents.
 */
public final class ToolRegistry {

    private final Map<String, Map<String, Object>> tools = new ConcurrentHashMap<>();

    public void register(Map<String, Object> tool) {
        // A null or empty map is refused; the tag is read with String.valueOf, so a non-string tag
        // such as 42 is stored under "42".
        if (tool == null || tool.isEmpty()) throw new IllegalArgumentException("tool is required");
        Object rawTag = tool.get("tag");
        String tag = rawTag == null ? "" : String.valueOf(rawTag);
        if (tag.isBlank()) throw new IllegalArgumentException("Tool tag is required");
        if (tools.containsKey(tag)) throw new IllegalStateException("Tool with tag '" + tag + "' is already registered");
        // The earlier containsKey only gives a fast error; putIfAbsent is what stops two
        // concurrent registrations of one tag from both succeeding.
        if (tools.putIfAbsent(tag, new LinkedHashMap<>(tool)) != null) throw new IllegalStateException("Tool with tag '" + tag + "' is already registered");
    }

    public void registerMany(List<Map<String, Object>> toolList) {
        if (toolList == null) return;
        // Tools are registered one at a time, so a failing entry throws after the earlier ones are
        // already registered.
        for (Map<String, Object> t : toolList) register(t);
    }

    public boolean unregister(String tag) {
        return tools.remove(tag) != null;
    }

    public boolean has(String tag) {
        return tools.containsKey(tag);
    }

    public Map<String, Object> get(String tag) {
        Map<String, Object> t = tools.get(tag);
        // The copy is shallow, so nested values such as the handler are shared.
        return t != null ? new LinkedHashMap<>(t) : null;
    }

    public List<String> getTags() {
        return new ArrayList<>(tools.keySet());
    }

    public int size() {
        return tools.size();
    }

    public List<Map<String, Object>> getSchemas() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> tool : tools.values()) {
            Map<String, Object> schema = new LinkedHashMap<>(tool);
            schema.remove("handler");
            out.add(schema);
        }
        return out;
    }

    public void clear() {
        tools.clear();
    }
}
