/*
 * Keeps action definitions in memory, keyed by "vector:actionTag", and fills their templates with
 * caller input. create stores an action built from options, taking its parameters either from the
 * given list or from a scan of the template for {{name}} placeholders. update, fetch, delete and
 * resolve look actions up by the same composite key, so an action must be created before it can be
 * updated or resolved. Stored actions wrap the template as {"options": template}, which fetch and
 * resolve unwrap. State is held in plain HashMaps.
 */
package app.zalravan.sdk.vector.actions;

import app.zalravan.sdk.vector.types.VectorActionInterfaceTypes;
import app.zalravan.sdk.vector.utils.VectorError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages vector actions: placeholder resolution ({{}} syntax), store CRUD.
 */
public class VectorActionManager {

  /**
   * \w allows only letters, digits and underscore, so {{ a }} and {{a-b}} are not placeholders and
   * stay as literal text.
   */
  private static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\{\\{(\\w+)\\}\\}");
  /**
   * Anchored form that matches a string consisting of exactly one placeholder. resolveValue uses
   * it to return the input value with its own type.
   */
  private static final Pattern SINGLE_PLACEHOLDER_REGEX = Pattern.compile("^\\{\\{(\\w+)\\}\\}$");

  /**
   * Values are mutable maps that update changes in place.
   */
  private final Map<String, Map<String, Object>> actions = new HashMap<>();
  private final Set<String> vectors = new HashSet<>();

