package app.zalravan.sdk.warehouse.types;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Core SDK configuration and context types.
 */
public final class WarehouseTypes {

    private WarehouseTypes() {
    }

    // -------------------------------------------------------------------------
    // Warehouse Context
    // -------------------------------------------------------------------------

    /**
     * Context for warehouse operations.
     *
     * @param env     tag environment name (e.g. "production", "staging")
     * @param product target product
     */
    public record WarehouseContext(String env, String product) {

        /**
         * Null env or product becomes "". The canonical constructor does not normalise, so new
         * WarehouseContext(null, p) keeps null.
         */
        public static WarehouseContext of(String env, String product) {
            return new WarehouseContext(
                    env != null ? env : "",
                    product != null ? product : "");
        }
    }

    // -------------------------------------------------------------------------
    // Text Embedders
    // -------------------------------------------------------------------------

    /**
     * User-provided function to generate embeddings from text.
     *
     * <p>Returns the vector values.
     */
    @FunctionalInterface
    public interface TextEmbedder {
        /**
         * Returns one vector for one text; the async variant below is the non-blocking
         * counterpart.
         */
        List<Double> embed(String text);
    }

    /**
     * User-provided asynchronous function to generate embeddings from text.
     *
     * <p>Returns a {@link CompletableFuture} of the vector values.
     */
    @FunctionalInterface
    public interface AsyncTextEmbedder {
        CompletableFuture<List<Double>> embed(String text);
    }

    /**
     * Hooks to persist and load the state of a SAGA in external storage.
     */
    public record SagaStateHooks(
            Consumer<Map<String, Object>> persistState,
            Function<String, Map<String, Object>> loadState) {
    }

    /**
     * Configuration options for the Warehouse SDK.
     */
    public record WarehouseConfig(
            Long defaultTimeoutMs,
            Boolean enableCache,
            Long cacheTtlSec,
            Long maxJoinMemoryBytes,
            Boolean parallel,
            TextEmbedder embedFn,
            Integer semanticJoinBatchThreshold,
            Integer semanticJoinBatchSize,
            SagaStateHooks sagaStateHooks,
            AsyncTextEmbedder asyncEmbedFn) {

        /**
         * Every option is null. No concrete default values are set here, so readers must treat
         * null as "not configured".
         */
        public static WarehouseConfig defaults() {
            return new WarehouseConfig(null, null, null, null, null, null, null, null, null, null);
        }
    }

    // -------------------------------------------------------------------------
    // Data Source Types
    // -------------------------------------------------------------------------

    /** Data source types within a warehouse. */
    public enum DataSourceType {
        /**
         * QueryDataSource.fromWire matches these names case-sensitively, so wire values must be
         * exactly lower-case.
         */
        database,
        graph,
        vector
    }

    // -------------------------------------------------------------------------
    // Build helpers (plain maps)
    // -------------------------------------------------------------------------

    /** Builds a result map with data, optional count and metadata. */
    public static Map<String, Object> warehouseResult(
            List<Map<String, Object>> data,
            Integer count,
            Map<String, Object> metadata) {
        Map<String, Object> m = new LinkedHashMap<>();
        // data and metadata are always present, falling back to an empty list and an empty map.
        // count is added only when non-null. Keys appear in the order data, count, metadata.
        m.put("data", data != null ? data : List.of());
        if (count != null) m.put("count", count);
        m.put("metadata", metadata != null ? metadata : Map.of());
        return m;
    }

    /** Builds a query metadata map. */
    public static Map<String, Object> metadata(
            long executionTimeMs,
            int sourcesQueried,
            List<Map<String, Object>> sourceStats,
            boolean cached) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The key is executionTime even though the parameter is in ms. It is stored as a boxed
        // Long, and sourcesQueried as an Integer.
        m.put("executionTime", executionTimeMs);
        m.put("sourcesQueried", sourcesQueried);
        // A null stats list becomes an empty list, so the key is always present.
        m.put("sourceStats", sourceStats != null ? sourceStats : List.of());
        m.put("cached", cached);
        return m;
    }

    /** Builds a per-source statistics map. */
    public static Map<String, Object> sourceStats(
            String tag,
            String type,
            long executionTime,
            int rowsReturned) {
        // Values are stored as given, and a null tag or type is kept as a null entry.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag", tag);
        m.put("type", type);
        m.put("executionTime", executionTime);
        m.put("rowsReturned", rowsReturned);
        return m;
    }
}
