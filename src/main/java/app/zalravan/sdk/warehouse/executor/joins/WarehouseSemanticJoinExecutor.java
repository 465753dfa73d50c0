/*
 * Joins each left row to vector search hits. An embedding is taken from a configured field of the
 * row, either a stored numeric list or text run through a sync or async embedder. It is sent as a
 * topK/minScore query to the vector service, and every returned match is merged with the row into
 * one flat output row with aliased keys. execute works row by row; executeBatch walks fixed-size
 * slices and, when enabled at construction, embeds and queries a slice concurrently while still
 * appending in input order. Only join type "left" keeps rows without matches; any other type drops
 * them.
 */
package app.zalravan.sdk.warehouse.executor.joins;

import app.zalravan.sdk.vector.VectorDatabaseService;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

/**
 * Executor for semantic joins using vector similarity search.
 */
public final class WarehouseSemanticJoinExecutor {

    private final VectorDatabaseService vectorService;
    /**
     * Sync embedder; embedTextToList checks it first, so when both embedders are set the async one
     * is never called.
     */
    private final WarehouseTypes.TextEmbedder embedFn;
    private final WarehouseTypes.AsyncTextEmbedder asyncEmbedFn;
    /**
     * Only read by executeBatch, and there only for slices holding more than one row.
     */
    private final boolean parallelSemanticBatch;

    public WarehouseSemanticJoinExecutor(VectorDatabaseService vectorService) {
        // With no embedder, text-valued embed fields cannot be embedded, so such rows are treated
        // as misses by both join methods.
        this(vectorService, null, null, false);
    }

    public WarehouseSemanticJoinExecutor(VectorDatabaseService vectorService,
                                         WarehouseTypes.TextEmbedder embedFn) {
        this(vectorService, embedFn, null, false);
    }

    public WarehouseSemanticJoinExecutor(VectorDatabaseService vectorService,
                                         WarehouseTypes.TextEmbedder embedFn,
                                         boolean parallelSemanticBatch) {
        this(vectorService, embedFn, null, parallelSemanticBatch);
    }

    public WarehouseSemanticJoinExecutor(VectorDatabaseService vectorService,
                                         WarehouseTypes.TextEmbedder embedFn,
                                         WarehouseTypes.AsyncTextEmbedder asyncEmbedFn,
                                         boolean parallelSemanticBatch) {
        // The vector service is mandatory, while either or both embedders may be null.
        this.vectorService = Objects.requireNonNull(vectorService);
        this.embedFn = embedFn;
        this.asyncEmbedFn = asyncEmbedFn;
        this.parallelSemanticBatch = parallelSemanticBatch;
    }

