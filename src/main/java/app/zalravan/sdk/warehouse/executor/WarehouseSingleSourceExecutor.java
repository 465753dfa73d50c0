/*
 * Runs one warehouse query against a single registered data source. It resolves the source's tag
 * in the registry, settles env and product, and routes on the source's type to the database, graph
 * or vector service. Each per-type method turns the generic query map (operation, where, fields,
 * orderBy, limit, offset, data, conflictKeys) into that service's option map, calls the service
 * and wraps the rows or affected count into a SingleSourceResult. Graph work always calls connect
 * before the operation. execute adds elapsed time to the stats and rewraps any runtime failure
 * with the type and tag.
 */
package app.zalravan.sdk.warehouse.executor;

import app.zalravan.sdk.database.DatabaseService;
import app.zalravan.sdk.graph.GraphService;
import app.zalravan.sdk.vector.VectorDatabaseService;
import app.zalravan.sdk.warehouse.registry.DataSourceRegistry;
import app.zalravan.sdk.warehouse.registry.RegisteredDataSource;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Single-source executor dispatching into existing per-type services. */
public final class WarehouseSingleSourceExecutor {

    /**
     * Resolves a source tag to its registered env and product, which are used whenever Options
     * leaves them blank.
     */
    private final DataSourceRegistry registry;
    /**
     * The three services are reached only through execDatabase, execGraph and execVector, one per
     * source type.
     */
    private final DatabaseService databaseService;
    private final GraphService graphService;
    private final VectorDatabaseService vectorService;

    /**
     * requireNonNull makes construction fail with a NullPointerException if any of the four
     * collaborators is null.
     */
    public WarehouseSingleSourceExecutor(DataSourceRegistry registry, DatabaseService databaseService, GraphService graphService, VectorDatabaseService vectorService) {
        this.registry = Objects.requireNonNull(registry);
        this.databaseService = Objects.requireNonNull(databaseService);
        this.graphService = Objects.requireNonNull(graphService);
        this.vectorService = Objects.requireNonNull(vectorService);
    }

    /**
     * For reads, data holds the rows, nodes or matches and count is their size, with affectedRows
     * null. For writes, data is empty, count is null and affectedRows is the service's reported
     * count. Graph insert is the exception: data holds the created rows and both counts equal
     * their number.
     */
    public record SingleSourceResult(List<Map<String, Object>> data,
                                     Integer count,
                                     Integer affectedRows,
                                     Map<String, Object> stats) {}

    /**
     * Per-call overrides. A null or empty env or product falls back to the registered source's
     * value.
     */
    public record Options(String env, String product) {}