  /**
   * A missing vector or actionTag becomes "", so both missing gives the key ":". An existing key
   * is replaced. Example: vector "docs" and actionTag "search" are stored as "docs:search".
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> create(Map<String, Object> options) {
    String product = String.valueOf(options.getOrDefault("product", ""));
    String vector = String.valueOf(options.getOrDefault("vector", ""));
    String actionTag = String.valueOf(options.getOrDefault("actionTag", ""));
    String fullActionTag = vector + ":" + actionTag;
    Object paramsObj = options.get("parameters");
    List<Map<String, Object>> parameters;
    // Elements of a given parameter list that are not maps are dropped, and each kept map is
    // copied with string keys.
    if (paramsObj instanceof List<?> l) {
      parameters = l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList();
    } else {
      // Without a parameter list, parameters are derived from the template. A template that is not
      // a Map throws ClassCastException here.
      parameters = extractParametersFromTemplate(castMap((Map<?, ?>) options.getOrDefault("template", Map.of())));
    }
    Map<String, Object> actionData = new HashMap<>();
    actionData.put("product", product);
    actionData.put("vector", vector);
    actionData.put("name", options.get("name"));
    actionData.put("tag", fullActionTag);
    actionData.put("description", options.get("description"));
    // The operation defaults to "query" before normalization.
    actionData.put("operation", mapOperationType(String.valueOf(options.getOrDefault("operation", "query"))));
    actionData.put("template", Map.of("options", options.getOrDefault("template", Map.of())));
    actionData.put("parameters", parameters);
    actions.put(fullActionTag, actionData);
    vectors.add(vector);
    return actionData;
  }

  /**
   * Only keys present in options overwrite fields, and product, vector, tag and operation never
   * change. Parameters are stored as given, not filtered or re-derived from a new template. The
   * stored map itself is returned, so changes the caller makes to it also change the store.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> update(Map<String, Object> options) {
    String vector = String.valueOf(options.getOrDefault("vector", ""));
    String actionTag = String.valueOf(options.getOrDefault("actionTag", ""));
    String fullActionTag = vector + ":" + actionTag;
    Map<String, Object> existing = actions.get(fullActionTag);
    if (existing == null) {
      throw new VectorError("Vector action not found: " + fullActionTag);
    }
    if (options.containsKey("name")) existing.put("name", options.get("name"));
    if (options.containsKey("description")) existing.put("description", options.get("description"));
    if (options.containsKey("template")) existing.put("template", Map.of("options", options.get("template")));
    if (options.containsKey("parameters")) existing.put("parameters", options.get("parameters"));
    return existing;
  }

  /**
   * Returns null for an unknown key, while update and resolve throw VectorError.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> fetch(Map<String, Object> options) {
    String vector = String.valueOf(options.getOrDefault("vector", ""));
    String actionTag = String.valueOf(options.getOrDefault("actionTag", ""));
    String fullActionTag = vector + ":" + actionTag;
    Map<String, Object> action = actions.get(fullActionTag);
    if (action == null) return null;
    return convertToActionDefinition(action);
  }

  /**
   * The trailing ":" in the prefix keeps vector "docs" from matching "docs2:x". Result order
   * follows HashMap iteration and is unspecified.
   */
  public List<Map<String, Object>> fetchAll(Map<String, Object> options) {
    String vector = String.valueOf(options.getOrDefault("vector", ""));
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> e : actions.entrySet()) {
      if (e.getKey().startsWith(vector + ":")) {
        out.add(convertToActionDefinition(e.getValue()));
      }
    }
    return out;
  }

  /**
   * An unknown key is silently ignored.
   */
  public void delete(Map<String, Object> options) {
    String vector = String.valueOf(options.getOrDefault("vector", ""));
    String actionTag = String.valueOf(options.getOrDefault("actionTag", ""));
    actions.remove(vector + ":" + actionTag);
  }

  /**
   * Reads the action tag from "action", not "actionTag". Input that is missing or not a map
   * becomes empty, which leaves every placeholder unresolved.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> resolve(Map<String, Object> options) {
    String vector = String.valueOf(options.getOrDefault("vector", ""));
    String action = String.valueOf(options.getOrDefault("action", ""));
    String fullActionTag = vector + ":" + action;
    Map<String, Object> stored = actions.get(fullActionTag);
    if (stored == null) {
      throw new VectorError("Action with tag '" + fullActionTag + "' not found");
    }
    Map<String, Object> templateWrapper = castMap((Map<?, ?>) stored.getOrDefault("template", Map.of()));
    Map<String, Object> template = castMap((Map<?, ?>) templateWrapper.getOrDefault("options", Map.of()));
    Map<String, Object> input = options.get("input") instanceof Map<?, ?> m ? castMap(m) : Map.of();
    return resolvePlaceholders(template, input);
  }

  /**
   * Each placeholder name is recorded once, with the path of its first occurrence in iteration
   * order. Example: {"q": "{{text}} by {{author}}"} yields text and author, both at path "q".
   */
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> extractParametersFromTemplate(Map<String, Object> template) {
    List<Map<String, Object>> params = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    processTemplateValue(template, "", params, seen);
    return params;
  }

  @SuppressWarnings("unchecked")
  private void processTemplateValue(Object value, String path, List<Map<String, Object>> params, Set<String> seen) {
    // Paths join map keys with dots and add [i] for list elements, with no leading dot at the top
    // level, as in filter.tags[0]. Every parameter is typed string and marked required.
    if (value instanceof String s) {
      for (String name : extractPlaceholders(s)) {
        if (!seen.add(name)) continue;
        params.add(Map.of("name", name, "path", path, "type", "string", "required", Boolean.TRUE));
      }
      return;
    }
    if (value instanceof List<?> l) {
      for (int i = 0; i < l.size(); i++) {
        processTemplateValue(l.get(i), path + "[" + i + "]", params, seen);
      }
      return;
    }
    if (value instanceof Map<?, ?> map) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        String nextPath = path.isEmpty() ? String.valueOf(e.getKey()) : path + "." + e.getKey();
        processTemplateValue(e.getValue(), nextPath, params, seen);
      }
    }
  }

  private List<String> extractPlaceholders(String value) {
    List<String> out = new ArrayList<>();
    Matcher matcher = PLACEHOLDER_REGEX.matcher(value);
    while (matcher.find()) {
      out.add(matcher.group(1));
    }
    return out;
  }

  private String mapOperationType(String operation) {
    return VectorActionInterfaceTypes.VectorActionOperation.normalizeWire(operation);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> convertToActionDefinition(Map<String, Object> action) {
    Map<String, Object> templateWrapper = castMap((Map<?, ?>) action.getOrDefault("template", Map.of()));
    // Name and description may be absent, so a null-tolerant map is used
    Map<String, Object> definition = new HashMap<>();
    definition.put("name", action.get("name"));
    definition.put("tag", action.get("tag"));
    definition.put("operation", action.get("operation"));
    definition.put("description", action.get("description"));
    definition.put("template", templateWrapper.getOrDefault("options", Map.of()));
    definition.put("parameters", action.getOrDefault("parameters", List.of()));
    return definition;
  }

  /**
   * The top level is always rebuilt as a new map, so the stored template is never modified.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> resolvePlaceholders(Map<String, Object> template, Map<String, Object> input) {
    return castMap((Map<?, ?>) resolveValue(template, input));
  }

  /**
   * A whole-string placeholder returns the raw input value, so a number stays a number, and a
   * present null gives null. Embedded placeholders are replaced with String.valueOf text, and
   * missing keys stay literal. Example: input {n: 5} turns "{{n}}" into 5, "top {{n}}" into "top
   * 5", and "{{m}}" into "{{m}}".
   */
  @SuppressWarnings("unchecked")
  private Object resolveValue(Object value, Map<String, Object> input) {
    if (value == null) return null;
    if (value instanceof String s) {
      Matcher single = SINGLE_PLACEHOLDER_REGEX.matcher(s);
      if (single.matches()) {
        String key = single.group(1);
        return input.containsKey(key) ? input.get(key) : s;
      }
      Matcher m = PLACEHOLDER_REGEX.matcher(s);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        String key = m.group(1);
        // quoteReplacement stops "$" and "\" in values from being read as group references by
        // appendReplacement.
        m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(input.getOrDefault(key, m.group(0)))));
      }
      m.appendTail(sb);
      return sb.toString();
    }
    if (value instanceof List<?> list) {
      // Lists come back unmodifiable because Stream.toList is used.
      return list.stream().map(v -> resolveValue(v, input)).toList();
    }
    if (value instanceof Map<?, ?> map) {
      Map<String, Object> out = new HashMap<>();
      for (Map.Entry<?, ?> e : map.entrySet()) {
        out.put(String.valueOf(e.getKey()), resolveValue(e.getValue(), input));
      }
      return out;
    }
    return value;
  }

  /**
   * Shallow copy with keys converted by String.valueOf. Keys with the same string form collapse,
   * and the last one wins.
   */
  private Map<String, Object> castMap(Map<?, ?> map) {
    Map<String, Object> out = new HashMap<>();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      out.put(String.valueOf(e.getKey()), e.getValue());
    }
    return out;
  }
}
