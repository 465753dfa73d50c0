/*
 * Keeps two in-memory lists of text entries stamped with metadata and creation time, and answers
 * keyword queries over both. The executor adds a short-term entry for every approved tool call.
 */
package app.zalravan.sdk.agents.executor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal memory manager: short-term buffer, long-term buffer,
 * summarization, and simple keyword retrieval.
 */
public class MemoryManager {
    private final List<Map<String, Object>> shortTerm = new ArrayList<>();
    private final List<Map<String, Object>> longTerm = new ArrayList<>();

    public void addShortTerm(String text, Map<String, Object> metadata) {
        shortTerm.add(entry(text, metadata));
    }

    public void addLongTerm(String text, Map<String, Object> metadata) {
        longTerm.add(entry(text, metadata));
    }

    public String summarizeShortTerm() {
        // Joins the non-blank short-term texts with newlines; an empty buffer gives an empty
        // string.
        return String.join("\n", shortTerm.stream()
                .map(e -> String.valueOf(e.getOrDefault("text", "")))
                .filter(s -> !s.isBlank())
                .toList());
    }

    public List<Map<String, Object>> retrieve(String query, int limit) {
        String q = query == null ? "" : query.toLowerCase();
        List<Map<String, Object>> all = new ArrayList<>();
        all.addAll(shortTerm);
        all.addAll(longTerm);
        return all.stream()
                .sorted(Comparator.comparingDouble(e -> -score(q, String.valueOf(e.get("text")))))
                .limit(Math.max(0, limit))
                .toList();
    }

    public Map<String, Object> snapshot() {
        return Map.of("short_term", List.copyOf(shortTerm), "long_term", List.copyOf(longTerm));
    }

    private static Map<String, Object> entry(String text, Map<String, Object> metadata) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("text", text == null ? "" : text);
        out.put("metadata", metadata == null ? Map.of() : Map.copyOf(metadata));
        out.put("created_at", System.currentTimeMillis());
        return out;
    }

    private static double score(String query, String text) {
        // A blank query gives every entry zero, so retrieve then returns entries in insertion
        // order.
        if (query.isBlank() || text == null) return 0;
        String hay = text.toLowerCase();
        double s = 0;
        // Each whitespace-separated query word found as a substring adds one; "paris weather"
        // against "Weather in Paris" scores 2.
        for (String part : query.split("\\s+")) {
            if (!part.isBlank() && hay.contains(part)) s += 1;
        }
        return s;
    }
}
