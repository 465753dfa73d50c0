/*
 * Converts vector action templates and parameters between their records and string-keyed maps, and
 * turns timestamp values into Instant. Each FromMap method returns null for a null map and coerces
 * loosely typed values through the private helpers. Each ToMap method writes only the non-null
 * optional fields, so a map read back through FromMap gives an equivalent record, apart from empty
 * strings, which come back as null.
 */
package app.zalravan.sdk.vector.types;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Wire-map converters for vector action types. */
public final class VectorActionMaps {

  private VectorActionMaps() {}

  /**
   * Must list exactly the template's named components. Any key missing from this set is copied
   * into extra by vectorActionTemplateFromMap while also being read into its component, and
   * vectorActionTemplateToMap would then write it twice.
   */
  private static final Set<String> TEMPLATE_KNOWN =
      Set.of(
          "namespace", "topK", "includeMetadata", "includeValues", "ids", "id", "text",
          "vector", "filter", "limit", "vectors", "metadata");

  /**
   * Unknown keys are gathered into extra in one pass before the record is built.
   */
  public static VectorActionInterfaceTypes.VectorActionTemplate vectorActionTemplateFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    Map<String, Object> extra = new HashMap<>();
    for (Map.Entry<String, Object> e : m.entrySet()) {
      if (!TEMPLATE_KNOWN.contains(e.getKey())) {
        extra.put(e.getKey(), e.getValue());
      }
    }
    // Empty strings for namespace, id and text become null. includeMetadata and includeValues
    // become null unless they are real Booleans, so the string "true" is lost. extra is null when
    // empty and an unmodifiable map otherwise. An unknown key that holds a null value is kept.
    return new VectorActionInterfaceTypes.VectorActionTemplate(
        stringOrNull(m.get("namespace")),
        m.get("topK"),
        boolOrNull(m.get("includeMetadata")),
        boolOrNull(m.get("includeValues")),
        m.get("ids"),
        stringOrNull(m.get("id")),
        stringOrNull(m.get("text")),
        m.get("vector"),
        m.get("filter"),
        m.get("limit"),
        m.get("vectors"),
        m.get("metadata"),
        extra.isEmpty() ? null : Collections.unmodifiableMap(extra));
  }

  /**
   * Null components are left out of the map. extra is applied last with putAll, so an extra entry
   * whose key equals a named key replaces that component's value.
   */
  public static Map<String, Object> vectorActionTemplateToMap(VectorActionInterfaceTypes.VectorActionTemplate t) {
    if (t == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    putIfNonNull(m, "namespace", t.namespace());
    if (t.topK() != null) {
      m.put("topK", t.topK());
    }
    if (t.includeMetadata() != null) {
      m.put("includeMetadata", t.includeMetadata());
    }
    if (t.includeValues() != null) {
      m.put("includeValues", t.includeValues());
    }
    if (t.ids() != null) {
      m.put("ids", t.ids());
    }
    putIfNonNull(m, "id", t.id());
    putIfNonNull(m, "text", t.text());
    if (t.vector() != null) {
      m.put("vector", t.vector());
    }
    if (t.filter() != null) {
      m.put("filter", t.filter());
    }
    if (t.limit() != null) {
      m.put("limit", t.limit());
    }
    if (t.vectors() != null) {
      m.put("vectors", t.vectors());
    }
    if (t.metadata() != null) {
      m.put("metadata", t.metadata());
    }
    if (t.extra() != null) {
      m.putAll(t.extra());
    }
    return m;
  }

  /**
   * name, path and type must be present and non-empty, because an empty string becomes null and
   * then fails requireNonNull with the key as the message. required is true only for a real
   * Boolean.TRUE, so the string "true" or a missing key gives false.
   */
  public static VectorActionInterfaceTypes.VectorActionParam vectorActionParamFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    return new VectorActionInterfaceTypes.VectorActionParam(
        Objects.requireNonNull(stringOrNull(m.get("name")), "name"),
        Objects.requireNonNull(stringOrNull(m.get("path")), "path"),
        Objects.requireNonNull(stringOrNull(m.get("type")), "type"),
        Boolean.TRUE.equals(m.get("required")),
        m.get("defaultValue"),
        stringOrNull(m.get("description")));
  }

  /**
   * name, path, type and required are always written, while defaultValue and description are
   * written only when non-null.
   */
  public static Map<String, Object> vectorActionParamToMap(VectorActionInterfaceTypes.VectorActionParam p) {
    if (p == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("name", p.name());
    m.put("path", p.path());
    m.put("type", p.type());
    m.put("required", p.required());
    if (p.defaultValue() != null) {
      m.put("defaultValue", p.defaultValue());
    }
    putIfNonNull(m, "description", p.description());
    return m;
  }

  /**
   * A null list gives an empty immutable list. Elements that are not maps are skipped without
   * notice. Keys pass through String.valueOf, so the key 1 becomes "1". The result is an
   * unmodifiable copy.
   */
  public static List<VectorActionInterfaceTypes.VectorActionParam> vectorActionParamsFromList(List<?> list) {
    if (list == null) {
      return List.of();
    }
    List<VectorActionInterfaceTypes.VectorActionParam> out = new ArrayList<>();
    for (Object o : list) {
      if (o instanceof Map<?, ?> mm) {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<?, ?> e : mm.entrySet()) {
          row.put(String.valueOf(e.getKey()), e.getValue());
        }
        out.add(vectorActionParamFromMap(row));
      }
    }
    return List.copyOf(out);
  }

  private static void putIfNonNull(Map<String, Object> m, String k, Object v) {
    if (v != null) {
      m.put(k, v);
    }
  }

  /**
   * Non-string values are turned into text, so 5 becomes "5". Only the empty string is treated as
   * absent; a blank string such as " " is kept.
   */
  private static String stringOrNull(Object o) {
    if (o == null) {
      return null;
    }
    String s = String.valueOf(o);
    return s.isEmpty() ? null : s;
  }

  private static Boolean boolOrNull(Object o) {
    if (o instanceof Boolean b) {
      return b;
    }
    return null;
  }

  /**
   * An Instant passes through unchanged. A Number is read as epoch milliseconds after truncation
   * by longValue, so 1000 is one second past the epoch. Anything else is parsed as an ISO-8601
   * instant, and Instant.parse throws DateTimeParseException for other text.
   */
  public static Instant instantFromObject(Object o) {
    if (o == null) {
      return null;
    }
    if (o instanceof Instant i) {
      return i;
    }
    if (o instanceof Number n) {
      return Instant.ofEpochMilli(n.longValue());
    }
    return Instant.parse(String.valueOf(o));
  }
}