    @SuppressWarnings("unchecked")
    public SingleSourceResult execute(Map<String, Object> query, Map<String, Object> source, Options options) {
        // Timing starts before the registry lookup, so executionTime covers the whole call.
        long t0 = System.currentTimeMillis();
        // A missing tag becomes the string "null" and is looked up under that name.
        String tag = String.valueOf(source.get("tag"));
        RegisteredDataSource reg = registry.get(tag);
        // This is thrown before the try block, so it reaches callers unwrapped.
        if (reg == null) throw new IllegalStateException("Data source not registered: " + tag);
        // For example, Options("", "p1") yields the registered env and product "p1".
        String env = (options != null && options.env() != null && !options.env().isEmpty()) ? options.env() : reg.env();
        String product = (options != null && options.product() != null && !options.product().isEmpty()) ? options.product() : reg.product();
        // A missing type becomes "null" and falls to the default branch below.
        String type = String.valueOf(source.get("type"));
        try {
            SingleSourceResult result;
            switch (type) {
                case "database" -> result = execDatabase(query, source, env, product);
                case "graph" -> result = execGraph(query, source, env, product);
                case "vector" -> result = execVector(query, source, env, product);
                // Because this is inside the try, the catch wraps it like any service failure.
                default -> throw new IllegalStateException("Unknown data source type: " + type);
            }
            SingleSourceResult r = result;
            // The stats are copied into a new LinkedHashMap so executionTime can be added while
            // keeping insertion order.
            Map<String, Object> stats = new LinkedHashMap<>(r.stats());
            stats.put("executionTime", System.currentTimeMillis() - t0);
            return new SingleSourceResult(r.data(), r.count(), r.affectedRows(), stats);
        } catch (RuntimeException e) {
            // Every runtime exception, including unsupported operations and bad count casts, is
            // rethrown with the type and tag in the message and the original as cause.
            throw new IllegalStateException("Failed to execute query on " + type + ":" + tag + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private SingleSourceResult execDatabase(Map<String, Object> query, Map<String, Object> source, String env, String product) {
        // Used only for stripping. When the source gives no alias, "t" is assumed.
        String alias = String.valueOf(source.getOrDefault("alias", "t"));
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("env", env);
        base.put("product", product);
        base.put("database", source.get("tag"));
        base.put("table", source.get("entity"));

        // A query with no operation is treated as a select.
        String op = String.valueOf(query.getOrDefault("operation", "select"));
        return switch (op) {
            case "select" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                // The where is always set. Without a map in the query, it is an empty map.
                q.put("where", convertWhereForDatabase(query.get("where"), alias));
                if (query.get("fields") instanceof List<?> fields) {
                    // With alias "t", fields ["t.name", "x.id", "age"] become ["name", "id",
                    // "age"].
                    List<String> select = fields.stream().map(x -> stripAliasPrefix(String.valueOf(x), alias)).toList();
                    q.put("select", select);
                }
                if (query.get("orderBy") instanceof List<?> orderByItems) {
                    List<Map<String, Object>> orderBy = new ArrayList<>();
                    for (Object orderItem : orderByItems) {
                        // Non-map entries are skipped. An entry with neither field nor order still
                        // adds an empty map.
                        if (orderItem instanceof Map<?, ?> om) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            Object field = om.get("field");
                            if (field != null) row.put("column", stripAliasPrefix(String.valueOf(field), alias));
                            Object ord = om.get("order");
                            if (ord != null) row.put("order", String.valueOf(ord));
                            orderBy.add(row);
                        }
                    }
                    // orderBy is sent only when at least one map entry was found.
                    if (!orderBy.isEmpty()) q.put("orderBy", orderBy);
                }
                // intValue truncates, so a limit of 10.7 is sent as 10. Non-number limits and
                // offsets are ignored.
                if (query.get("limit") instanceof Number limitValue) q.put("limit", limitValue.intValue());
                if (query.get("offset") instanceof Number offsetValue) q.put("offset", offsetValue.intValue());
                Map<String, Object> res = databaseService.query(q);
                // A response without rows counts as an empty result.
                List<Map<String, Object>> rows = (List<Map<String, Object>>) res.getOrDefault("rows", List.of());
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "database", 0L, rows.size());
                yield new SingleSourceResult(rows, rows.size(), null, stats);
            }
            case "insert" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("data", query.get("data"));
                Map<String, Object> res = databaseService.insert(q);
                // A missing count counts as 0. A non-number value throws ClassCastException, which
                // execute wraps.
                int inserted = ((Number) res.getOrDefault("inserted", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "database", 0L, inserted);
                yield new SingleSourceResult(List.of(), null, inserted, stats);
            }
            case "update" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("data", query.get("data"));
                q.put("where", convertWhereForDatabase(query.get("where"), alias));
                Map<String, Object> res = databaseService.update(q);
                int updated = ((Number) res.getOrDefault("updated", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "database", 0L, updated);
                yield new SingleSourceResult(List.of(), null, updated, stats);
            }
            case "delete" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("where", convertWhereForDatabase(query.get("where"), alias));
                Map<String, Object> res = databaseService.delete(q);
                int deleted = ((Number) res.getOrDefault("deleted", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "database", 0L, deleted);
                yield new SingleSourceResult(List.of(), null, deleted, stats);
            }
            case "upsert" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("data", query.get("data"));
                Object ck = query.get("conflictKeys");
                // conflictKeys is passed only as a non-empty list, leaving the service's own
                // choice otherwise.
                if (ck instanceof List<?> conflictKeyList && !conflictKeyList.isEmpty()) q.put("conflictKeys", conflictKeyList);
                Map<String, Object> res = databaseService.upsert(q);
                int u = ((Number) res.getOrDefault("upserted", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "database", 0L, u);
                yield new SingleSourceResult(List.of(), null, u, stats);
            }
            default -> throw new IllegalStateException("Unsupported database operation: " + op);
        };
    }