    public Map<String, Object> execute(
            List<Map<String, Object>> left,
            Map<String, Object> joinClause,
            String leftAlias,
            String env,
            String product
    ) {
        // Start time for the executionTime stat, measured over the whole join including every
        // vector query.
        long t0 = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
        Map<String, Object> source = (Map<String, Object>) joinClause.get("source");
        if (source == null) throw new IllegalArgumentException("join.source is required");
        // The alias prefixes right-side keys in merged rows and defaults to "vector" when the
        // source gives none.
        String rightAlias = String.valueOf(source.getOrDefault("alias", "vector"));
        if (joinClause.get("semantic") == null) {
            throw new IllegalArgumentException("Semantic join requires semantic configuration");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) joinClause.get("semantic");
        String vectorTag = String.valueOf(source.get("tag"));
        // Missing or non-numeric settings fall back to topK 10 and threshold 0.7.
        int topK = config.get("topK") instanceof Number n ? n.intValue() : 10;
        double minScore = config.get("similarityThreshold") instanceof Number n ? n.doubleValue() : 0.7;
        String embedField = String.valueOf(config.get("embedField"));
        // Any value other than "left", including the default "inner", makes unmatched rows
        // disappear from the output.
        String jt = String.valueOf(joinClause.getOrDefault("type", "inner"));

        List<Map<String, Object>> result = new ArrayList<>();
        long matched = 0;

        for (Map<String, Object> row : left) {
            double[] embedding;
            try {
                // The strict resolver throws for text without an embedder and for unsupported
                // value types; catching here turns those rows into misses instead of aborting the
                // whole join.
                embedding = resolveEmbeddingVector(row, embedField);
            } catch (IllegalStateException ex) {
                if ("left".equals(jt)) result.add(mergeRows(row, null, 0, leftAlias, rightAlias));
                continue;
            }
            // Null means the field is absent or is an empty list.
            if (embedding == null) {
                if ("left".equals(jt)) result.add(mergeRows(row, null, 0, leftAlias, rightAlias));
                continue;
            }

            Map<String, Object> q = baseVectorQuery(env, product, vectorTag, embedding, topK, minScore);
            Map<String, Object> qres = vectorService.query(q);
            List<Map<String, Object>> matches = extractMatches(qres);
            // Each match yields its own output row, so a left row with three hits contributes
            // three rows.
            if (!matches.isEmpty()) {
                for (Map<String, Object> m : matches) {
                    double score = m.get("score") instanceof Number n ? n.doubleValue() : 0;
                    Map<String, Object> rightRow = matchToRightRow(m);
                    // Counts left/right pairs, not distinct right records, so the same right id
                    // hit by two left rows counts twice.
                    matched++;
                    result.add(mergeRows(row, rightRow, score, leftAlias, rightAlias));
                }
            } else if ("left".equals(jt)) {
                result.add(mergeRows(row, null, 0, leftAlias, rightAlias));
            }
        }

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("leftRows", left.size());
        // rightRows and matchedPairs both report the pair count, because right rows exist only as
        // matches.
        stats.put("rightRows", matched);
        stats.put("matchedPairs", matched);
        stats.put("resultRows", result.size());
        stats.put("strategy", "semantic");
        stats.put("executionTime", System.currentTimeMillis() - t0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", result);
        out.put("stats", stats);
        return out;
    }

    public Map<String, Object> executeBatch(
            List<Map<String, Object>> left,
            Map<String, Object> joinClause,
            String leftAlias,
            String env,
            String product,
            int batchSize
    ) {
        // A non-positive size falls back to 100; with 250 rows and size 100 the slices are
        // [0,100), [100,200) and [200,250).
        int bs = batchSize > 0 ? batchSize : 100;
        long t0 = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
        Map<String, Object> source = (Map<String, Object>) joinClause.get("source");
        if (source == null) throw new IllegalArgumentException("join.source is required");
        String rightAlias = String.valueOf(source.getOrDefault("alias", "vector"));
        if (joinClause.get("semantic") == null) {
            throw new IllegalArgumentException("Semantic join requires semantic configuration");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) joinClause.get("semantic");
        String vectorTag = String.valueOf(source.get("tag"));
        int topK = config.get("topK") instanceof Number n ? n.intValue() : 10;
        double minScore = config.get("similarityThreshold") instanceof Number n ? n.doubleValue() : 0.7;
        String embedField = String.valueOf(config.get("embedField"));
        String jt = String.valueOf(joinClause.getOrDefault("type", "inner"));

        List<Map<String, Object>> result = new ArrayList<>();
        // Atomic counter so it can be handed to the parallel helper and shared across slices.
        AtomicLong matched = new AtomicLong();

        for (int start = 0; start < left.size(); start += bs) {
            int end = Math.min(start + bs, left.size());
            List<Map<String, Object>> batch = left.subList(start, end);
            // Single-row slices gain nothing from parallel streams and take the sequential path.
            if (parallelSemanticBatch && batch.size() > 1) {
                appendSemanticBatchParallel(batch, embedField, jt, env, product, vectorTag, topK, minScore, leftAlias, rightAlias, result, matched);
                continue;
            }
            for (int i = start; i < end; i++) {
                Map<String, Object> row = left.get(i);
                // Unlike execute, this resolver returns null instead of throwing when text has no
                // embedder or the value type is unsupported, so both cases become plain misses.
                double[] embedding = resolveEmbeddingBatch(row, embedField, embedFn, asyncEmbedFn);
                if (embedding == null) {
                    if ("left".equals(jt)) result.add(mergeRows(row, null, 0, leftAlias, rightAlias));
                    continue;
                }
                Map<String, Object> q = baseVectorQuery(env, product, vectorTag, embedding, topK, minScore);
                Map<String, Object> qres = vectorService.query(q);
                List<Map<String, Object>> matches = extractMatches(qres);
                if (!matches.isEmpty()) {
                    for (Map<String, Object> m : matches) {
                        double score = m.get("score") instanceof Number num ? num.doubleValue() : 0;
                        Map<String, Object> rightRow = matchToRightRow(m);
                        matched.incrementAndGet();
                        result.add(mergeRows(row, rightRow, score, leftAlias, rightAlias));
                    }
                } else if ("left".equals(jt)) {
                    result.add(mergeRows(row, null, 0, leftAlias, rightAlias));
                }
            }
        }

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("leftRows", left.size());
        long mcount = matched.get();
        stats.put("rightRows", mcount);
        stats.put("matchedPairs", mcount);
        stats.put("resultRows", result.size());
        stats.put("strategy", "semantic");
        stats.put("executionTime", System.currentTimeMillis() - t0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", result);
        out.put("stats", stats);
        return out;
    }

    /** Embed and vector-search for an entire left batch in parallel, merging in original row order. */
    private void appendSemanticBatchParallel(
            List<Map<String, Object>> batch,
            String embedField,
            String jt,
            String env,
            String product,
            String vectorTag,
            int topK,
            double minScore,
            String leftAlias,
            String rightAlias,
            List<Map<String, Object>> result,
            AtomicLong matched) {
        // Three phases: parallel embedding, parallel vector queries, then a sequential merge. Each
        // parallel task writes only its own array index, so no locking is needed, and the final
        // loop is the only writer to result, keeping output in batch order.
        int n = batch.size();
        double[][] embeddings = new double[n][];
        IntStream.range(0, n).parallel().forEach(i ->
                embeddings[i] = resolveEmbeddingBatch(batch.get(i), embedField, embedFn, asyncEmbedFn));

        @SuppressWarnings("unchecked")
        List<Map<String, Object>>[] matchesByRow = (List<Map<String, Object>>[]) new List[n];
        IntStream.range(0, n).parallel().forEach(i -> {
            if (embeddings[i] == null) {
                // An empty list stands for "no embedding", so the merge loop handles it exactly
                // like a query with no hits.
                matchesByRow[i] = List.of();
                return;
            }
            Map<String, Object> q = baseVectorQuery(env, product, vectorTag, embeddings[i], topK, minScore);
            Map<String, Object> qres = vectorService.query(q);
            matchesByRow[i] = extractMatches(qres);
        });

        for (int i = 0; i < n; i++) {
            Map<String, Object> row = batch.get(i);
            List<Map<String, Object>> matches = matchesByRow[i];
            // Null is checked too, in case a slot was left unset.
            if (matches != null && !matches.isEmpty()) {
                for (Map<String, Object> m : matches) {
                    double score = m.get("score") instanceof Number num ? num.doubleValue() : 0;
                    Map<String, Object> rightRow = matchToRightRow(m);
                    matched.incrementAndGet();
                    result.add(mergeRows(row, rightRow, score, leftAlias, rightAlias));
                }
            } else if ("left".equals(jt) && (matches == null || matches.isEmpty())) {
                result.add(mergeRows(row, null, 0, leftAlias, rightAlias));
            }
        }
    }

    /**
     * Resolve embedding for batch rows: precomputed numeric vector, or text embedded via sync or async embedder.
     */
    static double[] resolveEmbeddingBatch(
            Map<String, Object> row,
            String embedField,
            WarehouseTypes.TextEmbedder embedder,
            WarehouseTypes.AsyncTextEmbedder asyncEmbedder) {
        // A list counts as a vector only when it is non-empty and its first element is a Number;
        // [0.1, 0.2] becomes {0.1, 0.2}, while an empty list or ["a"] falls through and returns
        // null.
        Object embedValue = getNestedValue(row, embedField);
        if (embedValue == null) return null;
        if (embedValue instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Number) {
            double[] arr = new double[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arr[i] = ((Number) list.get(i)).doubleValue();
            }
            return arr;
        }
        if (embedValue instanceof String s) {
            List<Double> v = embedTextToList(embedder, asyncEmbedder, s);
            // Null here means no embedder was supplied, and the row becomes a miss.
            if (v == null) return null;
            double[] arr = new double[v.size()];
            for (int i = 0; i < v.size(); i++) {
                arr[i] = v.get(i);
            }
            return arr;
        }
        return null;
    }

    /** Sync-only variant. */
    static double[] resolveEmbeddingBatch(
            Map<String, Object> row,
            String embedField,
            WarehouseTypes.TextEmbedder embedder) {
        // Passing a null async embedder means text is embedded only when the sync embedder is
        // present.
        return resolveEmbeddingBatch(row, embedField, embedder, null);
    }

    static List<Double> embedTextToList(
            WarehouseTypes.TextEmbedder embedder,
            WarehouseTypes.AsyncTextEmbedder asyncEmbedder,
            String text) {
        // join() blocks on the async result, so each calling thread still embeds one text at a
        // time.
        if (embedder != null) {
            return embedder.embed(text);
        }
        if (asyncEmbedder != null) {
            return asyncEmbedder.embed(text).join();
        }
        return null;
    }

    /**
     * Metadata is requested while stored vector values are not, so matches carry descriptive
     * fields but not the indexed vectors.
     */
    private Map<String, Object> baseVectorQuery(String env, String product, String vectorTag, double[] embedding, int topK, double minScore) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("env", env);
        q.put("product", product);
        q.put("tag", vectorTag);
        // The primitive array is boxed into a List<Double> for the query map.
        q.put("vector", toDoubleList(embedding));
        q.put("topK", topK);
        q.put("minScore", minScore);
        q.put("includeMetadata", true);
        q.put("includeValues", false);
        return q;
    }

    private static Map<String, Object> matchToRightRow(Map<String, Object> m) {
        // Score is normalised to a double, and a missing or non-numeric score becomes 0.
        double score = m.get("score") instanceof Number n ? n.doubleValue() : 0;
        Map<String, Object> rightRow = new LinkedHashMap<>();
        rightRow.put("id", m.get("id"));
        rightRow.put("score", score);
        // Copy the remaining match keys without overwriting id and score.
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            // id and score are already placed first; for {score: 0.9, id: "a", metadata: {...}}
            // the result is {id: "a", score: 0.9, metadata: {...}}.
            if (List.of("id", "score").contains(k)) continue;
            rightRow.putIfAbsent(k, e.getValue());
        }
        return rightRow;
    }

