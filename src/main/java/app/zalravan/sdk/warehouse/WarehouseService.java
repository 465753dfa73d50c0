/*
 * Routes warehouse query maps down one of three paths. A query with a Map-valued transaction key
 * goes to the saga orchestrator; otherwise the query is parsed and runs either against a single
 * source or through client-side joins. The join path reads the primary source in full, folds each
 * declared join over the running rows in order, then applies offset, limit and field projection.
 * The constructor builds one registry, parser, executor set and orchestrator, all shared by every
 * call. The orchestrator runs its steps through executeSingleQuery, which re-enters query(), and
 * env and product fall back to the service context wherever a source leaves them empty.
 */
package app.zalravan.sdk.warehouse;

import app.zalravan.sdk.database.DatabaseService;
import app.zalravan.sdk.graph.GraphService;
import app.zalravan.sdk.vector.VectorDatabaseService;
import app.zalravan.sdk.warehouse.executor.WarehouseSingleSourceExecutor;
import app.zalravan.sdk.warehouse.executor.joins.WarehouseJoinExecutor;
import app.zalravan.sdk.warehouse.executor.joins.WarehouseSemanticJoinExecutor;
import app.zalravan.sdk.warehouse.parser.WarehouseParsedDataSource;
import app.zalravan.sdk.warehouse.parser.WarehouseParsedJoin;
import app.zalravan.sdk.warehouse.parser.WarehouseQueryAst;
import app.zalravan.sdk.warehouse.parser.WarehouseQueryParser;
import app.zalravan.sdk.warehouse.registry.DataSourceRegistry;
import app.zalravan.sdk.warehouse.registry.RegisteredDataSource;
import app.zalravan.sdk.warehouse.transactions.WarehouseSagaOrchestrator;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * WarehouseService — unified cross-database query service (SDK surface).
 *
 * <p>Accepts standard query maps (from, where, join, fields) and returns
 * normalised warehouse result maps.</p>
 */
public class WarehouseService {
    /**
     * Shared with the parser and the single-source executor, so sources added through the
     * registration helpers are visible to both.
     */
    private final DataSourceRegistry registry;
    private final WarehouseQueryParser parser;
    private final WarehouseSingleSourceExecutor singleSourceExecutor;
    private final WarehouseJoinExecutor joinExecutor;
    private final WarehouseSemanticJoinExecutor semanticJoinExecutor;
    private final WarehouseSagaOrchestrator sagaOrchestrator;
    private final GraphService graphService;
    /**
     * Supplies the fallback env and product used whenever a registration or a parsed source leaves
     * either of them null or empty.
     */
    private final WarehouseTypes.WarehouseContext context;
    private final WarehouseTypes.WarehouseConfig config;

    public WarehouseService(DatabaseService databaseService, GraphService graphService,
                            VectorDatabaseService vectorService, WarehouseTypes.WarehouseContext context,
                            WarehouseTypes.WarehouseConfig config) {
        // The context argument is dereferenced without a check, so a null context throws
        // NullPointerException; only its env and product are carried into the stored context.
        this.context = WarehouseTypes.WarehouseContext.of(context.env(), context.product());
        // Every later config read goes through this.config, so a null argument behaves exactly
        // like the defaults.
        this.config = config != null ? config : WarehouseTypes.WarehouseConfig.defaults();
        // Each service is checked for null here, before any executor is built, so construction
        // fails fast with NullPointerException.
        this.registry = new DataSourceRegistry(
            Objects.requireNonNull(databaseService),
            Objects.requireNonNull(graphService),
            Objects.requireNonNull(vectorService)
        );
        this.parser = new WarehouseQueryParser(registry);
        this.singleSourceExecutor = new WarehouseSingleSourceExecutor(registry, databaseService, graphService, vectorService);
        this.joinExecutor = new WarehouseJoinExecutor();
        // Boolean.TRUE.equals treats a null parallel flag as false.
        this.semanticJoinExecutor = new WarehouseSemanticJoinExecutor(
            vectorService,
            this.config.embedFn(),
            this.config.asyncEmbedFn(),
            Boolean.TRUE.equals(this.config.parallel())
        );
        // The method reference binds this instance, so every saga step runs through query() with
        // its transaction key removed.
        this.sagaOrchestrator = new WarehouseSagaOrchestrator(
            this::executeSingleQuery,
            this.config.defaultTimeoutMs(),
            this.config.sagaStateHooks()
        );
        // Used only by graph joins, for connect and traverse calls.
        this.graphService = graphService;
    }

