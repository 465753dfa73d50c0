/*
 * Converts each connection record in VectorConnectionTypes to and from a string-keyed map, with
 * one FromMap and one ToMap method per type. FromMap methods return null for a null map, enforce
 * the keys their record needs, and coerce numbers and booleans through the private helpers at the
 * bottom. Nested maps and lists (envs, options, index) are first copied into maps with String keys
 * and then handed to the matching converter. ToMap methods leave out null optional fields but
 * always write required and primitive ones.
 */
package app.zalravan.sdk.vector.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Wire-map converters for vector connection types. */
public final class VectorConnectionMaps {

  private VectorConnectionMaps() {}

  /**
   * The slug check comes first and throws IllegalArgumentException, not NullPointerException.
   * Because slug goes through String.valueOf rather than stringOrNull, an empty slug is kept as
   * "". active is set only when the value is a real Boolean.
   */
  public static VectorConnectionTypes.VectorEnvConfig envConfigFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    Object slugObj = m.get("slug");
    if (slugObj == null) {
      throw new IllegalArgumentException("env config missing slug");
    }
    return new VectorConnectionTypes.VectorEnvConfig(
        String.valueOf(slugObj),
        stringOrNull(m.get("endpoint")),
        stringOrNull(m.get("apiKey")),
        stringOrNull(m.get("region")),
        stringOrNull(m.get("index")),
        stringOrNull(m.get("namespace")),
        boolOrNull(m.get("active")));
  }

  /**
   * slug is always written; every other field is written only when non-null.
   */
  public static Map<String, Object> envConfigToMap(VectorConnectionTypes.VectorEnvConfig c) {
    if (c == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("slug", c.slug());
    putIfNonNull(m, "endpoint", c.endpoint());
    putIfNonNull(m, "apiKey", c.apiKey());
    putIfNonNull(m, "region", c.region());
    putIfNonNull(m, "index", c.index());
    putIfNonNull(m, "namespace", c.namespace());
    if (c.active() != null) {
      m.put("active", c.active());
    }
    return m;
  }

  /**
   * tag and name must be non-empty. A missing type reaches VectorDBType.fromWire as the text
   * "null". dimensions defaults to 0 when it is absent or not a Number, and fractions are
   * truncated, so 1536.0 gives 1536. metric and indexType are parsed only when present and
   * otherwise stay null.
   */
  public static VectorConnectionTypes.VectorConfig vectorConfigFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    String tag = Objects.requireNonNull(stringOrNull(m.get("tag")), "tag");
    String name = Objects.requireNonNull(stringOrNull(m.get("name")), "name");
    String desc = stringOrNull(m.get("description"));
    VectorTypes.VectorDBType type = VectorTypes.VectorDBType.fromWire(String.valueOf(m.get("type")));
    int dim = 0;
    if (m.get("dimensions") instanceof Number n) {
      dim = n.intValue();
    }
    VectorTypes.DistanceMetric metric =
        m.get("metric") != null ? VectorTypes.DistanceMetric.fromWire(String.valueOf(m.get("metric")))
            : null;
    VectorTypes.VectorIndexType indexType =
        m.get("indexType") != null
            ? VectorTypes.VectorIndexType.fromWire(String.valueOf(m.get("indexType")))
            : null;
    List<VectorConnectionTypes.VectorEnvConfig> envs = List.of();
    Object envsObj = m.get("envs");
    // A value that is not a list leaves envs as the empty list. Entries that are not maps are
    // skipped, but an entry map without a slug throws, which stops the whole parse.
    if (envsObj instanceof List<?> list) {
      List<VectorConnectionTypes.VectorEnvConfig> parsed = new ArrayList<>();
      for (Object o : list) {
        if (o instanceof Map<?, ?> em) {
          Map<String, Object> mm = new HashMap<>();
          for (Map.Entry<?, ?> e : em.entrySet()) {
            mm.put(String.valueOf(e.getKey()), e.getValue());
          }
          parsed.add(envConfigFromMap(mm));
        }
      }
      envs = List.copyOf(parsed);
    }
    return new VectorConnectionTypes.VectorConfig(
        tag, name, desc, type, dim, metric, indexType, envs);
  }

  /**
   * type is read without a null check, so the config must carry a type. Empty envs are omitted,
   * and vectorConfigFromMap turns a missing envs key back into an empty list.
   */
  public static Map<String, Object> vectorConfigToMap(VectorConnectionTypes.VectorConfig c) {
    if (c == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("tag", c.tag());
    m.put("name", c.name());
    putIfNonNull(m, "description", c.description());
    m.put("type", c.type().wire());
    m.put("dimensions", c.dimensions());
    if (c.metric() != null) {
      m.put("metric", c.metric().wire());
    }
    if (c.indexType() != null) {
      m.put("indexType", c.indexType().wire());
    }
    if (c.envs() != null && !c.envs().isEmpty()) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (VectorConnectionTypes.VectorEnvConfig e : c.envs()) {
        list.add(envConfigToMap(e));
      }
      m.put("envs", list);
    }
    return m;
  }

  /**
   * Headers are read only when the value is a map. Each header value is converted to text, while a
   * null value is kept as null. The numeric fields accept only Numbers, so the string "30" for
   * timeout gives null.
   */
  public static VectorConnectionTypes.VectorConnectionOptions connectionOptionsFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    Map<String, String> headers = null;
    Object h = m.get("headers");
    if (h instanceof Map<?, ?> hm) {
      headers = new HashMap<>();
      for (Map.Entry<?, ?> e : hm.entrySet()) {
        headers.put(
            String.valueOf(e.getKey()), e.getValue() != null ? String.valueOf(e.getValue()) : null);
      }
    }
    return new VectorConnectionTypes.VectorConnectionOptions(
        intOrNull(m.get("timeout")),
        boolOrNull(m.get("ssl")),
        intOrNull(m.get("retries")),
        intOrNull(m.get("retryDelay")),
        headers);
  }

  /**
   * Headers are copied into a new HashMap so the output map does not share the record's map, and
   * an empty header map is left out.
   */
  public static Map<String, Object> connectionOptionsToMap(VectorConnectionTypes.VectorConnectionOptions o) {
    if (o == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    putIfNonNullInt(m, "timeout", o.timeout());
    if (o.ssl() != null) {
      m.put("ssl", o.ssl());
    }
    putIfNonNullInt(m, "retries", o.retries());
    putIfNonNullInt(m, "retryDelay", o.retryDelay());
    if (o.headers() != null && !o.headers().isEmpty()) {
      m.put("headers", new HashMap<>(o.headers()));
    }
    return m;
  }

  /**
   * env and vector must be non-empty. options is parsed only when it is a map and is null
   * otherwise.
   */
  public static VectorConnectionTypes.VectorConnectionConfig connectionConfigFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    String env = Objects.requireNonNull(stringOrNull(m.get("env")), "env");
    String vector = Objects.requireNonNull(stringOrNull(m.get("vector")), "vector");
    VectorConnectionTypes.VectorConnectionOptions opts = null;
    Object op = m.get("options");
    if (op instanceof Map<?, ?> om) {
      Map<String, Object> mm = new HashMap<>();
      for (Map.Entry<?, ?> e : om.entrySet()) {
        mm.put(String.valueOf(e.getKey()), e.getValue());
      }
      opts = connectionOptionsFromMap(mm);
    }
    return new VectorConnectionTypes.VectorConnectionConfig(
        env,
        stringOrNull(m.get("product")),
        vector,
        stringOrNull(m.get("namespace")),
        opts);
  }

  public static Map<String, Object> connectionConfigToMap(VectorConnectionTypes.VectorConnectionConfig c) {
    if (c == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("env", c.env());
    putIfNonNull(m, "product", c.product());
    m.put("vector", c.vector());
    putIfNonNull(m, "namespace", c.namespace());
    if (c.options() != null) {
      m.put("options", connectionOptionsToMap(c.options()));
    }
    return m;
  }

  /**
   * connected is false unless the value is Boolean.TRUE. dimensions is narrowed to int, so 3L
   * becomes 3. vectorCount and latency stay null when absent or not Numbers.
   */
  public static VectorConnectionTypes.VectorConnectionResult connectionResultFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    boolean connected = Boolean.TRUE.equals(m.get("connected"));
    return new VectorConnectionTypes.VectorConnectionResult(
        connected,
        stringOrNull(m.get("index")),
        longToIntOrNull(m.get("dimensions")),
        longOrNull(m.get("vectorCount")),
        longOrNull(m.get("latency")),
        stringOrNull(m.get("error")));
  }

  /**
   * connected is always written; the other fields are written only when non-null.
   */
  public static Map<String, Object> connectionResultToMap(VectorConnectionTypes.VectorConnectionResult r) {
    if (r == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("connected", r.connected());
    putIfNonNull(m, "index", r.index());
    if (r.dimensions() != null) {
      m.put("dimensions", r.dimensions());
    }
    if (r.vectorCount() != null) {
      m.put("vectorCount", r.vectorCount());
    }
    if (r.latency() != null) {
      m.put("latency", r.latency());
    }
    putIfNonNull(m, "error", r.error());
    return m;
  }

  /**
   * vector, env, endpoint and index must be non-empty. type and metric are always passed to
   * fromWire, even when absent, in which case they arrive as the text "null". dimensions defaults
   * to 0.
   */
  public static VectorConnectionTypes.VectorConnectionContext connectionContextFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    int dim = 0;
    if (m.get("dimensions") instanceof Number n) {
      dim = n.intValue();
    }
    return new VectorConnectionTypes.VectorConnectionContext(
        Objects.requireNonNull(stringOrNull(m.get("vector")), "vector"),
        Objects.requireNonNull(stringOrNull(m.get("env")), "env"),
        stringOrNull(m.get("product")),
        VectorTypes.VectorDBType.fromWire(String.valueOf(m.get("type"))),
        Objects.requireNonNull(stringOrNull(m.get("endpoint")), "endpoint"),
        Objects.requireNonNull(stringOrNull(m.get("index")), "index"),
        stringOrNull(m.get("namespace")),
        dim,
        VectorTypes.DistanceMetric.fromWire(String.valueOf(m.get("metric"))),
        Boolean.TRUE.equals(m.get("connected")));
  }

  /**
   * Every field except product and namespace is written unconditionally. type and metric are read
   * without null checks, so both must be set.
   */
  public static Map<String, Object> connectionContextToMap(VectorConnectionTypes.VectorConnectionContext c) {
    if (c == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("vector", c.vector());
    m.put("env", c.env());
    putIfNonNull(m, "product", c.product());
    m.put("type", c.type().wire());
    m.put("endpoint", c.endpoint());
    m.put("index", c.index());
    putIfNonNull(m, "namespace", c.namespace());
    m.put("dimensions", c.dimensions());
    m.put("metric", c.metric().wire());
    m.put("connected", c.connected());
    return m;
  }

  /**
   * Uses snake_case keys. All five fields are required and non-empty, and a failure names the
   * snake_case key.
   */
  public static VectorConnectionTypes.VectorServiceConfig serviceConfigFromMap(Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    return new VectorConnectionTypes.VectorServiceConfig(
        Objects.requireNonNull(stringOrNull(m.get("workspace_id")), "workspace_id"),
        Objects.requireNonNull(stringOrNull(m.get("public_key")), "public_key"),
        Objects.requireNonNull(stringOrNull(m.get("user_id")), "user_id"),
        Objects.requireNonNull(stringOrNull(m.get("token")), "token"),
        Objects.requireNonNull(stringOrNull(m.get("env_type")), "env_type"));
  }

  public static Map<String, Object> serviceConfigToMap(VectorConnectionTypes.VectorServiceConfig c) {
    if (c == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("workspace_id", c.workspaceId());
    m.put("public_key", c.publicKey());
    m.put("user_id", c.userId());
    m.put("token", c.token());
    m.put("env_type", c.envType());
    return m;
  }

  /**
   * latency defaults to 0. The index block is parsed only when it is a map; inside it dimensions
   * and vectorCount default to 0, and metric stays plain text rather than an enum.
   */
  public static VectorConnectionTypes.VectorTestConnectionResult testConnectionResultFromMap(
      Map<String, Object> m) {
    if (m == null) {
      return null;
    }
    long latency = 0L;
    if (m.get("latency") instanceof Number n) {
      latency = n.longValue();
    }
    VectorConnectionTypes.TestConnectionIndexInfo idx = null;
    Object io = m.get("index");
    if (io instanceof Map<?, ?> im) {
      int dim = 0;
      if (im.get("dimensions") instanceof Number dn) {
        dim = dn.intValue();
      }
      long vc = 0L;
      if (im.get("vectorCount") instanceof Number vn) {
        vc = vn.longValue();
      }
      idx =
          new VectorConnectionTypes.TestConnectionIndexInfo(
              stringOrNull(im.get("name")), dim, stringOrNull(im.get("metric")), vc);
    }
    return new VectorConnectionTypes.VectorTestConnectionResult(
        Boolean.TRUE.equals(m.get("success")), latency, idx, stringOrNull(m.get("error")));
  }

  /**
   * success, latency and the index counts are always written. As a result, a result parsed from a
   * map that lacked those counts comes back with explicit zeros.
   */
  public static Map<String, Object> testConnectionResultToMap(VectorConnectionTypes.VectorTestConnectionResult r) {
    if (r == null) {
      return null;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("success", r.success());
    m.put("latency", r.latency());
    if (r.index() != null) {
      Map<String, Object> im = new HashMap<>();
      putIfNonNull(im, "name", r.index().name());
      im.put("dimensions", r.index().dimensions());
      putIfNonNull(im, "metric", r.index().metric());
      im.put("vectorCount", r.index().vectorCount());
      m.put("index", im);
    }
    putIfNonNull(m, "error", r.error());
    return m;
  }

  private static void putIfNonNull(Map<String, Object> m, String k, Object v) {
    if (v != null) {
      m.put(k, v);
    }
  }

  private static void putIfNonNullInt(Map<String, Object> m, String k, Integer v) {
    if (v != null) {
      m.put(k, v);
    }
  }

  private static String stringOrNull(Object v) {
    if (v == null) {
      return null;
    }
    String s = String.valueOf(v);
    return s.isEmpty() ? null : s;
  }

  /**
   * Accepts only Numbers and truncates fractions, so 2.9 gives 2.
   */
  private static Integer intOrNull(Object v) {
    if (v instanceof Number n) {
      return n.intValue();
    }
    return null;
  }

  private static Long longOrNull(Object v) {
    if (v instanceof Number n) {
      return n.longValue();
    }
    return null;
  }

  /**
   * Narrows any Number with intValue, so a value outside the int range keeps only its low 32 bits.
   */
  private static Integer longToIntOrNull(Object v) {
    if (v instanceof Number n) {
      return n.intValue();
    }
    return null;
  }

  /**
   * Only a real Boolean counts; the string "true" gives null.
   */
  private static Boolean boolOrNull(Object v) {
    if (v instanceof Boolean b) {
      return b;
    }
    return null;
  }
}