    @SuppressWarnings("unchecked")
    private SingleSourceResult execGraph(Map<String, Object> query, Map<String, Object> source, String env, String product) {
        String op = String.valueOf(query.getOrDefault("operation", "select"));
        // When the source gives no alias, "g" is assumed for graph paths.
        String alias = String.valueOf(source.getOrDefault("alias", "g"));
        Map<String, Object> connectOpts = new LinkedHashMap<>();
        connectOpts.put("env", env);
        connectOpts.put("product", product);
        connectOpts.put("graph", source.get("tag"));
        graphService.connect(connectOpts);

        return switch (op) {
            case "select" -> {
                Map<String, Object> findOpts = new LinkedHashMap<>(connectOpts);
                Map<String, Object> where = convertWhereForGraph(query.get("where"), alias);
                where.putIfAbsent("labels", List.of(source.get("entity")));
                // Unlike the database path, the limit travels inside the where map, and offset,
                // fields and orderBy are not used.
                if (query.get("limit") instanceof Number limitValue) where.put("limit", limitValue.intValue());
                findOpts.put("where", where);
                Map<String, Object> res = graphService.findNodes(findOpts);
                List<Map<String, Object>> nodes = (List<Map<String, Object>>) res.getOrDefault("nodes", List.of());
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "graph", 0L, nodes.size());
                yield new SingleSourceResult(nodes, nodes.size(), null, stats);
            }
            case "insert" -> {
                Object data = query.get("data");
                // A single data map becomes one row. Non-map list items are dropped, and other
                // data yields no rows and no calls.
                List<Map<String, Object>> rows = normalizeDataRows(data);
                List<Map<String, Object>> created = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    Map<String, Object> opts = new LinkedHashMap<>(connectOpts);
                    // Each row is created separately. If one fails, the nodes created before it
                    // remain. A row without labels gets its entity's, which select filters by.
                    row.putIfAbsent("labels", List.of(source.get("entity")));
                    opts.put("node", row);
                    // The service's return value is ignored. The result reports the input rows,
                    // with their added labels.
                    graphService.createNode(opts);
                    created.add(row);
                }
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "graph", 0L, created.size());
                yield new SingleSourceResult(created, created.size(), created.size(), stats);
            }
            case "update" -> {
                Map<String, Object> opts = new LinkedHashMap<>(connectOpts);
                Object dataObj = query.get("data");
                // If data is not a map, the update is sent with neither id nor set.
                if (dataObj instanceof Map<?, ?> dm) {
                    // Without an id in data, the id comes from the alias-stripped where.
                    opts.put("id", dm.get("id") != null ? dm.get("id") : convertWhereForDatabase(query.get("where"), alias).get("id"));
                    opts.put("set", castStrKeys(dm));
                }
                Map<String, Object> res = graphService.updateNode(opts);
                int u = ((Number) res.getOrDefault("updated", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "graph", 0L, u);
                yield new SingleSourceResult(List.of(), null, u, stats);
            }
            case "delete" -> {
                Map<String, Object> opts = new LinkedHashMap<>(connectOpts);
                Object whereObj = query.get("where");
                // Only the literal key "id" is read here, with no alias stripping, so a where
                // keyed "g.id" sends a null id.
                if (whereObj instanceof Map<?, ?> wm) opts.put("id", wm.get("id"));
                Map<String, Object> res = graphService.deleteNode(opts);
                int d = ((Number) res.getOrDefault("deleted", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "graph", 0L, d);
                yield new SingleSourceResult(List.of(), null, d, stats);
            }
            default -> throw new IllegalStateException("Unsupported graph operation: " + op);
        };
    }

    @SuppressWarnings("unchecked")
    private SingleSourceResult execVector(Map<String, Object> query, Map<String, Object> source, String env, String product) {
        String op = String.valueOf(query.getOrDefault("operation", "select"));
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("env", env);
        base.put("product", product);
        base.put("tag", source.get("tag"));

        return switch (op) {
            case "select" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("namespace", source.get("entity"));
                // The where keys are merged into the top-level request after the base entries, so
                // a where key named env, product, tag or namespace replaces that entry.
                if (query.get("where") instanceof Map<?, ?> w) q.putAll(castStrKeys(w));
                // limit becomes topK. Offset, fields and orderBy are not sent.
                if (query.get("limit") instanceof Number limitValue) q.put("topK", limitValue.intValue());
                Map<String, Object> res = vectorService.query(q);
                // The matches list is preferred. The vectors list is used only when the matches
                // key is absent, and a missing or null result becomes empty below.
                List<Map<String, Object>> vectors = (List<Map<String, Object>>) res.getOrDefault("matches", res.get("vectors"));
                if (vectors == null) vectors = List.of();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "vector", 0L, vectors.size());
                yield new SingleSourceResult(vectors, vectors.size(), null, stats);
            }
            // Vector insert and update are treated as an upsert.
            case "insert", "upsert", "update" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("namespace", source.get("entity"));
                // A single data map becomes a one-element list. Data with no maps sends an empty
                // list.
                q.put("vectors", normalizeDataRows(query.get("data")));
                Map<String, Object> res = vectorService.upsert(q);
                int c = ((Number) res.getOrDefault("upserted", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "vector", 0L, c);
                yield new SingleSourceResult(List.of(), null, c, stats);
            }
            case "delete" -> {
                Map<String, Object> q = new LinkedHashMap<>(base);
                q.put("namespace", source.get("entity"));
                // The ids are the where's id, one value or a list.
                Object id = query.get("where") instanceof Map<?, ?> w ? w.get("id") : null;
                // An id of 7 becomes [7], a list [1, 2] is sent as is, and no id sends an empty
                // list.
                q.put("ids", id instanceof List<?> idList ? idList : id == null ? List.of() : List.of(id));
                Map<String, Object> res = vectorService.deleteVectors(q);
                int c = ((Number) res.getOrDefault("deleted", 0)).intValue();
                Map<String, Object> stats = WarehouseTypes.sourceStats(String.valueOf(source.get("tag")), "vector", 0L, c);
                yield new SingleSourceResult(List.of(), null, c, stats);
            }
            default -> throw new IllegalStateException("Unsupported vector operation: " + op);
        };
    }

    /**
     * Keys are stringified and alias-stripped, and values are kept as is. If two keys strip to the
     * same name, the later one in iteration order wins. A non-map where gives an immutable empty
     * map.
     */
    private static Map<String, Object> convertWhereForDatabase(Object where, String alias) {
        if (where instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                String k = String.valueOf(e.getKey());
                out.put(stripAliasPrefix(k, alias), e.getValue());
            }
            return out;
        }
        return Map.of();
    }

    // Mutable copy: callers add labels and limit to the result
    private static Map<String, Object> convertWhereForGraph(Object where, String alias) {
        return new LinkedHashMap<>(convertWhereForDatabase(where, alias));
    }

    /**
     * With alias "t", "t.name" and "u.name" both become "name", and "a.b.c" becomes "b.c". Only
     * the first segment is removed.
     */
    private static String stripAliasPrefix(String path, String alias) {
        String prefix = alias + ".";
        if (path.startsWith(prefix)) return path.substring(prefix.length());
        int dot = path.indexOf('.');
        // dot > 0 leaves a path with a leading dot, such as ".x", unchanged, as it does a path
        // with no dot.
        if (dot > 0) return path.substring(dot + 1);
        return path;
    }

    /**
     * Rows are always fresh string-keyed copies, so callers can add labels without touching the
     * query's data.
     */
    private static List<Map<String, Object>> normalizeDataRows(Object data) {
        if (data instanceof List<?> dataList) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : dataList) {
                if (item instanceof Map<?, ?> m) out.add(castStrKeys(m));
            }
            return out;
        }
        if (data instanceof Map<?, ?> m) return List.of(castStrKeys(m));
        return List.of();
    }

    /**
     * The copy is a HashMap, so key order is not kept. A null key becomes the string "null".
     */
    private static Map<String, Object> castStrKeys(Map<?, ?> m) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        return out;
    }
}
