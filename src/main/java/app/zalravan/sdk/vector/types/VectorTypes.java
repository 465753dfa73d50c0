/*
 * Enums for database backend, distance metric, index type, error category and feature, each
 * constant paired with a lowercase wire string. Each fromWire returns a default for each enum on
 * null or blank input. Otherwise it trims and lowercases, compares against the wire strings, then
 * tries valueOf on the uppercased text with '-' turned into '_'. When nothing matches it returns
 * the default instead of throwing. DistanceMetric converts '-' before the wire comparison and adds
 * a dot-product case. The defaults are MEMORY, COSINE, HNSW, UNKNOWN_ERROR and METADATA_FILTERING.
 */
package app.zalravan.sdk.vector.types;

/** Domain enums for the vector layer. */
public final class VectorTypes {
  private VectorTypes() {}

  public enum VectorDBType {
    PINECONE("pinecone"),
    QDRANT("qdrant"),
    WEAVIATE("weaviate"),
    OPENSEARCH("opensearch"),
    AZURE_SEARCH("azure-search"),
    VERTEX_VECTOR_SEARCH("vertex-vector-search"),
    CHROMA("chroma"),
    MILVUS("milvus"),
    PGVECTOR("pgvector"),
    MEMORY("memory");

    private final String wire;
    VectorDBType(String wire) { this.wire = wire; }
    public String wire() { return wire; }
    public static VectorDBType fromWire(String raw) {
      // String.valueOf on a non-null String returns the same string, so this is just a null or
      // blank test.
      if (raw == null || String.valueOf(raw).isBlank()) return MEMORY;
      String n = String.valueOf(raw).trim().toLowerCase();
      for (VectorDBType t : values()) if (t.wire.equals(n)) return t;
      // Catches underscore spellings of hyphenated wires: "azure_search" misses the wire pass,
      // becomes "AZURE_SEARCH" and resolves through valueOf.
      String upper = n.toUpperCase().replace('-', '_');
      // Unrecognized names such as "redis" end in the catch and become MEMORY.
      try { return VectorDBType.valueOf(upper); } catch (IllegalArgumentException ex) { return MEMORY; }
    }
  }

  public enum DistanceMetric {
    COSINE("cosine"),
    EUCLIDEAN("euclidean"),
    DOT_PRODUCT("dotproduct"),
    MANHATTAN("manhattan"),
    HAMMING("hamming");

    private final String wire;
    DistanceMetric(String wire) { this.wire = wire; }
    public String wire() { return wire; }
    public static DistanceMetric fromWire(String raw) {
      if (raw == null || String.valueOf(raw).isBlank()) return COSINE;
      // Hyphens become underscores before any comparison, so "Dot-Product" reaches the check below
      // as "dot_product".
      String n = String.valueOf(raw).trim().toLowerCase().replace('-', '_');
      // "dotproduct" and "dot_product" both map to DOT_PRODUCT
      if ("dotproduct".equals(n) || "dot_product".equals(n)) return DOT_PRODUCT;
      // Example: "Euclidean" becomes "euclidean" and matches EUCLIDEAN here.
      for (DistanceMetric m : values()) if (m.wire.equals(n)) return m;
      // Input that matched nothing above, such as "l2", ends in the catch and yields COSINE.
      try { return DistanceMetric.valueOf(n.toUpperCase().replace('-', '_')); }
      catch (IllegalArgumentException ex) { return COSINE; }
    }
  }

  public enum VectorIndexType {
    FLAT("flat"),
    IVF("ivf"),
    HNSW("hnsw"),
    PQ("pq"),
    /**
     * The wire uses an underscore, so "ivf-pq" misses the wire pass but resolves to IVF_PQ through
     * valueOf.
     */
    IVF_PQ("ivf_pq"),
    ANNOY("annoy");

    private final String wire;
    VectorIndexType(String wire) { this.wire = wire; }
    public String wire() { return wire; }
    public static VectorIndexType fromWire(String raw) {
      if (raw == null || String.valueOf(raw).isBlank()) return HNSW;
      String n = String.valueOf(raw).trim().toLowerCase();
      for (VectorIndexType t : values()) if (t.wire.equals(n)) return t;
      String upper = n.toUpperCase().replace('-', '_');
      // Unmatched names such as "lsh" fall back to HNSW.
      try { return VectorIndexType.valueOf(upper); } catch (IllegalArgumentException ex) { return HNSW; }
    }
  }

  public enum VectorErrorType {
    CONNECTION_ERROR("connection_error"),
    CONFIGURATION_ERROR("configuration_error"),
    AUTHENTICATION_ERROR("authentication_error"),
    COLLECTION_NOT_FOUND("collection_not_found"),
    VECTOR_NOT_FOUND("vector_not_found"),
    DIMENSION_MISMATCH("dimension_mismatch"),
    INVALID_OPERATION("invalid_operation"),
    RATE_LIMIT_ERROR("rate_limit_error"),
    TIMEOUT_ERROR("timeout_error"),
    UNKNOWN_ERROR("unknown_error");

    private final String wire;
    VectorErrorType(String wire) { this.wire = wire; }
    public String wire() { return wire; }
    public static VectorErrorType fromWire(String raw) {
      if (raw == null || String.valueOf(raw).isBlank()) return UNKNOWN_ERROR;
      String n = String.valueOf(raw).trim().toLowerCase();
      for (VectorErrorType t : values()) if (t.wire.equals(n)) return t;
      // Example: "Rate-Limit-Error" lowercases to "rate-limit-error", misses the wires and becomes
      // RATE_LIMIT_ERROR through valueOf.
      try { return VectorErrorType.valueOf(n.toUpperCase().replace('-', '_')); }
      catch (IllegalArgumentException ex) { return UNKNOWN_ERROR; }
    }
  }

  public enum VectorFeature {
    METADATA_FILTERING("metadata_filtering"),
    NAMESPACES("namespaces"),
    HYBRID_SEARCH("hybrid_search"),
    BATCH_OPERATIONS("batch_operations"),
    INDEX_MANAGEMENT("index_management"),
    VECTOR_UPDATES("vector_updates"),
    SPARSE_VECTORS("sparse_vectors"),
    MULTI_VECTOR("multi_vector"),
    AGGREGATIONS("aggregations");

    private final String wire;
    VectorFeature(String wire) { this.wire = wire; }
    public String wire() { return wire; }
    public static VectorFeature fromWire(String raw) {
      // Blank or unknown input yields METADATA_FILTERING, so callers cannot tell an unknown
      // feature from that one.
      if (raw == null || String.valueOf(raw).isBlank()) return METADATA_FILTERING;
      String n = String.valueOf(raw).trim().toLowerCase();
      for (VectorFeature f : values()) if (f.wire.equals(n)) return f;
      try { return VectorFeature.valueOf(n.toUpperCase().replace('-', '_')); }
      catch (IllegalArgumentException ex) { return METADATA_FILTERING; }
    }
  }
}
