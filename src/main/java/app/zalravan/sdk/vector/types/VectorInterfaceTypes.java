/*
 * Defines immutable records for the options and results of each vector operation: upsert, query,
 * fetch, update, delete, list, namespaces, indexes and stats. They are nested in a holder class
 * that cannot be instantiated. Compact constructors reject null in required fields with a
 * NullPointerException that names the field, and QueryVectorsOptions also rejects a topK below 1.
 * Other fields are not checked and may be null. Metadata filters form a tree of MetadataFilter
 * leaves and MetadataFilterGroup nodes, and index records take their metric from
 * VectorTypes.DistanceMetric.
 */
package app.zalravan.sdk.vector.types;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Per-op option records + result records for the vector interface.
 */
public final class VectorInterfaceTypes {
  private VectorInterfaceTypes() {}

  public record VectorRow(
    String id,
    List<Double> values,
    SparseVector sparseValues,
    Object metadata) {
    /**
     * Only id and values must be non-null; values may still be empty, and sparseValues and
     * metadata may be null.
     */
    public VectorRow {
      Objects.requireNonNull(id, "id");
      Objects.requireNonNull(values, "values");
    }
  }

  public enum MetadataFilterOperator {
    EQ("$eq"),
    NE("$ne"),
    GT("$gt"),
    GTE("$gte"),
    LT("$lt"),
    LTE("$lte"),
    IN("$in"),
    NIN("$nin"),
    EXISTS("$exists"),
    CONTAINS("$contains"),
    STARTS_WITH("$startsWith"),
    ENDS_WITH("$endsWith");

    private final String wire;
    MetadataFilterOperator(String wire) { this.wire = wire; }
    public String wire() { return wire; }
    /**
     * Resolves in order: null or blank gives EQ; then an exact wire match on the trimmed text
     * ("$gte" gives GTE); then, after stripping one leading "$" and turning '-' into '_', a
     * case-insensitive match on the constant name ("$starts-with" gives STARTS_WITH); any other
     * text gives EQ instead of an exception.
     */
    public static MetadataFilterOperator fromWire(String raw) {
      if (raw == null || raw.isBlank()) return EQ;
      String n = raw.trim();
      // This pass is case-sensitive, so "$GT" misses here but matches GT through the name pass
      // below.
      for (MetadataFilterOperator o : values()) if (o.wire.equals(n)) return o;
      String stripped = n.startsWith("$") ? n.substring(1) : n;
      for (MetadataFilterOperator o : values()) {
        if (o.name().equalsIgnoreCase(stripped.replace('-', '_'))) return o;
      }
      return EQ;
    }
  }

  /** Sealed filter node — leaf {@link MetadataFilter} or group. */
  public sealed interface MetadataFilterNode permits MetadataFilter, MetadataFilterGroup {}

  public record MetadataFilter(String field, MetadataFilterOperator operator, Object value)
    implements MetadataFilterNode {
    /**
     * The value is not checked and may be null.
     */
    public MetadataFilter { Objects.requireNonNull(field, "field"); Objects.requireNonNull(operator, "operator"); }
  }

  /**
   * None of the three parts is checked, so code that walks the tree must cope with null lists and
   * a null notNode.
   */
  public record MetadataFilterGroup(
    List<MetadataFilterNode> andNodes,
    List<MetadataFilterNode> orNodes,
    MetadataFilterNode notNode) implements MetadataFilterNode {}

  // ─── upsert ──────────────────────────────────────────────────────────────

  public record UpsertVectorsOptions(
    List<VectorRow> vectors,
    String namespace,
    Boolean waitForCompletion) {
    /**
     * Only the vectors list is required; namespace and waitForCompletion may be null.
     */
    public UpsertVectorsOptions { Objects.requireNonNull(vectors, "vectors"); }
  }

  public record UpsertVectorsResult(int upsertedCount, List<String> upsertedIds) {}

  // ─── query ───────────────────────────────────────────────────────────────

