/*
 * Keeps database action definitions in memory under a "database:action" key, with two side maps
 * recording each key's product and database. create normalizes the operation name and stores a
 * mutable map that update edits in place. fetch, fetchAll, execute and executePersisted return
 * fresh definitions from convertToActionDefinition, which maps the operation back and parses
 * string templates. Execution only substitutes {{name}} placeholders from the input into the
 * template and returns the result with a message; no query is run here. The three maps are written
 * and removed together so product and database lookups stay aligned with the stored actions.
 */
package app.zalravan.sdk.database.actions;

import app.zalravan.sdk.database.utils.DatabaseError;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ActionManager - Manages database actions
 */
public class ActionManager {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Matches {{name}} where name is one or more letters, digits or underscores, so {{user-id}} is
     * not a placeholder; group 1 is the name.
     */
    private static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\{\\{(\\w+)\\}\\}");
    /**
     * Anchored form that matches only when the whole string is one placeholder, which lets
     * resolvePlaceholdersInString keep the input value's type.
     */
    private static final Pattern SINGLE_PLACEHOLDER_REGEX = Pattern.compile("^\\{\\{(\\w+)\\}\\}$");
    // Store actions in memory: { "dbTag:actionTag": action }
    private final Map<String, Map<String, Object>> actions = new HashMap<>();
    /**
     * Product per storage key; the product is not part of the key, so fetchAll and execute check
     * it here.
     */
    private final Map<String, String> actionToProduct = new HashMap<>();
    /**
     * Database per storage key, compared by fetchAll.
     */
    private final Map<String, String> actionToDatabase = new HashMap<>();

    /**
     * A missing tag becomes "" and fails parsing with a validation error; a missing operation
     * defaults to QUERY, stored as READ. Because the key omits the product, an action with the
     * same database and action tag replaces the earlier one and its product entry even when the
     * products differ.
     */
    public void create(Map<String, Object> options) {
        ParsedActionTag parsed = parseActionTag(String.valueOf(options.getOrDefault("tag", "")));
        String key = storageKey(parsed.databaseTag, parsed.actionTag);
        Map<String, Object> action = new HashMap<>();
        action.put("name", options.get("name"));
        // The stored tag is the storage key, so convertToActionDefinition later finds the database
        // prefix already present.
        action.put("tag", key);
        action.put("tableName", options.get("tableName"));
        action.put("operation", mapOperationType(String.valueOf(options.getOrDefault("operation", "QUERY"))));
        action.put("description", options.get("description"));
        action.put("template", options.get("template"));
        action.put("filterTemplate", options.get("filterTemplate"));
        actions.put(key, action);
        actionToProduct.put(key, parsed.productTag);
        actionToDatabase.put(key, parsed.databaseTag);
    }

    /**
     * Update an existing action
     */
    public void update(Map<String, Object> options) {
        // Only name, description, template and filterTemplate can change; tableName, operation and
        // tag keep their values, and a key passed with a null value sets that field to null.
        ParsedActionTag parsed = parseActionTag(String.valueOf(options.getOrDefault("tag", "")));
        String key = storageKey(parsed.databaseTag, parsed.actionTag);
        // This is the same map held in actions, so the puts below change the stored action
        // directly.
        Map<String, Object> existing = actions.get(key);
        if (existing == null) {
            throw DatabaseError.notFoundError("Action not found: " + key);
        }
        if (options.containsKey("name")) existing.put("name", options.get("name"));
        if (options.containsKey("description")) existing.put("description", options.get("description"));
        if (options.containsKey("template")) existing.put("template", options.get("template"));
        if (options.containsKey("filterTemplate")) existing.put("filterTemplate", options.get("filterTemplate"));
    }

    /**
     * Fetch an action by tag
     */
    public Map<String, Object> fetch(String tag) {
        // An unknown action gives null rather than an error, though a malformed tag still throws;
        // the product from the tag is not compared with the stored one.
        ParsedActionTag parsed = parseActionTag(tag);
        String key = storageKey(parsed.databaseTag, parsed.actionTag);
        Map<String, Object> action = actions.get(key);
        if (action == null) return null;
        return convertToActionDefinition(action, parsed.databaseTag);
    }

