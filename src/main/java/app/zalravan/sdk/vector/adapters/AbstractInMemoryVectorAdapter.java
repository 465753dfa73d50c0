/*
 * Implements the vector store operations over a single in-process list of row maps with id, values
 * and optional metadata. Rows are found by linear scans. upsert replaces the row with an equal id
 * in place and otherwise appends, so insertion order drives query ties, listing and paging. query
 * scores rows against a query vector with the chosen metric, keeps rows that match the metadata
 * filter and minimum score, and returns the best topK. connect only records options, which
 * describeIndexResult and listIndexesResult read later; no store operation checks the connected
 * flag.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory implementation of vector operations
 * (connect, upsert, query, fetch, delete, …).
 */
abstract class AbstractInMemoryVectorAdapter extends BaseVectorAdapter {

  /**
   * Rows are shallow copies of caller maps: replacing top-level keys later does not affect the
   * store, but nested lists and maps are shared.
   */
  private final List<Map<String, Object>> store = new ArrayList<>();

  /** Default page size for listing vector ids. */
  private static final int LIST_PAGE = 1000;

  @Override
  public Map<String, Object> connect(Map<String, Object> options) {
    this.connectionOptions = options;
    this.connected = true;
    return Map.of("connected", true, "type", type().name());
  }

  @Override
  public Map<String, Object> testConnection(Map<String, Object> options) {
    return Map.of("success", true, "type", type().name());
  }

  @Override
  public void disconnect() {
    this.connected = false;
  }

  /**
   * Ids are compared as raw objects here, so Integer 1 and "1" are separate rows, while fetch and
   * delete compare String.valueOf forms. The count is one per input row, replacements and
   * duplicates included.
   */
  @Override
  public int upsert(List<Map<String, Object>> vectors) {
    int count = 0;
    for (Map<String, Object> vec : vectors) {
      Object id = vec.get("id");
      boolean replaced = false;
      for (int i = 0; i < store.size(); i++) {
        if (Objects.equals(store.get(i).get("id"), id)) {
          store.set(i, new HashMap<>(vec));
          replaced = true;
          break;
        }
      }
      if (!replaced) {
        store.add(new HashMap<>(vec));
      }
      count++;
    }
    return count;
  }

  private record Scored(Map<String, Object> row, double score) {
  }

  @Override
  public List<Map<String, Object>> query(Map<String, Object> options) {
    // A non-Number topK throws ClassCastException. A negative value is clamped to 0, which returns
    // an empty list.
    int topKRaw = ((Number) options.getOrDefault("topK", 10)).intValue();
    int topK = Math.max(0, topKRaw);
    Object qv = options.get("vector");
    // Without a query vector, the first topK rows matching any filter are returned unscored in
    // insertion order, with all fields.
    if (!(qv instanceof List<?> queryVector) || queryVector.isEmpty()) {
      // Filter example: {lang: "en"} matches metadata {lang: "en", year: 2020} but not {lang:
      // "fr"} or a row without metadata.
      return store.stream().filter(r -> !(options.get("filter") instanceof Map<?, ?> filter)
          || (r.get("metadata") instanceof Map<?, ?> md && md.entrySet().containsAll(filter.entrySet())))
          .limit(topK).map(r -> {
        Map<String, Object> m = new HashMap<>();
        m.putAll(r);
        return m;
      }).toList();
    }

    double[] q = toDoubleArray(queryVector);
    if (q.length == 0) {
      return store.stream().limit(topK).map(r -> {
        Map<String, Object> m = new HashMap<>();
        m.putAll(r);
        return m;
      }).toList();
    }

    // Defaults to cosine. Accepts either the enum or a wire string.
    VectorTypes.DistanceMetric metric = parseMetric(options.get("metric"));
    // A minScore that is not a Number, such as "0.5", is ignored.
    Double minScore = minScoreThreshold(options.get("minScore"));
    // Metadata is included unless set to FALSE; values are included only when set to TRUE.
    boolean includeMetadata = !Boolean.FALSE.equals(options.get("includeMetadata"));
    boolean includeValues = Boolean.TRUE.equals(options.get("includeValues"));

    List<Scored> scored = new ArrayList<>();
    for (Map<String, Object> row : store) {
      Object vals = row.get("values");
      // Rows with no values list, or with a different length than the query, are skipped rather
      // than scored. Non-numeric elements count as 0.0.
      if (!(vals instanceof List<?>)) {
        continue;
      }
      double[] v = toDoubleArray(vals);
      if (v.length != q.length) {
        continue;
      }
      // A filter keeps only rows whose metadata holds every one of its entries.
      if (options.get("filter") instanceof Map<?, ?> filter && !(row.get("metadata") instanceof Map<?, ?> md
          && md.entrySet().containsAll(filter.entrySet()))) {
        continue;
      }
      double score = similarity(q, v, metric);
      if (minScore != null && score < minScore) {
        continue;
      }
      scored.add(new Scored(new HashMap<>(row), score));
    }
    // Negation sorts highest score first. List.sort is stable, so tied rows keep insertion order.
    scored.sort(Comparator.comparingDouble(s -> -s.score));
    List<Map<String, Object>> out = new ArrayList<>();
    for (int i = 0; i < Math.min(topK, scored.size()); i++) {
      // LinkedHashMap keeps the output keys in the order id, score, metadata, values.
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", scored.get(i).row.get("id"));
      m.put("score", scored.get(i).score);
      if (includeMetadata) {
        m.put("metadata", scored.get(i).row.get("metadata"));
      }
      if (includeValues) {
        m.put("values", scored.get(i).row.get("values"));
      }
      out.add(m);
    }
    return out;
  }