    public DataSourceRegistry registry() { return registry; }
    public WarehouseSemanticJoinExecutor semanticJoin() { return semanticJoinExecutor; }

    /**
     * Both saga methods delegate unchanged; the returned maps are shaped by the orchestrator, not
     * by warehouseResult.
     */
    public Map<String, Object> resumeSaga(String sagaId) {
        return sagaOrchestrator.resume(sagaId);
    }

    public Map<String, Object> getSagaState(String sagaId) {
        return sagaOrchestrator.getState(sagaId);
    }

    // ── Registration helpers (delegate to registry) ──────────────────────────

    public void registerDatabase(String tag, String env, String product) {
        // Null and empty both mean "inherit": registerDatabase("orders", "", null) registers with
        // the context's env and product. The graph and vector helpers below apply the same rule.
        String e = (env != null && !env.isEmpty()) ? env : context.env();
        String p = (product != null && !product.isEmpty()) ? product : context.product();
        registry.registerDatabase(tag, e, p);
    }

    public void registerGraph(String tag, String env, String product) {
        String e = (env != null && !env.isEmpty()) ? env : context.env();
        String p = (product != null && !product.isEmpty()) ? product : context.product();
        registry.registerGraph(tag, e, p);
    }

    public void registerVector(String tag, String env, String product) {
        String e = (env != null && !env.isEmpty()) ? env : context.env();
        String p = (product != null && !product.isEmpty()) ? product : context.product();
        registry.registerVector(tag, e, p);
    }

    public List<RegisteredDataSource> getDataSources(WarehouseTypes.DataSourceType type) {
        // A null type lists every registered source rather than filtering.
        return type != null ? registry.getByType(type) : registry.getAll();
    }

    /**
     * Only the registry is torn down; the executors and the orchestrator are left as they are.
     */
    public void destroy() {
        registry.destroy();
    }

    // ── Query entry point ────────────────────────────────────────────────────