    /**
     * Fetch all actions for a product:database
     */
    public List<Map<String, Object>> fetchAll(String tag) {
        // For "shop:orders" the product is shop and the database orders; a third part, if any, is
        // ignored.
        String[] parts = tag.split(":");
        if (parts.length < 2) throw DatabaseError.validationError("Invalid database tag format. Expected: 'product:database', got: '" + tag + "'");
        String productTag = parts[0];
        String databaseTag = parts[1];
        List<Map<String, Object>> out = new ArrayList<>();
        // Scans every stored action, so the output order follows HashMap iteration rather than
        // creation order.
        for (Map.Entry<String, Map<String, Object>> e : actions.entrySet()) {
            String key = e.getKey();
            if (databaseTag.equals(actionToDatabase.get(key)) && productTag.equals(actionToProduct.get(key))) {
                out.add(convertToActionDefinition(e.getValue(), databaseTag));
            }
        }
        return out;
    }

    /**
     * Delete an action
     */
    public void delete(String tag) {
        // Removing an unknown key does nothing; clearing actionToProduct as well stops the
        // two-part tag guess in parseActionTag from returning a deleted action's product.
        ParsedActionTag parsed = parseActionTag(tag);
        String key = storageKey(parsed.databaseTag, parsed.actionTag);
        actions.remove(key);
        actionToDatabase.remove(key);
        actionToProduct.remove(key);
    }

    /**
     * Execute an action with input parameters
     */
    public Map<String, Object> execute(Map<String, Object> options) {
        String product = String.valueOf(options.getOrDefault("product", ""));
        String database = String.valueOf(options.getOrDefault("database", ""));
        String action = String.valueOf(options.getOrDefault("action", ""));
        // A missing or non-map input counts as empty, leaving every placeholder unresolved in the
        // result.
        Map<String, Object> input = options.get("input") instanceof Map<?, ?> m ? mapCast(m) : Map.of();
        String key = storageKey(database, action);
        Map<String, Object> stored = actions.get(key);
        // The default passed to getOrDefault is the requested product, so a key without a product
        // entry matches any product; otherwise the products must be equal.
        if (stored == null || !product.equals(actionToProduct.getOrDefault(key, product))) {
            throw DatabaseError.notFoundError("Action with tag '" + key + "' not found");
        }
        Map<String, Object> template = parseStoredTemplate(stored.get("template"));
        Map<String, Object> resolvedTemplate = resolveTemplate(template, input);
        Map<String, Object> response = new HashMap<>();
        response.put("action", convertToActionDefinition(stored, database));
        response.put("resolvedTemplate", resolvedTemplate);
        response.put("input", input);
        response.put("message", "Use ProcessorService or direct adapter connection for actual execution");
        return response;
    }

    /**
     * Works on an action map supplied by the caller instead of the store, so there is no lookup
     * and no product check; a null input is treated as an empty map both for resolution and in the
     * returned "input".
     */
    public Map<String, Object> executePersisted(Map<String, Object> persistedAction, String database, Map<String, Object> input) {
        Map<String, Object> template = parseStoredTemplate(persistedAction.get("template"));
        Map<String, Object> resolvedTemplate = resolveTemplate(template, input != null ? input : Map.of());
        Map<String, Object> response = new HashMap<>();
        response.put("action", convertToActionDefinition(persistedAction, database));
        response.put("resolvedTemplate", resolvedTemplate);
        response.put("input", input != null ? input : Map.of());
        response.put("message", "Use ProcessorService or direct adapter connection for actual execution");
        return response;
    }

    // Helper methods

    public Map<String, Object> parseTemplate(Map<String, Object> template) {
        List<Map<String, Object>> placeholders = extractPlaceholders(template);
        Map<String, Object> out = new HashMap<>();
        out.put("original", template);
        out.put("placeholders", placeholders);
        return out;
    }