  /**
   * Results follow store order, not the order of ids. Unknown ids are skipped, and repeated ids do
   * not repeat rows.
   */
  @Override
  public List<Map<String, Object>> fetch(List<String> ids) {
    return store.stream()
        .filter(v -> ids.contains(String.valueOf(v.get("id"))))
        .map(r -> {
          Map<String, Object> m = new HashMap<>();
          m.putAll(r);
          return m;
        })
        .toList();
  }

  @Override
  public int delete(List<String> ids) {
    int before = store.size();
    store.removeIf(v -> ids.contains(String.valueOf(v.get("id"))));
    return before - store.size();
  }

  @Override
  public int deleteAll() {
    int n = store.size();
    store.clear();
    return n;
  }

  @Override
  public Map<String, Object> updateVector(Map<String, Object> options) {
    String id = String.valueOf(options.get("id"));
    for (int i = 0; i < store.size(); i++) {
      Map<String, Object> row = store.get(i);
      if (!Objects.equals(String.valueOf(row.get("id")), id)) {
        continue;
      }
      Map<String, Object> copy = new HashMap<>(row);
      if (options.containsKey("setMetadata") && options.get("setMetadata") instanceof Map<?, ?> sm) {
        @SuppressWarnings("unchecked")
        Map<String, Object> meta = (Map<String, Object>) sm;
        copy.put("metadata", new HashMap<>(meta));
      } else if (options.containsKey("mergeMetadata") && options.get("mergeMetadata") instanceof Map<?, ?> mm) {
        @SuppressWarnings("unchecked")
        Map<String, Object> add = (Map<String, Object>) mm;
        @SuppressWarnings("unchecked")
        Map<String, Object> cur = (Map<String, Object>) copy.getOrDefault("metadata", new HashMap<>());
        cur = new HashMap<>(cur);
        cur.putAll(add);
        copy.put("metadata", cur);
      }
      if (options.containsKey("values") && options.get("values") instanceof List<?> values) {
        copy.put("values", values);
      }
      store.set(i, copy);
      return Map.of("id", id, "ok", true);
    }
    return Map.of("id", id, "ok", false);
  }

  @Override
  public Map<String, Object> listVectorIds(Map<String, Object> options) {
    String prefix = options.get("prefix") == null ? null : String.valueOf(options.get("prefix"));
    int limit = ((Number) options.getOrDefault("limit", LIST_PAGE)).intValue();
    String cursor = options.get("cursor") == null ? null : String.valueOf(options.get("cursor"));
    List<String> all = new ArrayList<>();
    for (Map<String, Object> row : store) {
      String iid = String.valueOf(row.get("id"));
      if (prefix != null && !iid.startsWith(prefix)) {
        continue;
      }
      all.add(iid);
    }
    int start = 0;
    if (cursor != null && !cursor.isEmpty()) {
      int idx = all.indexOf(cursor);
      start = idx < 0 ? 0 : idx + 1;
    }
    int end = Math.min(start + limit, all.size());
    List<String> page = all.subList(start, end);
    String nextCursor = (end < all.size() && !page.isEmpty()) ? page.get(page.size() - 1) : null;
    // nextCursor is null on the last page, so a null-tolerant map is used
    Map<String, Object> result = new HashMap<>();
    result.put("ids", page);
    result.put("nextCursor", nextCursor);
    return result;
  }

  @Override
  public Map<String, Object> listNamespacesResult() {
    // Always reports exactly one namespace: the adapter's namespace, or "default" when that is
    // null or empty. The store is not split by namespace.
    return Map.of("namespaces", List.of(Map.of("name", getNamespace() != null && !getNamespace().isEmpty() ? getNamespace() : "default")));
  }