    /**
     * Execute a warehouse query map and return a warehouse-result-shaped map.
     * If {@code query} contains a {@code transaction} key, the SAGA orchestrator is used.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> query(Map<String, Object> query) {
        // Taken before the transaction check, but only the non-saga path uses it; saga results
        // report the orchestrator's own executionTime.
        long startTime = System.currentTimeMillis();

        // Transaction path
        Object txRaw = query.get("transaction");
        // Only a Map value selects the saga path; any other value, such as true, falls through to
        // parsing with the key still in the map.
        if (txRaw instanceof Map) {
            return executeWithTransaction(query);
        }

        // Parse AST
        WarehouseQueryAst ast = parser.parse(query);

        Map<String, Object> result;
        // A null or empty joins list selects the single-source path.
        if (ast.joins() != null && !ast.joins().isEmpty()) {
            result = executeWithJoins(ast, query);
        } else {
            result = executeSingleSource(ast, query);
        }

        long wallMs = System.currentTimeMillis() - startTime;
        // Stamp wall-clock time onto metadata
        Map<String, Object> meta = (Map<String, Object>) result.get("metadata");
        // Overwrites the executor-reported time with wall time that includes parsing, joins and
        // projection. Nothing is stamped when the result has no metadata map, and the map must be
        // mutable.
        if (meta != null) meta.put("executionTime", wallMs);
        return result;
    }

    /**
     * Works on a copy so the caller's map is not mutated. Removing transaction keeps a saga step
     * from starting another saga when it re-enters query().
     */
    private Map<String, Object> executeSingleQuery(Map<String, Object> q) {
        Map<String, Object> copy = new LinkedHashMap<>(q);
        copy.remove("transaction");
        return query(copy);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> executeWithTransaction(Map<String, Object> query) {
        Map<String, Object> tx = (Map<String, Object>) query.get("transaction");
        // The query minus its transaction map becomes the saga's main operation; the transaction
        // map carries the saga options.
        Map<String, Object> main = new LinkedHashMap<>(query);
        main.remove("transaction");

        Map<String, Object> sagaResult = sagaOrchestrator.execute(main, tx != null ? tx : Map.of());

        // stepResults map keyed by "main" etc.
        Map<String, Map<String, Object>> stepResults = (Map<String, Map<String, Object>>) sagaResult.get("stepResults");
        // Prefers the step keyed "main" and otherwise takes the first entry in the map's iteration
        // order. When stepResults is null, mainResult is an empty map, so data stays empty and
        // count is 0.
        Map<String, Object> mainResult = stepResults != null ? stepResults.get("main") : Map.of();
        if (mainResult == null && stepResults != null && !stepResults.isEmpty()) {
            mainResult = stepResults.values().iterator().next();
        }

        List<Map<String, Object>> data = List.of();
        // Data is taken only when the main step's data is a List; any other shape yields an empty
        // result.
        if (mainResult != null && mainResult.get("data") instanceof List<?> rows) {
            data = (List<Map<String, Object>>) rows;
        }
        Integer count = data.size();
        // The source count is the number of step results, or 1 when there are none, and no
        // per-source stats are attached.
        Map<String, Object> metadata = WarehouseTypes.metadata(
            ((Number) sagaResult.getOrDefault("executionTime", 0L)).longValue(),
            stepResults != null ? stepResults.size() : 1,
            List.of(),
            false
        );
        Map<String, Object> out = WarehouseTypes.warehouseResult(data, count, metadata);
        // affectedRows is copied only when the main step reported it, so selects do not gain the
        // key.
        if (mainResult != null && mainResult.containsKey("affectedRows")) {
            out.put("affectedRows", mainResult.get("affectedRows"));
        }
        // The saga's id, status and error are carried over, as transaction(...) returns them.
        out.put("sagaId", sagaResult.get("sagaId"));
        // sagaId and status are always written, even when null, while error is added only when
        // present.
        out.put("status", sagaResult.get("status"));
        if (sagaResult.get("error") != null) out.put("error", sagaResult.get("error"));
        return out;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> executeSingleSource(WarehouseQueryAst ast, Map<String, Object> query) {
        // The executor gets a copy, so nothing it adds leaks back into the caller's map.
        Map<String, Object> qmap = new LinkedHashMap<>(query);
        // Each of env and product independently prefers the source's own non-empty value and falls
        // back to the service context.
        WarehouseSingleSourceExecutor.Options opts = new WarehouseSingleSourceExecutor.Options(
            ast.primarySource().env() != null && !ast.primarySource().env().isEmpty()
                ? ast.primarySource().env() : context.env(),
            ast.primarySource().product() != null && !ast.primarySource().product().isEmpty()
                ? ast.primarySource().product() : context.product()
        );

        WarehouseSingleSourceExecutor.SingleSourceResult res =
            singleSourceExecutor.execute(qmap, ast.primarySource().original(), opts);

        // The executor's time is used here, but query() replaces it with wall time afterwards.
        Map<String, Object> meta = WarehouseTypes.metadata(
            ((Number) res.stats().getOrDefault("executionTime", 0L)).longValue(),
            1,
            List.of(res.stats()),
            false
        );
        // The database service does not read the fields, so they are projected here as after a
        // join. Rows from one source have unqualified keys, so the source's alias prefix is dropped.
        List<Map<String, Object>> data = res.data();
        // Example: alias "o" and fields ["o.id", "name"] become ["id", "name"] before projection.
        // A non-null empty field list leaves the rows unchanged.
        String prefix = ast.primarySource().alias() + ".";
        if (ast.fields() != null) data = projectFields(data, ast.fields().stream().map(f -> f.startsWith(prefix) ? f.substring(prefix.length()) : f).toList());
        Map<String, Object> out = WarehouseTypes.warehouseResult(
            data,
            res.count() != null ? res.count().intValue() : res.data().size(),
            meta
        );
        if (res.affectedRows() != null) {
            out.put("affectedRows", res.affectedRows());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> executeWithJoins(WarehouseQueryAst ast, Map<String, Object> query) {
        // The primary's stats come first, followed by one entry for each join that returned stats.
        List<Map<String, Object>> sourceStats = new ArrayList<>();
        long totalTime = 0L;

        // Execute primary (without the join clause)
        Map<String, Object> primaryQuery = new LinkedHashMap<>(query);
        // The primary query runs without its join clause, limit and offset. The joins are applied
        // to its rows afterwards, one at a time in declared order, and the joined rows are sliced.
        primaryQuery.remove("join");
        primaryQuery.remove("limit");
        primaryQuery.remove("offset");
        // Must run after the limit removal above: database sources get Integer.MAX_VALUE so joins
        // see every row instead of one page.
        readInFull(primaryQuery, ast.primarySource());

        WarehouseSingleSourceExecutor.Options pOpts = new WarehouseSingleSourceExecutor.Options(
            ast.primarySource().env() != null && !ast.primarySource().env().isEmpty()
                ? ast.primarySource().env() : context.env(),
            ast.primarySource().product() != null && !ast.primarySource().product().isEmpty()
                ? ast.primarySource().product() : context.product()
        );

        WarehouseSingleSourceExecutor.SingleSourceResult primaryResult =
            singleSourceExecutor.execute(primaryQuery, ast.primarySource().original(), pOpts);

        sourceStats.add(primaryResult.stats());
        // Sums per-source times; query() later writes its wall-clock executionTime into the same
        // metadata map.
        totalTime += ((Number) primaryResult.stats().getOrDefault("executionTime", 0L)).longValue();

        // Holds the rows built so far; each join takes them as its left input and replaces them
        // with its output.
        List<Map<String, Object>> current = primaryResult.data();
        String leftAlias = ast.primarySource().alias();

        for (WarehouseParsedJoin pj : ast.joins()) {
            Map<String, Object> jr = executeJoin(current, leftAlias, pj, ast);
            current = (List<Map<String, Object>>) jr.get("data");
            Map<String, Object> st = (Map<String, Object>) jr.get("stats");
            // A join result without stats adds no source entry and no time.
            if (st != null) {
                sourceStats.add(WarehouseTypes.sourceStats(
                    pj.source().original().get("tag") != null
                        ? String.valueOf(pj.source().original().get("tag")) : "",
                    String.valueOf(pj.source().original().getOrDefault("type", "")),
                    ((Number) st.getOrDefault("executionTime", 0L)).longValue(),
                    ((Number) st.getOrDefault("rightRows", 0)).intValue()
                ));
                totalTime += ((Number) st.getOrDefault("executionTime", 0L)).longValue();
            }
            // Aliases accumulate: primary "o" joined with "c" then "p" gives "o_c" as the left
            // alias of the second join and "o_c_p" afterwards.
            leftAlias = leftAlias + "_" + pj.source().alias();
        }

        // OFFSET / LIMIT after client-side joins
        List<Map<String, Object>> finalData = current;
        // Offset applies only when it is a Number; a negative value counts as 0. Example: 10 rows
        // with offset 3 keep rows 3 to 9, and offset 10 or more yields an empty list.
        if (query.get("offset") instanceof Number offsetNum) {
            int off = Math.max(0, offsetNum.intValue());
            if (off < finalData.size()) {
                finalData = finalData.subList(off, finalData.size());
            } else {
                finalData = List.of();
            }
        }
        // Limit applies after offset and only when it is a Number: 7 remaining rows with limit 5
        // keep the first 5, and limit 0 leaves none. The copy detaches the result from the joined
        // list.
        if (query.get("limit") instanceof Number limitNum) {
            int lim = Math.max(0, limitNum.intValue());
            if (finalData.size() > lim) {
                finalData = new ArrayList<>(finalData.subList(0, lim));
            }
        }

        // Field projection (unqualified keys in output)
        if (ast.fields() != null && !ast.fields().isEmpty()) {
            // Unlike the single-source path, fields keep their alias prefixes here, and
            // projectFields resolves them against qualified row keys.
            finalData = projectFields(finalData, ast.fields());
        }

        Map<String, Object> metadata = WarehouseTypes.metadata(totalTime, sourceStats.size(), sourceStats, false);
        // Count is the size after slicing, not the size of the full joined set.
        return WarehouseTypes.warehouseResult(finalData, finalData.size(), metadata);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> executeJoin(List<Map<String, Object>> leftData, String leftAlias,
                                            WarehouseParsedJoin join, WarehouseQueryAst ast) {
        Map<String, Object> joinClause = join.original();
        // The join type defaults to "inner"; every type other than semantic and graph goes to the
        // generic join executor.
        String jt = String.valueOf(joinClause.getOrDefault("type", "inner"));

        if ("semantic".equals(jt)) {
            String env = join.source().env() != null && !join.source().env().isEmpty() ? join.source().env() : context.env();
            String product = join.source().product() != null && !join.source().product().isEmpty() ? join.source().product() : context.product();
            // Both settings default to 100. With 150 left rows and batch size 100, executeBatch is
            // used; with exactly 100 rows, or a batch size of 0 or less, the plain execute runs.
            int batchThreshold = config.semanticJoinBatchThreshold() != null ? config.semanticJoinBatchThreshold().intValue() : 100;
            int batchSize = config.semanticJoinBatchSize() != null ? config.semanticJoinBatchSize().intValue() : 100;
            if (leftData.size() > batchThreshold && batchSize > 0) {
                return semanticJoinExecutor.executeBatch(leftData, joinClause, leftAlias, env, product, batchSize);
            }
            return semanticJoinExecutor.execute(leftData, joinClause, leftAlias, env, product);
        }

        if ("graph".equals(jt)) {
            return executeGraphJoin(leftData, leftAlias, join);
        }

        // The right side is a plain select of the join source, filtered only by the join's own
        // where clause, with no fields, order or paging.
        Map<String, Object> rightQuery = new LinkedHashMap<>();
        rightQuery.put("operation", "select");
        rightQuery.put("from", join.source().original());
        if (joinClause.get("where") != null) {
            rightQuery.put("where", joinClause.get("where"));
        }
        // Database right sides are read in full for the same reason as the primary source.
        readInFull(rightQuery, join.source());

        WarehouseSingleSourceExecutor.Options ro = new WarehouseSingleSourceExecutor.Options(
            join.source().env() != null && !join.source().env().isEmpty() ? join.source().env() : context.env(),
            join.source().product() != null && !join.source().product().isEmpty() ? join.source().product() : context.product()
        );
        WarehouseSingleSourceExecutor.SingleSourceResult rightResult =
            singleSourceExecutor.execute(rightQuery, join.source().original(), ro);

        Map<String, Object> joinOpts = new LinkedHashMap<>();
        // Queries with more than one join force the hash strategy; a single join leaves the choice
        // to the executor as "auto".
        joinOpts.put("strategy", ast.joins().size() > 1 ? "hash" : "auto");
        // maxMemory is passed only when configured, so the executor's own default applies
        // otherwise.
        if (config.maxJoinMemoryBytes() != null) {
            joinOpts.put("maxMemory", config.maxJoinMemoryBytes());
        }

        return joinExecutor.execute(
            leftData, rightResult.data(), joinClause, leftAlias, join.source().alias(), joinOpts);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> executeGraphJoin(List<Map<String, Object>> leftData, String leftAlias,
                                                 WarehouseParsedJoin join) {
        long t0 = System.currentTimeMillis();
        Map<String, Object> joinClause = join.original();
        // When the graph settings are absent, the relationship is "", the direction outgoing, and
        // both depths 1.
        Map<String, Object> graphCfg = (Map<String, Object>) joinClause.get("graph");
        String rightAlias = join.source().alias();
        String env = join.source().env() != null && !join.source().env().isEmpty() ? join.source().env() : context.env();
        String product = join.source().product() != null && !join.source().product().isEmpty() ? join.source().product() : context.product();

        List<Map<String, Object>> results = new ArrayList<>();
        long matchedPairs = 0L;

        Object onObj = joinClause.get("on");
        // A non-Map "on" clause becomes empty, so no row finds a start node.
        Map<String, Object> on = onObj instanceof Map<?, ?> onMap ? (Map<String, Object>) onMap : Map.of();
        String rel = graphCfg != null ? String.valueOf(graphCfg.getOrDefault("relationship", "")) : "";
        String dir = graphCfg != null ? String.valueOf(graphCfg.getOrDefault("direction", "outgoing")) : "outgoing";
        // A depth given as anything other than a Number falls back to 1.
        int minD = graphCfg != null && graphCfg.get("minDepth") instanceof Number minDepthNum ? minDepthNum.intValue() : 1;
        int maxD = graphCfg != null && graphCfg.get("maxDepth") instanceof Number maxDepthNum ? maxDepthNum.intValue() : 1;

        for (Map<String, Object> leftRow : leftData) {
            String startNodeId = null;
            if (on.get("left") != null) {
                // The left value is looked up first under the resolved field name, then under the
                // qualified "leftAlias.field" key, since joined rows may hold either form.
                String leftField = WarehouseJoinExecutor.extractFieldName(String.valueOf(on.get("left")), leftAlias);
                startNodeId = str(leftRow.get(leftField));
                // str turns null into "", so a missing value counts as empty and triggers the
                // qualified lookup.
                if (startNodeId.isEmpty()) {
                    startNodeId = str(leftRow.get(leftAlias + "." + leftField));
                }
            }

            // A row without a start node is kept with a null right side only for type "left";
            // every other type drops it.
            if (startNodeId == null || startNodeId.isEmpty()) {
                if ("left".equals(String.valueOf(joinClause.getOrDefault("type", "")))) {
                    results.add(WarehouseJoinExecutor.mergeRows(leftRow, null, leftAlias, rightAlias));
                }
                continue;
            }

            Map<String, Object> connectOpts = new LinkedHashMap<>();
            connectOpts.put("env", env);
            connectOpts.put("product", product);
            connectOpts.put("graph", join.source().original().get("tag"));
            // Connect runs once per left row that has a start node, always before its traversal.
            graphService.connect(connectOpts);

            // Traversal options start from the connect options (env, product, graph tag). The
            // direction is upper-cased, so "outgoing" becomes "OUTGOING", and relationshipTypes is
            // a one-element list even when the relationship is "".
            Map<String, Object> trav = new LinkedHashMap<>(connectOpts);
            trav.put("startNodeId", startNodeId);
            trav.put("relationshipTypes", List.of(rel));
            trav.put("direction", dir.toUpperCase());
            trav.put("minDepth", minD);
            trav.put("maxDepth", maxD);

            Map<String, Object> traverseResult = graphService.traverse(trav);
            // A traversal result without nodes is treated as no match.
            List<Map<String, Object>> nodes = (List<Map<String, Object>>) traverseResult.getOrDefault("nodes", List.of());

            if (nodes.isEmpty()) {
                if ("left".equals(String.valueOf(joinClause.getOrDefault("type", "")))) {
                    results.add(WarehouseJoinExecutor.mergeRows(leftRow, null, leftAlias, rightAlias));
                }
                continue;
            }

            // Each returned node yields one merged row, so a left row that reaches 3 nodes
            // produces 3 rows and adds 3 to matchedPairs.
            for (Map<String, Object> node : nodes) {
                matchedPairs++;
                results.add(WarehouseJoinExecutor.mergeRows(leftRow, node, leftAlias, rightAlias));
            }
        }

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("leftRows", leftData.size());
        // rightRows equals matchedPairs; executeWithJoins reads this value into the source stats.
        stats.put("rightRows", matchedPairs);
        stats.put("matchedPairs", matchedPairs);
        stats.put("resultRows", results.size());
        stats.put("strategy", "graph");
        stats.put("executionTime", System.currentTimeMillis() - t0);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", results);
        out.put("stats", stats);
        return out;
    }

    /**
     * A database source read without a limit gets the database service's page of 100 rows, so a
     * join input asks for every row.
     */
    private static void readInFull(Map<String, Object> query, WarehouseParsedDataSource source) {
        // Replaces any limit already in the map; sources of any other type are left untouched.
        if ("database".equals(source.original().get("type"))) query.put("limit", Integer.MAX_VALUE);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Projects the requested fields from joined rows, resolving
     * {@code alias.field} / {@code alias.*} column lists to unqualified keys.
     */
    private List<Map<String, Object>> projectFields(List<Map<String, Object>> data, List<String> fields) {
        // Null or empty field lists return the same list instance without copying.
        if (fields == null || fields.isEmpty()) return data;
        // A lone "*" anywhere in the list returns the rows unchanged and ignores every other
        // field.
        if (fields.stream().anyMatch(f -> f != null && "*".equals(f.trim()))) {
            return data;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : data) {
            Map<String, Object> projected = new LinkedHashMap<>();
            for (String fieldPath : fields) {
                if (fieldPath == null) continue;
                String fp = fieldPath.trim();
                if (fp.isEmpty()) continue;
                // "alias.*" copies every key with that prefix under its unqualified name: "c.*" on
                // {"o.id":1, "c.id":2, "c.name":"x"} gives {id:2, name:"x"}. A later field with
                // the same unqualified name overwrites an earlier one.
                if (fp.endsWith(".*")) {
                    String alias = fp.substring(0, fp.length() - 2);
                    String prefix = alias + ".";
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        String key = e.getKey();
                        if (key.startsWith(prefix)) {
                            String fieldName = key.substring(prefix.length());
                            projected.put(fieldName, e.getValue());
                        }
                    }
                    continue;
                }
                Object value = row.get(fp);
                if (value == null && fp.contains(".")) {
                    value = row.get(fp);
                }
                // The output key is the text after the last dot, so "o.customer.id" becomes "id".
                // A missing value still produces the key with null.
                String outputKey = fp.contains(".") ? fp.substring(fp.lastIndexOf('.') + 1) : fp;
                projected.put(outputKey, value);
            }
            out.add(projected);
        }
        return out;
    }

    // ── Convenience methods ──────────────────────────────────────────────────

    public List<Map<String, Object>> select(Map<String, Object> source, Map<String, Object> options) {
        // Only fields, where, orderBy, limit and offset are copied from options, and only when
        // non-null; any other option key is ignored.
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("operation", "select");
        q.put("from", source);
        if (options != null) {
            if (options.get("fields") != null) q.put("fields", options.get("fields"));
            if (options.get("where") != null) q.put("where", options.get("where"));
            if (options.get("orderBy") != null) q.put("orderBy", options.get("orderBy"));
            if (options.get("limit") != null) q.put("limit", options.get("limit"));
            if (options.get("offset") != null) q.put("offset", options.get("offset"));
        }
        Map<String, Object> res = query(q);
        Object d = res.get("data");
        // Returns only the rows, or an empty list when data is not a List; metadata is discarded.
        return d instanceof List<?> listValue ? (List<Map<String, Object>>) listValue : List.of();
    }

    /**
     * returning is added only when non-null, so the executor's default applies otherwise; the same
     * holds in update, delete and upsert.
     */
    public Map<String, Object> insert(Map<String, Object> source, Object data, Boolean returning) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("operation", "insert");
        q.put("from", source);
        q.put("data", data);
        if (returning != null) q.put("returning", returning);
        return query(q);
    }

    public Map<String, Object> update(Map<String, Object> source, Map<String, Object> data,
                                      Map<String, Object> where, Boolean returning) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("operation", "update");
        q.put("from", source);
        q.put("data", data);
        // where is written even when null, leaving its meaning to the executor; delete does the
        // same.
        q.put("where", where);
        if (returning != null) q.put("returning", returning);
        return query(q);
    }

    public Map<String, Object> delete(Map<String, Object> source, Map<String, Object> where, Boolean returning) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("operation", "delete");
        q.put("from", source);
        q.put("where", where);
        if (returning != null) q.put("returning", returning);
        return query(q);
    }

    public Map<String, Object> upsert(Map<String, Object> source, Map<String, Object> data, Boolean returning) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("operation", "upsert");
        q.put("from", source);
        q.put("data", data);
        if (returning != null) q.put("returning", returning);
        return query(q);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> transaction(List<Map<String, Object>> operations, Map<String, Object> sagaOptions) {
        // An empty or null list is rejected before any saga starts.
        if (operations == null || operations.isEmpty()) {
            throw new IllegalArgumentException("Transaction requires at least one operation");
        }
        // The first operation becomes the saga's main operation. The rest become ordered steps:
        // three operations give step_1 with order 1 and step_2 with order 2.
        Map<String, Object> main = new LinkedHashMap<>(operations.get(0));
        List<Map<String, Object>> rest = new ArrayList<>();
        for (int i = 1; i < operations.size(); i++) {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("id", "step_" + i);
            step.put("order", i);
            step.put("operation", new LinkedHashMap<>(operations.get(i)));
            rest.add(step);
        }
        Map<String, Object> tx = new LinkedHashMap<>();
        // The saga options are copied first, so any "operations" key they carry is replaced by the
        // built steps.
        if (sagaOptions != null) tx.putAll(sagaOptions);
        tx.put("operations", rest);
        // Returns the orchestrator's raw result, unlike the transaction path of query(), which
        // reshapes it into a warehouse result.
        return sagaOrchestrator.execute(main, tx);
    }
}
