/*
 * Collects action settings under fixed keys through chained setters, each returning this, and
 * build checks that name, tag, tableName, operation and template were set before returning an
 * unmodifiable copy. The keys match the ones ActionManager.create and update read.
 */
package app.zalravan.sdk.database.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * ActionBuilder - Fluent API for creating database actions
 */
class ActionBuilder {
    /**
     * Holds every value set so far; setting the same field twice keeps only the last value.
     */
    private final Map<String, Object> options = new HashMap<>();

    // Action name
    public ActionBuilder name(String name) {
        options.put("name", name);
        return this;
    }

    // Action tag (e.g., "mysql:getUser")
    public ActionBuilder tag(String tag) {
        options.put("tag", tag);
        return this;
    }

    // Table name
    public ActionBuilder table(String tableName) {
        options.put("tableName", tableName);
        return this;
    }

    // Operation type (e.g., "QUERY", "INSERT", "UPDATE", "DELETE")
    public ActionBuilder operation(String operation) {
        options.put("operation", operation);
        return this;
    }

    // Action description
    public ActionBuilder description(String description) {
        options.put("description", description);
        return this;
    }

    // Template for placeholder-based queries
    public ActionBuilder template(Map<String, Object> template) {
        options.put("template", template);
        return this;
    }

    // Filter template
    public ActionBuilder filter(Map<String, Object> filterTemplate) {
        options.put("filterTemplate", filterTemplate);
        return this;
    }
    /**
     * Build the action definition
     */
    public Map<String, Object> build() {
        // Only presence is checked: description and filterTemplate are optional, and a key holding
        // null still passes here.
        if (!options.containsKey("name")) {
            throw new IllegalStateException("Action name is required");
        }
        if (!options.containsKey("tag")) {
            throw new IllegalStateException("Action tag is required");
        }
        if (!options.containsKey("tableName")) {
            throw new IllegalStateException("Table name is required");
        }
        if (!options.containsKey("operation")) {
            throw new IllegalStateException("Operation type is required");
        }
        if (!options.containsKey("template")) {
            throw new IllegalStateException("Template is required");
        }
        // Map.copyOf rejects null values, so a setter called with null makes build throw
        // NullPointerException; the returned map cannot be modified, and later setter calls do not
        // change it.
        return Map.copyOf(options);
    }
}