  /**
   * Clears the whole store when given "default" or the current namespace, and ignores any other
   * name.
   */
  @Override
  public void deleteNamespace(String namespace) {
    if ("default".equals(namespace) || (getNamespace() != null && getNamespace().equals(namespace))) {
      store.clear();
    }
  }

  @Override
  public Map<String, Object> describeIndexResult() {
    int dims = 0;
    if (connectionOptions != null && connectionOptions.get("dimensions") instanceof Number n) {
      dims = n.intValue();
    }
    return Map.of("name", connectionOptions != null ? String.valueOf(connectionOptions.getOrDefault("index", "")) : "", "status", "ready", "dimension", dims);
  }

  @Override
  public Map<String, Object> getIndexStatsResult() {
    // All rows are counted under "default".
    return Map.of("vectorCount", store.size(), "namespaces", Map.of("default", Map.of("vectorCount", store.size())));
  }

  @Override
  public List<Map<String, Object>> listIndexesResult() {
    if (connectionOptions == null) {
      return List.of();
    }
    return List.of(Map.of("name", String.valueOf(connectionOptions.getOrDefault("index", "default"))));
  }

  @Override
  public boolean supportsFeature(VectorTypes.VectorFeature feature) {
    return feature == VectorTypes.VectorFeature.METADATA_FILTERING
      || feature == VectorTypes.VectorFeature.NAMESPACES
      || feature == VectorTypes.VectorFeature.BATCH_OPERATIONS
      || feature == VectorTypes.VectorFeature.INDEX_MANAGEMENT
      || feature == VectorTypes.VectorFeature.VECTOR_UPDATES;
  }

  private static VectorTypes.DistanceMetric parseMetric(Object o) {
    if (o == null) {
      return VectorTypes.DistanceMetric.COSINE;
    }
    if (o instanceof VectorTypes.DistanceMetric m) {
      return m;
    }
    return VectorTypes.DistanceMetric.fromWire(String.valueOf(o));
  }

  private static Double minScoreThreshold(Object raw) {
    if (raw instanceof Number n) {
      return n.doubleValue();
    }
    return null;
  }

  /**
   * A value that is not a list gives an empty array, and elements that are not numbers become 0.0.
   */
  private static double[] toDoubleArray(Object listObj) {
    if (!(listObj instanceof List<?> list)) {
      return new double[0];
    }
    double[] a = new double[list.size()];
    for (int i = 0; i < list.size(); i++) {
      Object v = list.get(i);
      a[i] = v instanceof Number n ? n.doubleValue() : 0.0;
    }
    return a;
  }

  /**
   * Higher is better for every metric. EUCLIDEAN maps distance d to 1/(1+d), so identical vectors
   * score 1 and distance 3 scores 0.25. MANHATTAN and HAMMING are scored as cosine. The dot
   * product is unbounded.
   */
  private static double similarity(double[] q, double[] v,
      VectorTypes.DistanceMetric metric) {
    return switch (metric) {
      case EUCLIDEAN -> 1.0 / (1.0 + euclidean(q, v));
      case DOT_PRODUCT -> dotProduct(q, v);
      case COSINE, MANHATTAN, HAMMING -> cosineSimilarity(q, v);
    };
  }

  /**
   * Example: [1,0] against [1,1] gives 1/(1·√2) ≈ 0.707. A zero vector scores 0 instead of
   * dividing by zero.
   */
  private static double cosineSimilarity(double[] a, double[] b) {
    if (a.length != b.length) {
      return 0;
    }
    double dot = 0;
    double na = 0;
    double nb = 0;
    for (int i = 0; i < a.length; i++) {
      dot += a[i] * b[i];
      na += a[i] * a[i];
      nb += b[i] * b[i];
    }
    double d = Math.sqrt(na) * Math.sqrt(nb);
    return d == 0 ? 0 : dot / d;
  }

  /**
   * A length mismatch gives infinity, which similarity turns into 0.
   */
  private static double euclidean(double[] a, double[] b) {
    if (a.length != b.length) {
      return Double.POSITIVE_INFINITY;
    }
    double s = 0;
    for (int i = 0; i < a.length; i++) {
      double d = a[i] - b[i];
      s += d * d;
    }
    return Math.sqrt(s);
  }

  private static double dotProduct(double[] a, double[] b) {
    if (a.length != b.length) {
      return 0;
    }
    double s = 0;
    for (int i = 0; i < a.length; i++) {
      s += a[i] * b[i];
    }
    return s;
  }
}