  public record QueryVectorsOptions(
    List<Double> vector,
    int topK,
    String namespace,
    Object filter,
    Boolean includeValues,
    Boolean includeMetadata,
    Double minScore,
    SparseVector sparseVector,
    Double alpha) {
    /**
     * A topK of 0 or less throws IllegalArgumentException; filter is typed as Object and is not
     * validated here.
     */
    public QueryVectorsOptions {
      Objects.requireNonNull(vector, "vector");
      if (topK < 1) throw new IllegalArgumentException("topK must be >= 1");
    }
  }

  public record SparseVector(List<Integer> indices, List<Double> values) {
    /**
     * The constructor does not check that indices and values have the same length.
     */
    public SparseVector { Objects.requireNonNull(indices, "indices"); Objects.requireNonNull(values, "values"); }
  }

  public record QueryMatch(String id, double score, List<Double> values, Object metadata) {
    /**
     * score is a primitive double, so a match always carries a number, while values and metadata
     * may be null.
     */
    public QueryMatch { Objects.requireNonNull(id, "id"); }
  }

  public record QueryVectorsResult(List<QueryMatch> matches, String namespace, Long queryTimeMs) {}

  // ─── fetch ───────────────────────────────────────────────────────────────

  public record FetchVectorsOptions(List<String> ids, String namespace, Boolean includeValues) {
    /**
     * ids must be non-null but may be empty.
     */
    public FetchVectorsOptions { Objects.requireNonNull(ids, "ids"); }
  }

  public record FetchVectorsResult(Map<String, VectorRow> vectors, String namespace) {}

  // ─── update ──────────────────────────────────────────────────────────────

  public record UpdateVectorOptions(
    String id,
    List<Double> values,
    SparseVector sparseValues,
    Object setMetadata,
    Object mergeMetadata,
    String namespace) {
    /**
     * Only id is required; values, sparse values and both metadata fields are each optional.
     */
    public UpdateVectorOptions { Objects.requireNonNull(id, "id"); }
  }

  public record UpdateVectorResult(boolean success, String id) {}

  // ─── delete ──────────────────────────────────────────────────────────────

  public record DeleteVectorsOptions(
    List<String> ids,
    Object filter,
    Boolean deleteAll,
    String namespace) {}

  public record DeleteVectorsResult(int deletedCount, List<String> deletedIds) {}

  // ─── list ────────────────────────────────────────────────────────────────

  public record ListVectorsOptions(String namespace, String prefix, Integer limit, String cursor) {}

  public record ListVectorsResult(List<String> ids, String nextCursor, Long total, String namespace) {}

  // ─── namespaces ──────────────────────────────────────────────────────────

  public record NamespaceInfo(String name, long vectorCount) {}
  public record ListNamespacesResult(List<NamespaceInfo> namespaces) {}

  // ─── indexes ─────────────────────────────────────────────────────────────

  public enum IndexStatus {
    /**
     * The constants are lowercase, so name() and valueOf work on these exact lowercase strings.
     */
    ready, initializing, scaling, terminating
  }

  /**
   * replicas and createdAt are boxed and may be null, whereas vectorCount and dimensions are
   * primitives that default to zero.
   */
  public record VectorIndexInfo(
    String name,
    int dimensions,
    VectorTypes.DistanceMetric metric,
    long vectorCount,
    IndexStatus status,
    String podType,
    Integer replicas,
    Long createdAt) {}

  public record CreateIndexOptions(
    String name,
    int dimensions,
    VectorTypes.DistanceMetric metric,
    String region,
    String podType,
    Integer replicas,
    Object options) {
    /**
     * Only name is checked; dimensions is a primitive int with no range check, and metric may be
     * null.
     */
    public CreateIndexOptions { Objects.requireNonNull(name, "name"); }
  }

  public record CreateIndexResult(boolean success, String name, String host) {}

  public record DeleteIndexOptions(String name) {
    public DeleteIndexOptions { Objects.requireNonNull(name, "name"); }
  }

  public record DeleteIndexResult(boolean success) {}

  // ─── stats ───────────────────────────────────────────────────────────────

  public record VectorIndexStats(
    long vectorCount,
    Double indexFullness,
    Map<String, VectorIndexStats.NamespaceVectorCount> namespaces,
    int dimensions) {
    /**
     * Per-entry count used as the value type of the namespaces map in VectorIndexStats.
     */
    public record NamespaceVectorCount(long vectorCount) {}
  }
}