    /**
     * Each placeholder name appears once, at its first occurrence in traversal order, as a map
     * with name and required set to true.
     */
    public List<Map<String, Object>> extractPlaceholders(Map<String, Object> template) {
        List<Map<String, Object>> placeholders = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        extractFromValue(template, placeholders, seen);
        return placeholders;
    }

    /**
     * Returns true or throws on the first failing placeholder, never false; presence is tested
     * with containsKey, so an input key mapped to null satisfies a required placeholder.
     */
    public boolean validateInput(Map<String, Object> template, Map<String, Object> input) {
        List<Map<String, Object>> placeholders = extractPlaceholders(template);
        for (Map<String, Object> ph : placeholders) {
            String name = String.valueOf(ph.get("name"));
            Object required = ph.get("required");
            if (Boolean.TRUE.equals(required) && !input.containsKey(name)) {
                throw DatabaseError.validationError("Missing required input: " + name);
            }
            if (ph.get("validation") != null && input.containsKey(name)) {
                String regexPattern = String.valueOf(ph.get("validation"));
                if (!Pattern.compile(regexPattern).matcher(String.valueOf(input.get(name))).find()) {
                    throw DatabaseError.validationError("Invalid input for " + name + ": does not match validation pattern");
                }
            }
        }
        return true;
    }

    /**
     * Recurses through strings, lists and map values; map keys, numbers and null add nothing. For
     * {"q": "{{id}} and {{name}}", "w": ["{{id}}"]}, id and name are added once each, in the order
     * the map yields its values.
     */
    private void extractFromValue(Object value, List<Map<String, Object>> placeholders, Set<String> seen) {
        if (value instanceof String s) {
            Matcher m = PLACEHOLDER_REGEX.matcher(s);
            while (m.find()) {
                String name = m.group(1);
                // A {{name}} placeholder has no default, so its input is required.
                if (seen.add(name)) placeholders.add(Map.of("name", name, "required", true));
            }
            return;
        }
        if (value instanceof List<?> list) {
            for (Object item : list) extractFromValue(item, placeholders, seen);
            return;
        }
        if (value instanceof Map<?, ?> map) {
            for (Object item : map.values()) extractFromValue(item, placeholders, seen);
        }
    }

    /**
     * "shop:orders:getUser" gives product shop, database orders, action getUser. With two parts
     * the product is whichever value the stream over actionToProduct yields first, and the call
     * throws if no action is stored yet; any other part count throws.
     */
    private ParsedActionTag parseActionTag(String tag) {
        String[] parts = tag.split(":");
        if (parts.length == 3) return new ParsedActionTag(parts[0], parts[1], parts[2]);
        if (parts.length == 2) {
            String guessedProduct = actionToProduct.values().stream().findFirst()
                .orElseThrow(() -> DatabaseError.validationError("Invalid action tag format. Expected: 'product:database:action' or 'database:action' (with initialized product), got: '" + tag + "'"));
            return new ParsedActionTag(guessedProduct, parts[0], parts[1]);
        }
        throw DatabaseError.validationError("Invalid action tag format. Expected: 'product:database:action', got: '" + tag + "'");
    }

    private String storageKey(String databaseTag, String actionTag) {
        return databaseTag + ":" + actionTag;
    }

    /**
     * Case-insensitive, so "insert" becomes CREATE; any unknown name such as "UPSERT" falls back
     * to READ.
     */
    private String mapOperationType(String operation) {
        String opType = operation.toUpperCase();
        return switch (opType) {
            case "QUERY", "READ" -> "READ";
            case "INSERT", "CREATE" -> "CREATE";
            case "UPDATE" -> "UPDATE";
            case "DELETE" -> "DELETE";
            case "AGGREGATE" -> "AGGREGATE";
            case "COUNT" -> "COUNT";
            default -> "READ";
        };
    }

    /**
     * Converts the stored name back for output and expects the upper-case form create stores;
     * COUNT and AGGREGATE both become AGGREGATE, so an action created as "COUNT" is reported as
     * "AGGREGATE".
     */
    private String mapProductActionType(String type) {
        return switch (type) {
            case "READ" -> "QUERY";
            case "CREATE" -> "INSERT";
            case "UPDATE" -> "UPDATE";
            case "DELETE" -> "DELETE";
            case "AGGREGATE", "COUNT" -> "AGGREGATE";
            default -> "QUERY";
        };
    }

