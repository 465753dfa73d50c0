/*
 * Option records for count, sum, average, min/max, aggregate and group-by requests validate their
 * required components and flatten themselves through toMap into an insertion-ordered map. Each
 * toMap writes the required keys first, then adds an optional key only when its value is non-null,
 * and drops where and having when they are empty, so absent options never appear as null entries.
 * Static op helpers build single-entry operation maps such as {"$sum": column}. Callers place
 * these as values in the operations maps of AggregateOptions and GroupByOptions. GroupByOrderBy
 * and StringAggOptions convert the same way when nested.
 */
package app.zalravan.sdk.database.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Aggregation types — count / sum / avg / groupBy / aggregate options. */
public final class AggregationTypes {

  private AggregationTypes() {}

  public record CountOptions(
      String table, Map<String, Object> where, String column, Boolean distinct,
      String env, String product, String database, Object transaction) {
    public CountOptions {
      Objects.requireNonNull(table, "table");
    }

    /**
     * For example, table "orders", an empty where, distinct false and everything else null gives
     * {table=orders, distinct=false}. The empty where is dropped, but false is kept because only
     * null is tested. LinkedHashMap keeps the keys in the order they were put.
     */
    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("table", table);
      if (where != null && !where.isEmpty()) m.put("where", where);
      if (column != null) m.put("column", column);
      if (distinct != null) m.put("distinct", distinct);
      if (env != null) m.put("env", env);
      if (product != null) m.put("product", product);
      if (database != null) m.put("database", database);
      if (transaction != null) m.put("transaction", transaction);
      return m;
    }
  }

  public record SumOptions(
      String table, Map<String, Object> where, String column,
      String env, String product, String database, Object transaction) {
    public SumOptions {
      Objects.requireNonNull(table, "table");
      Objects.requireNonNull(column, "column");
    }

    /**
     * The table and column keys always come first, in that order; AvgOptions and MinMaxOptions
     * build exactly the same layout.
     */
    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("table", table);
      m.put("column", column);
      if (where != null && !where.isEmpty()) m.put("where", where);
      if (env != null) m.put("env", env);
      if (product != null) m.put("product", product);
      if (database != null) m.put("database", database);
      if (transaction != null) m.put("transaction", transaction);
      return m;
    }
  }

  public record AvgOptions(
      String table, Map<String, Object> where, String column,
      String env, String product, String database, Object transaction) {
    public AvgOptions {
      Objects.requireNonNull(table, "table");
      Objects.requireNonNull(column, "column");
    }

    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("table", table);
      m.put("column", column);
      if (where != null && !where.isEmpty()) m.put("where", where);
      if (env != null) m.put("env", env);
      if (product != null) m.put("product", product);
      if (database != null) m.put("database", database);
      if (transaction != null) m.put("transaction", transaction);
      return m;
    }
  }

  /**
   * No component chooses between min and max, so toMap emits identical keys for either use.
   */
  public record MinMaxOptions(
      String table, Map<String, Object> where, String column,
      String env, String product, String database, Object transaction) {
    public MinMaxOptions {
      Objects.requireNonNull(table, "table");
      Objects.requireNonNull(column, "column");
    }

    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("table", table);
      m.put("column", column);
      if (where != null && !where.isEmpty()) m.put("where", where);
      if (env != null) m.put("env", env);
      if (product != null) m.put("product", product);
      if (database != null) m.put("database", database);
      if (transaction != null) m.put("transaction", transaction);
      return m;
    }
  }

  public record AggregateOptions(
      String table, Map<String, Object> where,
      Map<String, Map<String, Object>> operations,
      String env, String product, String database, Object transaction) {
    public AggregateOptions {
      Objects.requireNonNull(table, "table");
      Objects.requireNonNull(operations, "operations");
    }

    /**
     * The operations entries are copied into a new LinkedHashMap in the caller's iteration order,
     * but each inner operation map is the same object that was passed in.
     */
    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("table", table);
      if (where != null && !where.isEmpty()) m.put("where", where);
      LinkedHashMap<String, Object> ops = new LinkedHashMap<>();
      for (var e : operations.entrySet()) ops.put(e.getKey(), e.getValue());
      m.put("operations", ops);
      if (env != null) m.put("env", env);
      if (product != null) m.put("product", product);
      if (database != null) m.put("database", database);
      if (transaction != null) m.put("transaction", transaction);
      return m;
    }
  }

  // Operation helpers
  public static Map<String, Object> opCount(String columnOrStar) {
    // A null column becomes "*", so opCount(null) yields {"$count": "*"}. Map.of rejects null
    // values, so the other helpers throw NullPointerException on a null column, and their results
    // are unmodifiable.
    return Map.of("$count", columnOrStar == null ? "*" : columnOrStar);
  }

  public static Map<String, Object> opSum(String column) {
    return Map.of("$sum", column);
  }

  public static Map<String, Object> opAvg(String column) {
    return Map.of("$avg", column);
  }

  public static Map<String, Object> opMin(String column) {
    return Map.of("$min", column);
  }

  public static Map<String, Object> opMax(String column) {
    return Map.of("$max", column);
  }

  /**
   * Nests the ordered map from options.toMap() under the "$stringAgg" key; opGroupConcat below
   * does the same under "$groupConcat".
   */
  public static Map<String, Object> opStringAgg(StringAggOptions options) {
    return Map.of("$stringAgg", options.toMap());
  }

  public static Map<String, Object> opGroupConcat(StringAggOptions options) {
    return Map.of("$groupConcat", options.toMap());
  }

  public record StringAggOptions(String column, String separator, String orderBy, Boolean distinct) {
    public StringAggOptions {
      Objects.requireNonNull(column, "column");
    }

    /**
     * The column key is always present; separator, orderBy and distinct appear only when non-null.
     */
    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("column", column);
      if (separator != null) m.put("separator", separator);
      if (orderBy != null) m.put("orderBy", orderBy);
      if (distinct != null) m.put("distinct", distinct);
      return m;
    }
  }

  public record GroupByOptions(
      String table, Map<String, Object> where, List<String> groupBy,
      Map<String, Map<String, Object>> operations,
      Map<String, Object> having, List<GroupByOrderBy> orderBy,
      Integer limit, Integer offset,
      String env, String product, String database, Object transaction) {
    public GroupByOptions {
      Objects.requireNonNull(table, "table");
      Objects.requireNonNull(operations, "operations");
      // Null and empty groupBy are both rejected, with IllegalArgumentException rather than the
      // NullPointerException thrown by the checks above.
      if (groupBy == null || groupBy.isEmpty())
        throw new IllegalArgumentException("groupBy is required");
    }

    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("table", table);
      if (where != null && !where.isEmpty()) m.put("where", where);
      // The caller's groupBy list is stored as is, not copied.
      m.put("groupBy", groupBy);
      LinkedHashMap<String, Object> ops = new LinkedHashMap<>();
      for (var e : operations.entrySet()) ops.put(e.getKey(), e.getValue());
      m.put("operations", ops);
      if (having != null && !having.isEmpty()) m.put("having", having);
      // Each orderBy entry becomes a column/order map through orderByToMapList. The limit and
      // offset keys are written whenever non-null, including zero.
      if (orderBy != null && !orderBy.isEmpty()) m.put("orderBy", orderByToMapList(orderBy));
      if (limit != null) m.put("limit", limit);
      if (offset != null) m.put("offset", offset);
      if (env != null) m.put("env", env);
      if (product != null) m.put("product", product);
      if (database != null) m.put("database", database);
      if (transaction != null) m.put("transaction", transaction);
      return m;
    }
  }

  public record GroupByOrderBy(String column, String order) {
    /**
     * Both keys are written even when null, because this record does no validation.
     */
    public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("column", column);
      m.put("order", order);
      return m;
    }
  }

  public record GroupByResult<T>(Map<String, Object> group, T aggregates) {}

  public record BuiltAggregation(Object options, String sql, List<Object> params, List<Object> pipeline) {}

  /**
   * Produces one map per entry and keeps the list order; a null element throws
   * NullPointerException at g.toMap().
   */
  private static List<Map<String, Object>> orderByToMapList(List<GroupByOrderBy> ob) {
    ArrayList<Map<String, Object>> out = new ArrayList<>();
    for (GroupByOrderBy g : ob) out.add(g.toMap());
    return out;
  }
}