    static Object getNestedValue(Map<String, Object> obj, String path) {
        if (obj == null || path == null || path.isEmpty()) return null;
        // An exact key wins before any dot splitting, so a literal "a.b" key beats a nested a → b
        // value.
        if (obj.containsKey(path)) return obj.get(path);
        String[] parts = path.split("\\.");
        Object v = walkNested(obj, parts, 0);
        if (v != null) return v;
        // Retries without the first segment so an alias-prefixed path still resolves: "l.title" on
        // {title: "x"} fails at "l", then finds "x" on the second walk.
        if (parts.length > 1) {
            return walkNested(obj, parts, 1);
        }
        return null;
    }

    /**
     * Returns null as soon as a segment is missing or an intermediate value is not a map.
     */
    private static Object walkNested(Map<String, ?> root, String[] parts, int startIdx) {
        Object cur = root;
        for (int i = startIdx; i < parts.length; i++) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(parts[i]);
            if (cur == null) return null;
        }
        return cur;
    }

    /**
     * Same resolution as resolveEmbeddingBatch, but unresolvable text and unsupported types throw,
     * which execute catches and treats as misses.
     */
    private double[] resolveEmbeddingVector(Map<String, Object> row, String embedField) {
        Object embedValue = getNestedValue(row, embedField);
        if (embedValue == null) return null;
        if (embedValue instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Number) {
            double[] arr = new double[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arr[i] = ((Number) list.get(i)).doubleValue();
            }
            return arr;
        }
        if (embedValue instanceof String s) {
            List<Double> v = embedTextToList(embedFn, asyncEmbedFn, s);
            if (v == null) {
                throw new IllegalStateException("Semantic join field \"" + embedField + "\" contains text but no embedding function provided");
            }
            double[] arr = new double[v.size()];
            for (int i = 0; i < v.size(); i++) {
                arr[i] = v.get(i);
            }
            return arr;
        }
        throw new IllegalStateException("Semantic join field \"" + embedField + "\" must be a vector or string");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> extractMatches(Map<String, Object> qres) {
        // A missing or non-list "matches" value yields an empty list, and non-map entries are
        // dropped, so callers never see malformed matches.
        Object m = qres.get("matches");
        if (m instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : l) if (o instanceof Map<?, ?> row) out.add((Map<String, Object>) row);
            return out;
        }
        return List.of();
    }

    private static List<Double> toDoubleList(double[] a) {
        List<Double> out = new ArrayList<>(a.length);
        for (double v : a) out.add(v);
        return out;
    }

    /**
     * Keys starting with "_" are skipped on both sides. Each key is written with its alias prefix
     * and also bare. Bare left keys use putIfAbsent and bare right keys are added only if absent,
     * so on a collision the left value keeps the bare name: left {id: 1} with right {id: "a"}
     * gives "l.id", "id"=1 and "v.id".
     */
    static Map<String, Object> mergeRows(Map<String, Object> left, Map<String, Object> right, double score, String leftAlias, String rightAlias) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (var e : left.entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            out.put(leftAlias + "." + e.getKey(), e.getValue());
            out.putIfAbsent(e.getKey(), e.getValue());
        }
        if (right != null) {
            for (var e : right.entrySet()) {
                if (e.getKey().startsWith("_")) continue;
                out.put(rightAlias + "." + e.getKey(), e.getValue());
                if (!out.containsKey(e.getKey())) out.put(e.getKey(), e.getValue());
            }
            // Score keys are added only when there is a right row, so unmatched left-join rows
            // carry no score fields.
            out.put(rightAlias + "._score", score);
            out.put("_similarity_score", score);
        }
        return out;
    }
}