    /**
     * Builds a new map on each call, always parses the template and includes filterTemplate only
     * when it is non-null.
     */
    private Map<String, Object> convertToActionDefinition(Map<String, Object> action, String databaseTag) {
        Map<String, Object> out = new HashMap<>();
        out.put("name", action.get("name"));
        String actionTag = String.valueOf(action.getOrDefault("tag", ""));
        // Stored tag "orders:getUser" with database "orders" is kept as is; with database
        // "billing" it becomes "billing:orders:getUser".
        if (actionTag.startsWith(databaseTag + ":")) out.put("tag", actionTag);
        else out.put("tag", databaseTag + ":" + actionTag);
        out.put("tableName", action.get("tableName"));
        out.put("operation", mapProductActionType(String.valueOf(action.getOrDefault("operation", "READ"))));
        out.put("description", action.get("description"));
        out.put("template", parseStoredTemplate(action.get("template")));
        if (action.get("filterTemplate") != null) out.put("filterTemplate", parseStoredTemplate(action.get("filterTemplate")));
        return out;
    }

    /**
     * A map is copied with string keys, a string is read as a JSON object, and anything else, null
     * included, yields an empty immutable map.
     */
    private Map<String, Object> parseStoredTemplate(Object template) {
        if (template instanceof Map<?, ?> map) return mapCast(map);
        if (template instanceof String s) {
            try {
                // The anonymous TypeReference subclass keeps the generic type so Jackson builds a
                // Map<String, Object>.
                return JSON.readValue(s, new TypeReference<Map<String, Object>>() {});
            } catch (Exception ignored) {
                // Text that is not a JSON object, such as "SELECT 1", is wrapped as {"query":
                // "SELECT 1"}.
                return Map.of("query", s);
            }
        }
        return Map.of();
    }

    private Map<String, Object> resolveTemplate(Map<String, Object> template, Map<String, Object> input) {
        Object resolved = resolveObject(template, input);
        // A map template always resolves to a map, so the empty fallback is reached only if
        // resolveObject returns something else.
        return resolved instanceof Map<?, ?> m ? mapCast(m) : Map.of();
    }

    /**
     * Builds new maps and lists rather than changing the template; lists come from Stream.toList
     * and cannot be modified, and non-string leaves such as numbers are returned unchanged.
     */
    private Object resolveObject(Object obj, Map<String, Object> input) {
        if (obj == null) return null;
        if (obj instanceof String s) return resolvePlaceholdersInString(s, input);
        if (obj instanceof List<?> list) return list.stream().map(v -> resolveObject(v, input)).toList();
        if (obj instanceof Map<?, ?> map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), resolveObject(e.getValue(), input));
            return out;
        }
        return obj;
    }

    private Object resolvePlaceholdersInString(String str, Map<String, Object> input) {
        Matcher single = SINGLE_PLACEHOLDER_REGEX.matcher(str);
        if (single.matches()) {
            String key = single.group(1);
            // With input id=42, "{{id}}" becomes the Integer 42 rather than "42"; a name missing
            // from the input leaves the placeholder string unchanged.
            return input.getOrDefault(key, str);
        }
        Matcher matcher = PLACEHOLDER_REGEX.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            // In "id = {{id}}" with id=42 the result is "id = 42"; a missing name keeps its
            // {{...}} text, and quoteReplacement stops $ or \ in a value from being read as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(input.getOrDefault(key, matcher.group(0)))));
        }
        // Copies the text after the last placeholder, or the whole string when none matched.
        matcher.appendTail(sb);
        return sb.toString();
    }

    private record ParsedActionTag(String productTag, String databaseTag, String actionTag) {}

    /**
     * Shallow copy that turns each key into a string with String.valueOf; nested values are shared
     * with the source map.
     */
    private Map<String, Object> mapCast(Map<?, ?> map) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        return out;
    }
}
