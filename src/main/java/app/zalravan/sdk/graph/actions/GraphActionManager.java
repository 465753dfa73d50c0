/*
 * Keeps graph actions in memory, grouped by graph tag, as plain maps. createAction derives a tag
 * from the name and appends the action to that graph's list. get, update and delete all look
 * actions up by that tag. executeAction runs no query against a store: it resolves {{key}}
 * placeholders in the action's stored query from the input and returns the result as its only data
 * row. The map and its lists are plain HashMap and ArrayList with no locking.
 */
package app.zalravan.sdk.graph.actions;

import app.zalravan.sdk.graph.utils.GraphError;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphActionManager {
    /**
     * Matches each {{word}} placeholder anywhere in a string. The name inside is only letters,
     * digits and underscores.
     */
    private static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\{\\{(\\w+)\\}\\}");
    /**
     * Matches a string that consists of exactly one placeholder and nothing else.
     */
    private static final Pattern SINGLE_PLACEHOLDER_REGEX = Pattern.compile("^\\{\\{(\\w+)\\}\\}$");

    /**
     * Graph tag mapped to that graph's actions, kept in creation order.
     */
    private final Map<String, List<Map<String, Object>>> actionsByGraph = new HashMap<>();

    /**
     * Lowercases the name, turns each run of other characters into one dash, then trims dashes
     * from the ends: "My Graph Action!" becomes "my-graph-action".
     */
    public String generateActionTag(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
    }

    public Map<String, Object> createAction(Map<String, Object> options, String graphTag) {
        // A missing name gives an empty tag. Nothing checks whether the tag already exists, so one
        // graph can hold several actions with the same tag.
        String actionTag = generateActionTag(String.valueOf(options.getOrDefault("name", "")));
        Map<String, Object> action = new HashMap<>();
        // The id is the creation time in epoch milliseconds.
        action.put("id", "action_" + Instant.now().toEpochMilli());
        action.put("tag", actionTag);
        action.put("name", options.get("name"));
        action.put("description", options.get("description"));
        action.put("operation", options.get("operation"));
        action.put("query", options.getOrDefault("query", Map.of()));
        action.put("parameters", options.getOrDefault("parameters", List.of()));
        action.put("createdAt", Instant.now().toString());
        action.put("graphTag", graphTag);

        List<Map<String, Object>> actions = actionsByGraph.computeIfAbsent(graphTag, k -> new ArrayList<>());
        actions.add(action);
        return action;
    }

    public List<Map<String, Object>> listActions(String graphTag) {
        // Returns a new list, but it holds the same action maps that are stored.
        return new ArrayList<>(actionsByGraph.getOrDefault(graphTag, List.of()));
    }

    public Map<String, Object> getAction(String graphTag, String actionTag) {
        // Returns the first action with a matching tag, or null when the graph or the tag is
        // unknown.
        return actionsByGraph.getOrDefault(graphTag, List.of())
                .stream()
                .filter(a -> actionTag.equals(String.valueOf(a.get("tag"))))
                .findFirst()
                .orElse(null);
    }

    /**
     * Only name, description, query and parameters can be changed. The tag is not recomputed when
     * the name changes, so lookups keep using the old tag.
     */
    public Map<String, Object> updateAction(String graphTag, String actionTag, Map<String, Object> updates) {
        List<Map<String, Object>> actions = actionsByGraph.getOrDefault(graphTag, List.of());
        int index = -1;
        for (int i = 0; i < actions.size(); i++) {
            if (actionTag.equals(String.valueOf(actions.get(i).get("tag")))) {
                index = i;
                break;
            }
        }
        // An unknown graph lands here as well, because the empty fallback list yields no index.
        if (index < 0) {
            throw new GraphError("Action '" + actionTag + "' not found");
        }
        Map<String, Object> existing = actions.get(index);
        // A copy is edited and then replaces the stored entry, so maps handed out earlier keep
        // their old values.
        Map<String, Object> updated = new HashMap<>(existing);
        if (updates.containsKey("name")) updated.put("name", updates.get("name"));
        if (updates.containsKey("description")) updated.put("description", updates.get("description"));
        if (updates.containsKey("query")) updated.put("query", updates.get("query"));
        if (updates.containsKey("parameters")) updated.put("parameters", updates.get("parameters"));
        updated.put("updatedAt", Instant.now().toString());
        actions.set(index, updated);
        return updated;
    }

    public void deleteAction(String graphTag, String actionTag) {
        // removeIf deletes every action with this tag, not only the first. For an unknown graph
        // the fallback list is empty, so the size check throws.
        List<Map<String, Object>> actions = actionsByGraph.getOrDefault(graphTag, new ArrayList<>());
        int before = actions.size();
        actions.removeIf(a -> actionTag.equals(String.valueOf(a.get("tag"))));
        if (actions.size() == before) {
            throw new GraphError("Action '" + actionTag + "' not found");
        }
    }

    public Map<String, Object> executeAction(Map<String, Object> action, Map<String, Object> input) {
        long start = System.currentTimeMillis();
        try {
            // A stored query that is not a Map makes the cast throw. The catch below reports that
            // as success false.
            Map<String, Object> query = castMap((Map<?, ?>) action.getOrDefault("query", Map.of()));
            Map<String, Object> resolved = resolvePlaceholders(query, input == null ? Map.of() : input);
            // The resolved query itself is the only data row, so count is always 1 on success.
            List<Map<String, Object>> data = List.of(resolved);
            return Map.of(
                    "success", true,
                    "executionTime", System.currentTimeMillis() - start,
                    "data", data,
                    "count", data.size()
            );
        } catch (Exception e) {
            return Map.of(
                    "success", false,
                    "executionTime", System.currentTimeMillis() - start,
                    "data", List.of(),
                    "count", 0,
                    "error", e.getMessage() != null ? e.getMessage() : e.toString()
            );
        }
    }

    public Map<String, Object> resolvePlaceholders(Map<String, Object> query, Map<String, Object> input) {
        // The result is a new map with string keys. The caller's query is not modified.
        return castMap((Map<?, ?>) resolveValue(query, input));
    }

    /**
     * Walks strings, lists and maps recursively. Any other value, such as a number, is returned
     * unchanged.
     */
    private Object resolveValue(Object value, Map<String, Object> input) {
        if (value == null) return null;
        if (value instanceof String s) {
            // A string that is only a placeholder takes the input value as is, keeping its type
            Matcher single = SINGLE_PLACEHOLDER_REGEX.matcher(s);
            if (single.matches()) {
                String key = single.group(1);
                // With input {id: 7}, "{{id}}" becomes the Integer 7, not "7". A key that is
                // absent leaves the placeholder text, while a key mapped to null gives null.
                return input.containsKey(key) ? input.get(key) : s;
            }
            Matcher matcher = PLACEHOLDER_REGEX.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String key = matcher.group(1);
                // quoteReplacement keeps "$" and "\" in values literal. With input {n: "Ann"}, "hi
                // {{n}} {{x}}" becomes "hi Ann {{x}}".
                matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(input.getOrDefault(key, matcher.group(0)))));
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
        if (value instanceof List<?> list) {
            // Stream.toList returns an unmodifiable list, but it accepts null elements.
            return list.stream().map(v -> resolveValue(v, input)).toList();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys are turned into strings with String.valueOf, so the integer key 1 becomes
                // "1".
                out.put(String.valueOf(e.getKey()), resolveValue(e.getValue(), input));
            }
            return out;
        }
        return value;
    }

    /**
     * Shallow copy that only turns keys into strings. Nested values are shared with the source
     * map.
     */
    private Map<String, Object> castMap(Map<?, ?> map) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }
}
