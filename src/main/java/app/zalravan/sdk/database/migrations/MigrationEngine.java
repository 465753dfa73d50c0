/*
 * Applies and reverts schema migrations described as maps of operations, turning each operation
 * into adapter calls or raw statements for the adapter's database type, and keeps the
 * applied-migration history in an in-memory list. Running and reverting go through runMigration,
 * which executes the up or down operations in order through executeOperation and changes the
 * history entry for the tag only when every operation succeeds. migrate picks definitions whose
 * tags are not in history and orders them by dependencies before running them, while rollback
 * walks history newest first. The only state shared across calls is the history list and the
 * adapter. With no adapter, SQL and raw operations do nothing, and operations tied to MongoDB,
 * DynamoDB or Cassandra fail because the type then counts as PostgreSQL.
 */
package app.zalravan.sdk.database.migrations;

import app.zalravan.sdk.database.adapters.BaseAdapter;
import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes.MigrationStatus;
import app.zalravan.sdk.database.types.MigrationTypes.MigrationDefinition;
import app.zalravan.sdk.database.types.MigrationTypes.MigrationHistory;
import app.zalravan.sdk.database.types.MigrationTypes.MigrationResult;
import app.zalravan.sdk.database.types.MigrationTypes.MigrationStatusResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Migration engine that keeps the applied migration history in memory.
 */
public class MigrationEngine {
    /**
     * Applied migrations, at most one entry per tag because recordMigration removes any old entry
     * before appending. Lives only in this object, and list order is append order, so readers sort
     * by appliedAt through getAppliedMigrations.
     */
    private final List<MigrationHistory> history = new ArrayList<>();

    /**
     * May be null, and may be set later through setAdapter; while null, currentDbType reports
     * POSTGRESQL and each executor returns before issuing anything, except those guarded by
     * requireDbType, which throw first.
     */
    private BaseAdapter adapter;

    /**
     * Without an adapter, runs of SQL and raw operations still succeed and update history, since
     * those executors return before touching a database.
     */
    public MigrationEngine() {}

    public MigrationEngine(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Replacing the adapter changes the database type every later operation is built for; the
     * history list is kept as is.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Runs one ad hoc migration given as a map and returns the result as a map. The tag comes from
     * "tag", then "id", else "migration_" plus the current epoch milliseconds; name falls back to
     * the tag. Entries of "up" that are not maps are dropped, and a missing or non-list "up" gives
     * an empty run that still succeeds and is recorded.
     */
    public Map<String, Object> run(Map<String, Object> migration) {
        // getOrDefault returns a present key's value even when it is null, so "tag": null yields
        // the text "null" instead of falling back to "id".
        String tag = String.valueOf(migration.getOrDefault("tag", migration.getOrDefault("id", "migration_" + Instant.now().toEpochMilli())));
        String name = String.valueOf(migration.getOrDefault("name", tag));

        List<Map<String, Object>> up = migration.get("up") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> cast((Map<?, ?>) v)).toList()
                : List.of();

        // Only the up operations are filled in; because checksum covers up and down, the recorded
        // checksum reflects an empty down list.
        MigrationDefinition def = new MigrationDefinition(
                tag,
                name,
                migration.get("description") != null ? String.valueOf(migration.get("description")) : null,
                up,
                List.of(),
                List.of(),
                Instant.now()
        );

        // appliedBy is stored as text when present; a null leaves the history entry without one.
        MigrationResult result = runMigration(def, "up", migration.get("appliedBy") != null ? String.valueOf(migration.get("appliedBy")) : null);
        return toResultMap(result);
    }

    /**
     * Mirror of run for the down direction: the same tag fallbacks apply, only "down" is read, and
     * on success any history entry with the tag is removed. With no "tag" or "id" a new tag is
     * generated, so normally no entry is removed even though the operations run.
     */
    public Map<String, Object> rollback(Map<String, Object> migration) {
        String tag = String.valueOf(migration.getOrDefault("tag", migration.getOrDefault("id", "migration_" + Instant.now().toEpochMilli())));
        String name = String.valueOf(migration.getOrDefault("name", tag));

        List<Map<String, Object>> down = migration.get("down") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> cast((Map<?, ?>) v)).toList()
                : List.of();

        MigrationDefinition def = new MigrationDefinition(
                tag,
                name,
                migration.get("description") != null ? String.valueOf(migration.get("description")) : null,
                List.of(),
                down,
                List.of(),
                Instant.now()
        );

        MigrationResult result = runMigration(def, "down", migration.get("appliedBy") != null ? String.valueOf(migration.get("appliedBy")) : null);
        return toResultMap(result);
    }

    /**
     * Applies pending migrations in dependency order. "dryRun" counts only when it is
     * Boolean.TRUE, and "appliedBy" is recorded as text; a null options map means a real run with
     * no appliedBy. Results are keyed by tag in execution order.
     */
    public Map<String, MigrationResult> migrate(List<MigrationDefinition> migrations, Map<String, Object> options) {
        boolean dryRun = options != null && Boolean.TRUE.equals(options.get("dryRun"));
        String appliedBy = options != null && options.get("appliedBy") != null ? String.valueOf(options.get("appliedBy")) : null;
        Map<String, MigrationResult> results = new LinkedHashMap<>();

        // Pending is decided before sorting, so dependencies already in history are not in the
        // list and sortByDependencies skips them. A dependency cycle among pending migrations
        // throws IllegalStateException out of this method before anything runs.
        List<MigrationDefinition> pending = getPendingMigrations(migrations);
        pending = sortByDependencies(pending);

        for (MigrationDefinition migration : pending) {
            // Dry runs list each up operation's type, report success with zero time, and neither
            // execute anything nor touch history.
            if (dryRun) {
                List<String> ops = new ArrayList<>();
                for (Map<String, Object> op : migration.up()) ops.add(getOperationDescription(op));
                results.put(migration.tag(), new MigrationResult(true, ops, null, 0L));
                continue;
            }

            MigrationResult result = runMigration(migration, "up", appliedBy);
            results.put(migration.tag(), result);
            // Stops at the first failure: the failed result is included, later migrations are
            // absent from the map, and earlier ones stay applied and recorded.
            if (!result.success()) break;
        }

        return results;
    }

    /**
     * Executes one direction of a migration and turns any exception into a failed result instead
     * of throwing. Any direction other than "down" (ignoring case), null included, runs the up
     * list.
     */
    public MigrationResult runMigration(MigrationDefinition migration, String direction, String appliedBy) {
        long start = System.currentTimeMillis();
        List<String> operations = new ArrayList<>();

        try {
            List<Map<String, Object>> ops = "down".equalsIgnoreCase(direction) ? migration.down() : migration.up();

            // The description is added before execution, so a failed result's operations list ends
            // with the type of the operation that threw. Operations that ran before the failure
            // are not reverted here.
            for (Map<String, Object> op : ops) {
                operations.add(getOperationDescription(op));
                executeOperation(op);
            }

            // Measured before the history update, so it covers only the operations. History
            // changes only after all operations succeed: down removes the tag's entry, up replaces
            // it with a fresh one.
            long executionTime = System.currentTimeMillis() - start;
            if ("down".equalsIgnoreCase(direction)) {
                removeMigrationRecord(migration.tag());
            } else {
                recordMigration(migration, appliedBy, executionTime);
            }

            return new MigrationResult(true, operations, null, executionTime);
        } catch (Exception e) {
            // The error is the exception's message, which may be null; the history list is left as
            // it was.
            return new MigrationResult(false, operations, e.getMessage(), System.currentTimeMillis() - start);
        }
    }

    /**
     * Rolls back the newest count applied migrations, newest first, using the down lists of the
     * matching definitions. count is clamped to 0..applied size: with 5 applied and count 2,
     * subList(3, 5) holds the two newest and is reversed; count -1 or 0 rolls back nothing, and 99
     * rolls back all 5.
     */
    public Map<String, MigrationResult> rollback(List<MigrationDefinition> migrations, int count) {
        Map<String, MigrationResult> results = new LinkedHashMap<>();

        List<MigrationHistory> applied = getAppliedMigrations();
        int rollbackCount = Math.min(Math.max(count, 0), applied.size());
        List<MigrationHistory> toRollback = applied.subList(applied.size() - rollbackCount, applied.size());
        List<MigrationHistory> reversed = new ArrayList<>(toRollback);
        Collections.reverse(reversed);

        for (MigrationHistory h : reversed) {
            // The first definition with the same tag is used. A tag in history with no definition
            // gets a failed result with null time, and the loop goes on to older entries, whereas
            // a failed execution stops it.
            MigrationDefinition def = migrations.stream().filter(m -> Objects.equals(m.tag(), h.tag())).findFirst().orElse(null);
            if (def == null) {
                results.put(h.tag(), new MigrationResult(false, List.of(), "Migration definition not found for tag: " + h.tag(), null));
                continue;
            }
            MigrationResult r = runMigration(def, "down", null);
            results.put(h.tag(), r);
            if (!r.success()) break;
        }

        return results;
    }

    /**
     * Passes the full history size, so every applied entry is attempted, subject to the same
     * stop-on-failure rule.
     */
    public Map<String, MigrationResult> rollbackAll(List<MigrationDefinition> migrations) {
        return rollback(migrations, getAppliedMigrations().size());
    }

    /**
     * Rolls everything back, then migrates with empty options, a real run with no appliedBy. The
     * migrate step runs even if the rollback stopped early; migrations still in history then count
     * as applied and are skipped.
     */
    public Map<String, Map<String, MigrationResult>> reset(List<MigrationDefinition> migrations) {
        Map<String, Map<String, MigrationResult>> out = new LinkedHashMap<>();
        out.put("rollback", rollbackAll(migrations));
        out.put("migrate", migrate(migrations, Map.of()));
        return out;
    }

    /**
     * The first count is the number of definitions given, but the applied count is the whole
     * history, so it includes tags with no definition here. The applied tag list keeps definition
     * order and lists only defined tags; lastApplied is the newest by appliedAt, or null with
     * empty history.
     */
    public MigrationStatusResult getStatus(List<MigrationDefinition> migrations) {
        List<MigrationHistory> applied = getAppliedMigrations();
        Set<String> appliedTags = new HashSet<>();
        for (MigrationHistory h : applied) appliedTags.add(h.tag());

        List<String> pending = new ArrayList<>();
        List<String> all = new ArrayList<>();
        for (MigrationDefinition m : migrations) {
            all.add(m.tag());
            if (!appliedTags.contains(m.tag())) pending.add(m.tag());
        }

        MigrationHistory lastApplied = applied.isEmpty() ? null : applied.get(applied.size() - 1);

        return new MigrationStatusResult(
                migrations.size(),
                applied.size(),
                pending.size(),
                lastApplied,
                pending,
                all.stream().filter(appliedTags::contains).toList()
        );
    }

    /**
     * Returns a copy sorted by appliedAt; List.sort is stable, so entries with equal times keep
     * append order. Changes to the copy do not affect history.
     */
    public List<MigrationHistory> getAppliedMigrations() {
        List<MigrationHistory> copy = new ArrayList<>(history);
        copy.sort(Comparator.comparing(MigrationHistory::appliedAt));
        return copy;
    }

    /**
     * Keeps the given order and filters by tag only; duplicates of an unapplied tag are all kept.
     */
    public List<MigrationDefinition> getPendingMigrations(List<MigrationDefinition> migrations) {
        Set<String> appliedTags = new HashSet<>();
        for (MigrationHistory h : history) appliedTags.add(h.tag());
        return migrations.stream().filter(m -> !appliedTags.contains(m.tag())).toList();
    }

    /**
     * Depth-first ordering: each migration is placed after the listed migrations it depends on and
     * otherwise keeps input order. For [A, B] where A depends on B, visiting A first visits B,
     * giving [B, A]. Dependencies not in the list are ignored. With duplicate tags the map holds
     * the last definition, which is emitted once at the position of the first occurrence.
     */
    public List<MigrationDefinition> sortByDependencies(List<MigrationDefinition> migrations) {
        Map<String, MigrationDefinition> byTag = new LinkedHashMap<>();
        for (MigrationDefinition m : migrations) byTag.put(m.tag(), m);

        List<MigrationDefinition> sorted = new ArrayList<>();
        Set<String> visiting = new HashSet<>();
        Set<String> visited = new HashSet<>();

        for (MigrationDefinition m : migrations) {
            visitDependency(m.tag(), byTag, visiting, visited, sorted);
        }

        return sorted;
    }

    /**
     * Serializes applied migrations, oldest first, as maps: appliedAt is Instant.toString text,
     * optional fields are left out when null, and status is always the APPLIED wire value since
     * only applied entries are stored.
     */
    public List<Map<String, Object>> history() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MigrationHistory h : getAppliedMigrations()) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("tag", h.tag());
            m.put("name", h.name());
            m.put("appliedAt", h.appliedAt().toString());
            if (h.appliedBy() != null) m.put("appliedBy", h.appliedBy());
            if (h.checksum() != null) m.put("checksum", h.checksum());
            if (h.executionTime() != null) m.put("executionTime", h.executionTime());
            if (h.environment() != null) m.put("environment", h.environment());
            m.put("status", MigrationStatus.APPLIED.wire());
            out.add(m);
        }
        return out;
    }

    /**
     * Dispatches on the "type" value, matched exactly and case-sensitively after String.valueOf. A
     * null operation, a missing type or an unknown type throws IllegalArgumentException, which
     * runMigration turns into a failed result.
     */
    private void executeOperation(Map<String, Object> operation) {
        if (operation == null || operation.get("type") == null) {
            throw new IllegalArgumentException("Invalid migration operation format. Expected object with 'type' field.");
        }

        String type = String.valueOf(operation.get("type"));
        switch (type) {
            case "createCollection" -> executeCreateCollection(operation);
            case "dropCollection" -> executeDropCollection(operation);
            case "createIndex" -> executeCreateIndex(operation);
            case "dropIndex" -> executeDropIndex(operation);
            case "addField" -> executeAddField(operation);
            case "dropField" -> executeDropField(operation);
            case "renameField" -> executeRenameField(operation);
            case "modifyField" -> executeModifyField(operation);
            case "addConstraint" -> executeAddConstraint(operation);
            case "dropConstraint" -> executeDropConstraint(operation);
            case "createMongoValidation" -> executeCreateMongoValidation(operation);
            case "dropMongoValidation" -> executeDropMongoValidation(operation);
            case "shardCollection" -> executeShardCollection(operation);
            case "createDynamoTable" -> executeCreateDynamoTable(operation);
            case "updateDynamoThroughput" -> executeUpdateDynamoThroughput(operation);
            case "addDynamoGSI" -> executeAddDynamoGSI(operation);
            case "removeDynamoGSI" -> executeRemoveDynamoGSI(operation);
            case "enableDynamoStream" -> executeEnableDynamoStream(operation);
            case "enableDynamoTTL" -> executeEnableDynamoTTL(operation);
            case "alterCassandraTable" -> executeAlterCassandraTable(operation);
            case "createCassandraMaterializedView" -> executeCreateCassandraMaterializedView(operation);
            case "dropCassandraMaterializedView" -> executeDropCassandraMaterializedView(operation);
            case "raw" -> executeRaw(operation);
            default -> throw new IllegalArgumentException("Unknown migration operation type: " + type);
        }
    }

    /**
     * Passes the name (empty text if absent) and the map entries of "fields" to the adapter;
     * non-map field entries are dropped.
     */
    private void executeCreateCollection(Map<String, Object> operation) {
        if (adapter == null) return;
        String name = String.valueOf(operation.getOrDefault("name", ""));
        List<Map<String, Object>> fields = operation.get("fields") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> cast((Map<?, ?>) v)).toList()
                : List.of();
        adapter.createTable(name, fields);
    }

    private void executeDropCollection(Map<String, Object> operation) {
        if (adapter == null) return;
        String name = String.valueOf(operation.getOrDefault("name", ""));
        adapter.dropTable(name);
    }

    /**
     * The whole operation map, including its "type" key, is copied and handed over as the index
     * description. The flags are passed only when they are Booleans, otherwise as null.
     */
    private void executeCreateIndex(Map<String, Object> operation) {
        if (adapter == null) return;
        Map<String, Object> index = new LinkedHashMap<>(operation);
        Boolean ifNotExists = operation.get("ifNotExists") instanceof Boolean b ? b : null;
        Boolean concurrent = operation.get("concurrent") instanceof Boolean b ? b : null;
        adapter.createIndex(index, ifNotExists, concurrent);
    }

    /**
     * The table is read from "collection" first, then "table", else empty text; flags that are not
     * Booleans go as null.
     */
    private void executeDropIndex(Map<String, Object> operation) {
        if (adapter == null) return;
        String table = String.valueOf(operation.getOrDefault("collection", operation.getOrDefault("table", "")));
        String name = String.valueOf(operation.getOrDefault("name", ""));
        Boolean ifExists = operation.get("ifExists") instanceof Boolean b ? b : null;
        Boolean concurrent = operation.get("concurrent") instanceof Boolean b ? b : null;
        Boolean cascade = operation.get("cascade") instanceof Boolean b ? b : null;
        adapter.dropIndex(table, name, ifExists, concurrent, cascade);
    }

    /**
     * Two shapes are accepted. With an "operations" map, the entry keyed by the lowercase database
     * type (for example "postgresql") is sent; otherwise the operation itself is read in the flat
     * form.
     */
    private void executeRaw(Map<String, Object> operation) {
        if (adapter == null) return;

        String dbType = currentDbTypeKey();

        Map<String, Object> operations = operation.get("operations") instanceof Map<?, ?> m ? cast(m) : null;
        List<String> targetDatabases = operation.get("databases") instanceof List<?> l
                ? l.stream().map(String::valueOf).toList()
                : null;

        if (operations != null) {
            Map<String, Object> dbOp = operations.get(dbType) instanceof Map<?, ?> m ? cast(m) : null;

            // No entry for this database: if a non-empty "databases" list omits the current type,
            // the step is skipped quietly; with no list, an empty list, or a list naming this
            // type, it fails. Example: databases ["mongodb"] on PostgreSQL with no "postgresql"
            // entry returns without effect.
            if (dbOp == null) {
                if (targetDatabases != null && !targetDatabases.isEmpty() && !targetDatabases.contains(dbType)) {
                    return;
                }
                throw new IllegalStateException("No raw operation defined for database type: " + dbType);
            }

            LinkedHashMap<String, Object> raw = new LinkedHashMap<>();
            raw.put("table", "_zalravan_migrations");

            // Query preference: "sql", then "cql", each with a "params" list when one is given,
            // then "command" without params; any other entry is sent whole as the query.
            if (dbOp.get("sql") != null) {
                raw.put("query", dbOp.get("sql"));
                if (dbOp.get("params") instanceof List<?> p) raw.put("params", p);
            } else if (dbOp.get("cql") != null) {
                raw.put("query", dbOp.get("cql"));
                if (dbOp.get("params") instanceof List<?> p) raw.put("params", p);
            } else if (dbOp.get("command") != null) {
                raw.put("query", dbOp.get("command"));
            } else if (dbOp.get("operation") != null) {
                raw.put("query", dbOp);
            } else {
                raw.put("query", dbOp);
            }

            adapter.rawQuery(raw);
            return;
        }

        // Flat form: the query is "query", then "sql", then "statement", else the whole operation
        // map; a "params" list is attached whichever of these was chosen.
        LinkedHashMap<String, Object> legacyRaw = new LinkedHashMap<>();
        legacyRaw.put("table", "_zalravan_migrations");
        if (operation.get("query") != null) legacyRaw.put("query", operation.get("query"));
        else if (operation.get("sql") != null) legacyRaw.put("query", operation.get("sql"));
        else if (operation.get("statement") != null) legacyRaw.put("query", operation.get("statement"));
        else legacyRaw.put("query", operation);
        if (operation.get("params") instanceof List<?> p) legacyRaw.put("params", p);
        adapter.rawQuery(legacyRaw);
    }

    /**
     * SQL databases get one ALTER TABLE ... ADD COLUMN built from the field map; Cassandra gets
     * ADD with the name and mapped type, using the collection and field names as given. Other
     * types, such as MongoDB, run nothing and the step still succeeds.
     */
    private void executeAddField(Map<String, Object> op) {
        if (adapter == null) return;
        DatabaseType type = currentDbType();
        String collection = String.valueOf(op.getOrDefault("collection", ""));
        Map<String, Object> field = op.get("field") instanceof Map<?, ?> m ? cast(m) : Map.of();
        String fieldName = String.valueOf(field.getOrDefault("name", ""));

        if (type == DatabaseType.POSTGRESQL || type == DatabaseType.MYSQL || type == DatabaseType.MARIADB) {
            rawSql("ALTER TABLE " + escapeIdentifier(collection) + " ADD COLUMN " + buildColumnDefinition(field));
            return;
        }
        if (type == DatabaseType.CASSANDRA) {
            rawSql("ALTER TABLE " + collection + " ADD " + fieldName + " " + mapFieldTypeToCassandra(field.get("type")));
        }
    }

    /**
     * On SQL databases a Boolean true "cascade" appends CASCADE. On MongoDB the field is unset on
     * every document: an update command with an empty filter, $unset and multi true, addressed to
     * the collection itself. Types other than these and Cassandra run nothing.
     */
    private void executeDropField(Map<String, Object> op) {
        if (adapter == null) return;
        DatabaseType type = currentDbType();
        String collection = String.valueOf(op.getOrDefault("collection", ""));
        String fieldName = String.valueOf(op.getOrDefault("fieldName", ""));

        if (type == DatabaseType.POSTGRESQL || type == DatabaseType.MYSQL || type == DatabaseType.MARIADB) {
            String sql = "ALTER TABLE " + escapeIdentifier(collection) + " DROP COLUMN " + escapeIdentifier(fieldName);
            if (op.get("cascade") instanceof Boolean b && b) sql += " CASCADE";
            rawSql(sql);
            return;
        }

        if (type == DatabaseType.MONGODB) {
            adapter.rawQuery(Map.of(
                    "table", collection,
                    "query", Map.of(
                            "update", collection,
                            "updates", List.of(Map.of(
                                    "q", Map.of(),
                                    "u", Map.of("$unset", Map.of(fieldName, "")),
                                    "multi", true
                            ))
                    )
            ));
            return;
        }

        if (type == DatabaseType.CASSANDRA) {
            rawSql("ALTER TABLE " + collection + " DROP " + fieldName);
        }
    }

    /**
     * Renames a field: RENAME COLUMN with quoted names on SQL databases, a $rename update across
     * all documents on MongoDB, and RENAME on Cassandra; other types run nothing.
     */
    private void executeRenameField(Map<String, Object> op) {
        if (adapter == null) return;
        DatabaseType type = currentDbType();
        String collection = String.valueOf(op.getOrDefault("collection", ""));
        String oldName = String.valueOf(op.getOrDefault("oldName", ""));
        String newName = String.valueOf(op.getOrDefault("newName", ""));

        if (type == DatabaseType.POSTGRESQL || type == DatabaseType.MYSQL || type == DatabaseType.MARIADB) {
            rawSql("ALTER TABLE " + escapeIdentifier(collection) + " RENAME COLUMN " + escapeIdentifier(oldName) + " TO " + escapeIdentifier(newName));
            return;
        }

        if (type == DatabaseType.MONGODB) {
            adapter.rawQuery(Map.of(
                    "table", collection,
                    "query", Map.of(
                            "update", collection,
                            "updates", List.of(Map.of(
                                    "q", Map.of(),
                                    "u", Map.of("$rename", Map.of(oldName, newName)),
                                    "multi", true
                            ))
                    )
            ));
            return;
        }

        if (type == DatabaseType.CASSANDRA) {
            rawSql("ALTER TABLE " + collection + " RENAME " + oldName + " TO " + newName);
        }
    }

    /**
     * PostgreSQL gets up to three separate statements in this order: type, nullability, default.
     * nullable true drops NOT NULL and false sets it; a "defaultValue" key that is present, even
     * with a null value, sets DEFAULT NULL. A "maxLength" inside changes sizes a string type.
     */
    private void executeModifyField(Map<String, Object> op) {
        if (adapter == null) return;
        DatabaseType type = currentDbType();
        String collection = String.valueOf(op.getOrDefault("collection", ""));
        String fieldName = String.valueOf(op.getOrDefault("fieldName", ""));
        Map<String, Object> changes = op.get("changes") instanceof Map<?, ?> m ? cast(m) : Map.of();

        if (type == DatabaseType.POSTGRESQL) {
            if (changes.get("type") != null) {
                rawSql("ALTER TABLE " + escapeIdentifier(collection) + " ALTER COLUMN " + escapeIdentifier(fieldName) + " TYPE " + mapFieldTypeToSql(changes.get("type"), changes));
            }
            if (changes.get("nullable") instanceof Boolean nullable) {
                rawSql("ALTER TABLE " + escapeIdentifier(collection) + " ALTER COLUMN " + escapeIdentifier(fieldName) + (nullable ? " DROP NOT NULL" : " SET NOT NULL"));
            }
            if (changes.containsKey("defaultValue")) {
                rawSql("ALTER TABLE " + escapeIdentifier(collection) + " ALTER COLUMN " + escapeIdentifier(fieldName) + " SET DEFAULT " + formatValue(changes.get("defaultValue")));
            }
            return;
        }

        // MySQL and MariaDB restate the column in one MODIFY COLUMN clause; with no new type given
        // it becomes "string", that is VARCHAR(255), or VARCHAR(n) when changes has maxLength n.
        if (type == DatabaseType.MYSQL || type == DatabaseType.MARIADB) {
            Object nextType = changes.get("type") != null ? changes.get("type") : "string";
            rawSql("ALTER TABLE " + escapeIdentifier(collection) + " MODIFY COLUMN " + escapeIdentifier(fieldName) + " " + mapFieldTypeToSql(nextType, changes));
            return;
        }

        // Cassandra only receives a type change; without one nothing runs.
        if (type == DatabaseType.CASSANDRA) {
            if (changes.get("type") != null) {
                rawSql("ALTER TABLE " + collection + " ALTER " + fieldName + " TYPE " + mapFieldTypeToCassandra(changes.get("type")));
            }
        }
    }

    /**
     * The SQL check comes before the adapter check, so on a non-SQL adapter this throws; with no
     * adapter the type counts as PostgreSQL and the step silently does nothing.
     */
    private void executeAddConstraint(Map<String, Object> op) {
        if (!isSqlDatabase()) {
            throw new IllegalStateException("addConstraint is only supported for SQL databases");
        }
        if (adapter == null) return;

        String collection = String.valueOf(op.getOrDefault("collection", ""));
        Map<String, Object> constraint = op.get("constraint") instanceof Map<?, ?> m ? cast(m) : Map.of();
        String sql = "ALTER TABLE " + escapeIdentifier(collection) + " ADD CONSTRAINT " + escapeIdentifier(String.valueOf(constraint.getOrDefault("name", "")));

        String type = String.valueOf(constraint.getOrDefault("type", ""));
        List<String> cols = constraint.get("columns") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();

        // Column names are quoted one by one and joined with commas: columns [a, b] on PostgreSQL
        // give PRIMARY KEY ("a", "b"). Any other constraint type adds no clause after the
        // constraint name.
        if ("primaryKey".equals(type)) {
            sql += " PRIMARY KEY (" + String.join(", ", cols.stream().map(this::escapeIdentifier).toList()) + ")";
        } else if ("foreignKey".equals(type)) {
            sql += " FOREIGN KEY (" + String.join(", ", cols.stream().map(this::escapeIdentifier).toList()) + ")";
            // Without a "references" map the FOREIGN KEY clause has no REFERENCES part. onDelete
            // and onUpdate are appended verbatim, for example ON DELETE CASCADE.
            Map<String, Object> references = constraint.get("references") instanceof Map<?, ?> m ? cast(m) : null;
            if (references != null) {
                List<String> refCols = references.get("columns") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
                sql += " REFERENCES " + escapeIdentifier(String.valueOf(references.getOrDefault("table", ""))) + " (" + String.join(", ", refCols.stream().map(this::escapeIdentifier).toList()) + ")";
                if (references.get("onDelete") != null) sql += " ON DELETE " + references.get("onDelete");
                if (references.get("onUpdate") != null) sql += " ON UPDATE " + references.get("onUpdate");
            }
        } else if ("unique".equals(type)) {
            sql += " UNIQUE (" + String.join(", ", cols.stream().map(this::escapeIdentifier).toList()) + ")";
        } else if ("check".equals(type)) {
            // The expression is inserted as written; with none it is 1=1.
            sql += " CHECK (" + constraint.getOrDefault("expression", "1=1") + ")";
        }

        rawSql(sql);
    }

    /**
     * Same order of checks as addConstraint; a Boolean true "cascade" appends CASCADE.
     */
    private void executeDropConstraint(Map<String, Object> op) {
        if (!isSqlDatabase()) {
            throw new IllegalStateException("dropConstraint is only supported for SQL databases");
        }
        if (adapter == null) return;
        String collection = String.valueOf(op.getOrDefault("collection", ""));
        String constraintName = String.valueOf(op.getOrDefault("constraintName", ""));
        String sql = "ALTER TABLE " + escapeIdentifier(collection) + " DROP CONSTRAINT " + escapeIdentifier(constraintName);
        if (op.get("cascade") instanceof Boolean b && b) sql += " CASCADE";
        rawSql(sql);
    }

    /**
     * Builds a collMod command for the collection with the given validator; level defaults to
     * strict and action to error when absent.
     */
    private void executeCreateMongoValidation(Map<String, Object> op) {
        requireDbType(DatabaseType.MONGODB, "createMongoValidation is only supported for MongoDB");
        if (adapter == null) return;

        LinkedHashMap<String, Object> query = new LinkedHashMap<>();
        query.put("collMod", String.valueOf(op.getOrDefault("collection", "")));
        query.put("validator", op.getOrDefault("validator", Map.of()));
        query.put("validationLevel", String.valueOf(op.getOrDefault("validationLevel", "strict")));
        query.put("validationAction", String.valueOf(op.getOrDefault("validationAction", "error")));

        adapter.rawQuery(Map.of("table", "_zalravan_migrations", "query", query));
    }

    /**
     * Clears validation by setting an empty validator with validationLevel off.
     */
    private void executeDropMongoValidation(Map<String, Object> op) {
        requireDbType(DatabaseType.MONGODB, "dropMongoValidation is only supported for MongoDB");
        if (adapter == null) return;

        adapter.rawQuery(Map.of(
                "table", "_zalravan_migrations",
                "query", Map.of(
                        "collMod", String.valueOf(op.getOrDefault("collection", "")),
                        "validator", Map.of(),
                        "validationLevel", "off"
                )
        ));
    }

    /**
     * The shard key comes from "shardKey" (empty map if absent); "unique" is copied only when
     * present.
     */
    private void executeShardCollection(Map<String, Object> op) {
        requireDbType(DatabaseType.MONGODB, "shardCollection is only supported for MongoDB");
        if (adapter == null) return;

        LinkedHashMap<String, Object> query = new LinkedHashMap<>();
        query.put("shardCollection", String.valueOf(op.getOrDefault("collection", "")));
        query.put("key", op.getOrDefault("shardKey", Map.of()));
        if (op.get("unique") != null) query.put("unique", op.get("unique"));

        adapter.rawQuery(Map.of("table", "_zalravan_migrations", "query", query));
    }

    /**
     * Builds a CreateTable request and sends it as {operation: CreateTable, params}. A partition
     * key with both name and type is required; the sort key is added only when it has both too.
     */
    private void executeCreateDynamoTable(Map<String, Object> op) {
        requireDbType(DatabaseType.DYNAMODB, "createDynamoTable is only supported for DynamoDB");
        if (adapter == null) return;

        String name = String.valueOf(op.getOrDefault("name", ""));
        Map<String, Object> partitionKey = op.get("partitionKey") instanceof Map<?, ?> m ? cast(m) : Map.of();

        if (partitionKey.get("name") == null || partitionKey.get("type") == null) {
            throw new IllegalArgumentException("createDynamoTable requires partitionKey.name and partitionKey.type");
        }

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("TableName", name);
        // These two lists are wrapped in ArrayList because List.of is immutable, and the sort key
        // and index key attributes are appended to them below through the casts that read them
        // back.
        params.put("KeySchema", new ArrayList<>(List.of(Map.of("AttributeName", String.valueOf(partitionKey.get("name")), "KeyType", "HASH"))));
        params.put("AttributeDefinitions", new ArrayList<>(List.of(Map.of("AttributeName", String.valueOf(partitionKey.get("name")), "AttributeType", String.valueOf(partitionKey.get("type"))))));

        String billingMode = String.valueOf(op.getOrDefault("billingMode", "PAY_PER_REQUEST"));
        params.put("BillingMode", billingMode);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> keySchema = (List<Map<String, Object>>) params.get("KeySchema");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attrDefs = (List<Map<String, Object>>) params.get("AttributeDefinitions");

        Map<String, Object> sortKey = op.get("sortKey") instanceof Map<?, ?> m ? cast(m) : null;
        if (sortKey != null && sortKey.get("name") != null && sortKey.get("type") != null) {
            keySchema.add(Map.of("AttributeName", String.valueOf(sortKey.get("name")), "KeyType", "RANGE"));
            attrDefs.add(Map.of("AttributeName", String.valueOf(sortKey.get("name")), "AttributeType", String.valueOf(sortKey.get("type"))));
        }

        // Capacities apply only under PROVISIONED and default to 5 each; non-integer numbers are
        // truncated by intValue, so 2.9 becomes 2.
        if ("PROVISIONED".equals(billingMode)) {
            int read = op.get("readCapacity") instanceof Number n ? n.intValue() : 5;
            int write = op.get("writeCapacity") instanceof Number n ? n.intValue() : 5;
            params.put("ProvisionedThroughput", Map.of("ReadCapacityUnits", read, "WriteCapacityUnits", write));
        }

        List<Map<String, Object>> globalSecondaryIndexes = op.get("globalSecondaryIndexes") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> cast((Map<?, ?>) v)).toList()
                : List.of();

        // Each global index also contributes its key attributes to AttributeDefinitions, skipping
        // names already defined, so a GSI keyed on the table's partition key adds no duplicate.
        if (!globalSecondaryIndexes.isEmpty()) {
            List<Map<String, Object>> gsiOut = new ArrayList<>();
            for (Map<String, Object> gsi : globalSecondaryIndexes) {
                gsiOut.add(buildDynamoGSI(gsi, billingMode));
                addDynamoAttrDefIfMissing(attrDefs, gsiPartitionKey(gsi));
                addDynamoAttrDefIfMissing(attrDefs, gsiSortKey(gsi));
            }
            params.put("GlobalSecondaryIndexes", gsiOut);
        }

        List<Map<String, Object>> localSecondaryIndexes = op.get("localSecondaryIndexes") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> cast((Map<?, ?>) v)).toList()
                : List.of();

        if (!localSecondaryIndexes.isEmpty()) {
            List<Map<String, Object>> lsiOut = new ArrayList<>();
            // A local index always reuses the table's partition key as HASH; its own sort key is
            // the RANGE key, empty text when missing, and is added to the definitions only if it
            // has both name and type.
            for (Map<String, Object> lsi : localSecondaryIndexes) {
                Map<String, Object> lsiSortKey = lsi.get("sortKey") instanceof Map<?, ?> m ? cast(m) : Map.of();
                lsiOut.add(Map.of(
                        "IndexName", String.valueOf(lsi.getOrDefault("name", "")),
                        "KeySchema", List.of(
                                Map.of("AttributeName", String.valueOf(partitionKey.get("name")), "KeyType", "HASH"),
                                Map.of("AttributeName", String.valueOf(lsiSortKey.getOrDefault("name", "")), "KeyType", "RANGE")
                        ),
                        "Projection", buildDynamoProjection(lsi.get("projection"))
                ));
                addDynamoAttrDefIfMissing(attrDefs, lsiSortKey);
            }
            params.put("LocalSecondaryIndexes", lsiOut);
        }

        // Streams are set only when streamEnabled is Boolean.TRUE; the view type defaults to
        // NEW_AND_OLD_IMAGES.
        if (Boolean.TRUE.equals(op.get("streamEnabled"))) {
            params.put("StreamSpecification", Map.of(
                    "StreamEnabled", true,
                    "StreamViewType", String.valueOf(op.getOrDefault("streamViewType", "NEW_AND_OLD_IMAGES"))
            ));
        }

        adapter.rawQuery(Map.of("table", "_zalravan_migrations", "query", Map.of("operation", "CreateTable", "params", params)));
    }

    /**
     * Sends UpdateTable with BillingMode only when one is given. Throughput is added only when the
     * mode is PROVISIONED and at least one capacity is a number; the other defaults to 5, so
     * readCapacity 20 alone gives 20 read and 5 write.
     */
    private void executeUpdateDynamoThroughput(Map<String, Object> op) {
        requireDbType(DatabaseType.DYNAMODB, "updateDynamoThroughput is only supported for DynamoDB");
        if (adapter == null) return;

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("TableName", String.valueOf(op.getOrDefault("name", "")));
        if (op.get("billingMode") != null) {
            params.put("BillingMode", op.get("billingMode"));
        }
        if ("PROVISIONED".equals(String.valueOf(op.get("billingMode"))) && (op.get("readCapacity") instanceof Number || op.get("writeCapacity") instanceof Number)) {
            int read = op.get("readCapacity") instanceof Number n ? n.intValue() : 5;
            int write = op.get("writeCapacity") instanceof Number n ? n.intValue() : 5;
            params.put("ProvisionedThroughput", Map.of("ReadCapacityUnits", read, "WriteCapacityUnits", write));
        }

        adapter.rawQuery(Map.of("table", "_zalravan_migrations", "query", Map.of("operation", "UpdateTable", "params", params)));
    }

    /**
     * Creates one GSI through UpdateTable. The attribute definitions hold just the index's own
     * keys, and buildDynamoGSI receives no billing mode, so no ProvisionedThroughput is included
     * for the index.
     */
    private void executeAddDynamoGSI(Map<String, Object> op) {
        requireDbType(DatabaseType.DYNAMODB, "addDynamoGSI is only supported for DynamoDB");
        if (adapter == null) return;

        Map<String, Object> gsi = op.get("gsi") instanceof Map<?, ?> m ? cast(m) : Map.of();
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("TableName", String.valueOf(op.getOrDefault("tableName", "")));

        List<Map<String, Object>> attributeDefinitions = new ArrayList<>();
        addDynamoAttrDefIfMissing(attributeDefinitions, gsiPartitionKey(gsi));
        addDynamoAttrDefIfMissing(attributeDefinitions, gsiSortKey(gsi));

        params.put("AttributeDefinitions", attributeDefinitions);
        params.put("GlobalSecondaryIndexUpdates", List.of(Map.of("Create", buildDynamoGSI(gsi, null))));

        adapter.rawQuery(Map.of("table", "_zalravan_migrations", "query", Map.of("operation", "UpdateTable", "params", params)));
    }

    /**
     * Deletes the index named by "gsiName" from the table named by "tableName", both empty text
     * when absent.
     */
    private void executeRemoveDynamoGSI(Map<String, Object> op) {
        requireDbType(DatabaseType.DYNAMODB, "removeDynamoGSI is only supported for DynamoDB");
        if (adapter == null) return;

        adapter.rawQuery(Map.of(
                "table", "_zalravan_migrations",
                "query", Map.of(
                        "operation", "UpdateTable",
                        "params", Map.of(
                                "TableName", String.valueOf(op.getOrDefault("tableName", "")),
                                "GlobalSecondaryIndexUpdates", List.of(Map.of("Delete", Map.of("IndexName", String.valueOf(op.getOrDefault("gsiName", "")))))
                        )
                )
        ));
    }

    private void executeEnableDynamoStream(Map<String, Object> op) {
        requireDbType(DatabaseType.DYNAMODB, "enableDynamoStream is only supported for DynamoDB");
        if (adapter == null) return;

        adapter.rawQuery(Map.of(
                "table", "_zalravan_migrations",
                "query", Map.of(
                        "operation", "UpdateTable",
                        "params", Map.of(
                                "TableName", String.valueOf(op.getOrDefault("tableName", "")),
                                "StreamSpecification", Map.of(
                                        "StreamEnabled", true,
                                        "StreamViewType", String.valueOf(op.getOrDefault("streamViewType", "NEW_AND_OLD_IMAGES"))
                                )
                        )
                )
        ));
    }

    /**
     * TTL is enabled unless "enabled" is a Boolean false; the attribute name defaults to empty
     * text.
     */
    private void executeEnableDynamoTTL(Map<String, Object> op) {
        requireDbType(DatabaseType.DYNAMODB, "enableDynamoTTL is only supported for DynamoDB");
        if (adapter == null) return;

        adapter.rawQuery(Map.of(
                "table", "_zalravan_migrations",
                "query", Map.of(
                        "operation", "UpdateTimeToLive",
                        "params", Map.of(
                                "TableName", String.valueOf(op.getOrDefault("tableName", "")),
                                "TimeToLiveSpecification", Map.of(
                                        "AttributeName", String.valueOf(op.getOrDefault("attributeName", "")),
                                        "Enabled", op.get("enabled") instanceof Boolean b ? b : true
                                )
                        )
                )
        ));
    }

    /**
     * Maps each present option to its CQL table option and joins them with AND; numbers are
     * appended as text and structured values through toJson. Example: defaultTTL 3600 and
     * gcGraceSeconds 0 on table t give ALTER TABLE t WITH default_time_to_live = 3600 AND
     * gc_grace_seconds = 0. With no options set, nothing runs.
     */
    private void executeAlterCassandraTable(Map<String, Object> op) {
        requireDbType(DatabaseType.CASSANDRA, "alterCassandraTable is only supported for Cassandra");
        if (adapter == null) return;

        Map<String, Object> options = op.get("options") instanceof Map<?, ?> m ? cast(m) : Map.of();
        List<String> clauses = new ArrayList<>();

        if (options.get("defaultTTL") != null) clauses.add("default_time_to_live = " + options.get("defaultTTL"));
        if (options.get("gcGraceSeconds") != null) clauses.add("gc_grace_seconds = " + options.get("gcGraceSeconds"));
        if (options.get("compaction") != null) clauses.add("compaction = " + toJson(options.get("compaction")));
        if (options.get("compression") != null) clauses.add("compression = " + toJson(options.get("compression")));
        if (options.get("caching") != null) clauses.add("caching = " + toJson(options.get("caching")));

        if (clauses.isEmpty()) return;
        rawSql("ALTER TABLE " + op.getOrDefault("name", "") + " WITH " + String.join(" AND ", clauses));
    }

    /**
     * Assembles the view statement from lists and text. Example: name v, columns [a, b], baseTable
     * t, where "a IS NOT NULL", partitionKey [a], clusteringColumns [b] give CREATE MATERIALIZED
     * VIEW v AS SELECT a, b FROM t WHERE a IS NOT NULL PRIMARY KEY ((a), b). Without clustering
     * columns the key is just ((a)).
     */
    private void executeCreateCassandraMaterializedView(Map<String, Object> op) {
        requireDbType(DatabaseType.CASSANDRA, "createCassandraMaterializedView is only supported for Cassandra");
        if (adapter == null) return;

        List<String> partitionKey = op.get("partitionKey") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
        List<String> clusteringColumns = op.get("clusteringColumns") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
        List<String> columns = op.get("columns") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();

        String clustering = clusteringColumns.isEmpty() ? "" : ", " + String.join(", ", clusteringColumns);
        String sql = "CREATE MATERIALIZED VIEW " + op.getOrDefault("name", "") +
                " AS SELECT " + String.join(", ", columns) +
                " FROM " + op.getOrDefault("baseTable", "") +
                " WHERE " + op.getOrDefault("where", "") +
                " PRIMARY KEY ((" + String.join(", ", partitionKey) + ")" + clustering + ")";
        rawSql(sql);
    }

    /**
     * IF EXISTS is added only when "ifExists" is Boolean true.
     */
    private void executeDropCassandraMaterializedView(Map<String, Object> op) {
        requireDbType(DatabaseType.CASSANDRA, "dropCassandraMaterializedView is only supported for Cassandra");
        if (adapter == null) return;

        boolean ifExists = op.get("ifExists") instanceof Boolean b && b;
        rawSql("DROP MATERIALIZED VIEW " + (ifExists ? "IF EXISTS " : "") + op.getOrDefault("name", ""));
    }

    /**
     * Compares with currentDbType, so with no adapter the type is PostgreSQL and any MongoDB,
     * DynamoDB or Cassandra operation throws here, before the adapter null check that follows in
     * each caller.
     */
    private void requireDbType(DatabaseType expected, String message) {
        if (currentDbType() != expected) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * A missing key gives an empty map, so buildDynamoGSI still emits a HASH entry with empty
     * name, while addDynamoAttrDefIfMissing skips it.
     */
    private static Map<String, Object> gsiPartitionKey(Map<String, Object> gsi) {
        return gsi.get("partitionKey") instanceof Map<?, ?> m ? cast(m) : Map.of();
    }

    /**
     * Returns null when absent, which both callers treat as no sort key.
     */
    private static Map<String, Object> gsiSortKey(Map<String, Object> gsi) {
        return gsi.get("sortKey") instanceof Map<?, ?> m ? cast(m) : null;
    }

    /**
     * Appends an attribute definition only for a key with name and type whose name is not yet
     * listed; when two keys share a name, the first type stays.
     */
    private void addDynamoAttrDefIfMissing(List<Map<String, Object>> defs, Map<String, Object> keyDef) {
        if (keyDef == null || keyDef.get("name") == null || keyDef.get("type") == null) return;
        String name = String.valueOf(keyDef.get("name"));
        boolean exists = defs.stream().anyMatch(d -> name.equals(String.valueOf(d.get("AttributeName"))));
        if (!exists) {
            defs.add(Map.of("AttributeName", name, "AttributeType", String.valueOf(keyDef.get("type"))));
        }
    }

    /**
     * The RANGE key needs only a name here, while its attribute definition needs a type as well.
     * Per-index throughput is set only when billingMode is PROVISIONED, defaulting to 5 read and 5
     * write.
     */
    private Map<String, Object> buildDynamoGSI(Map<String, Object> gsi, String billingMode) {
        Map<String, Object> partitionKey = gsiPartitionKey(gsi);
        Map<String, Object> sortKey = gsiSortKey(gsi);

        List<Map<String, Object>> keySchema = new ArrayList<>();
        keySchema.add(Map.of("AttributeName", String.valueOf(partitionKey.getOrDefault("name", "")), "KeyType", "HASH"));
        if (sortKey != null && sortKey.get("name") != null) {
            keySchema.add(Map.of("AttributeName", String.valueOf(sortKey.get("name")), "KeyType", "RANGE"));
        }

        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("IndexName", String.valueOf(gsi.getOrDefault("name", "")));
        out.put("KeySchema", keySchema);
        out.put("Projection", buildDynamoProjection(gsi.get("projection")));

        if ("PROVISIONED".equals(billingMode)) {
            int read = gsi.get("readCapacity") instanceof Number n ? n.intValue() : 5;
            int write = gsi.get("writeCapacity") instanceof Number n ? n.intValue() : 5;
            out.put("ProvisionedThroughput", Map.of("ReadCapacityUnits", read, "WriteCapacityUnits", write));
        }

        return out;
    }

    /**
     * Accepts "ALL", "KEYS_ONLY" (exact case) or a map with type INCLUDE and an "attributes" list;
     * a non-list attributes value becomes an empty list. Anything else, null included, gives ALL.
     */
    private Map<String, Object> buildDynamoProjection(Object projection) {
        if ("ALL".equals(projection)) return Map.of("ProjectionType", "ALL");
        if ("KEYS_ONLY".equals(projection)) return Map.of("ProjectionType", "KEYS_ONLY");

        if (projection instanceof Map<?, ?> m && "INCLUDE".equals(String.valueOf(m.get("type")))) {
            Object attrs = m.get("attributes") instanceof List<?> l ? l : List.of();
            return Map.of("ProjectionType", "INCLUDE", "NonKeyAttributes", attrs);
        }

        return Map.of("ProjectionType", "ALL");
    }

    /**
     * Renders a value as JSON-like text: strings are quoted with backslashes and double quotes
     * escaped, map keys are turned into strings, and other objects are quoted via String.valueOf.
     * Example: a map {class: X, n: 4} becomes {"class":"X","n":4}.
     */
    private String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        if (value instanceof Map<?, ?> m) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                parts.add(toJson(String.valueOf(e.getKey())) + ":" + toJson(e.getValue()));
            }
            return "{" + String.join(",", parts) + "}";
        }
        if (value instanceof List<?> l) {
            List<String> parts = l.stream().map(this::toJson).toList();
            return "[" + String.join(",", parts) + "]";
        }
        return toJson(String.valueOf(value));
    }

    /**
     * Defaults to POSTGRESQL when no adapter is set, which decides quoting, SQL branches and
     * requireDbType outcomes.
     */
    private DatabaseType currentDbType() {
        return adapter != null ? adapter.getDatabaseType() : DatabaseType.POSTGRESQL;
    }

    /**
     * Lowercases the enum name with the root locale, so MARIADB becomes "mariadb" regardless of
     * the system locale; executeRaw looks up operations under this key.
     */
    private String currentDbTypeKey() {
        return currentDbType().name().toLowerCase(Locale.ROOT);
    }

    private boolean isSqlDatabase() {
        DatabaseType type = currentDbType();
        return type == DatabaseType.POSTGRESQL || type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
    }

    /**
     * Every statement is sent with table "_zalravan_migrations", whatever object it touches.
     */
    private void rawSql(String sql) {
        if (adapter == null) return;
        adapter.rawQuery(Map.of("table", "_zalravan_migrations", "query", sql));
    }

    /**
     * Builds name, type, then optional NOT NULL, DEFAULT and UNIQUE in that order. NOT NULL needs
     * nullable to be Boolean false and UNIQUE a Boolean true. Example on PostgreSQL: {name: email,
     * type: string, maxLength: 120, nullable: false, unique: true} gives "email" VARCHAR(120) NOT
     * NULL UNIQUE.
     */
    private String buildColumnDefinition(Map<String, Object> field) {
        String name = escapeIdentifier(String.valueOf(field.getOrDefault("name", "")));
        String type = mapFieldTypeToSql(field.get("type"), field);
        StringBuilder out = new StringBuilder(name).append(" ").append(type);

        if (field.get("nullable") instanceof Boolean nullable && !nullable) {
            out.append(" NOT NULL");
        }
        // A present key with a null value still writes DEFAULT NULL.
        if (field.containsKey("defaultValue")) {
            out.append(" DEFAULT ").append(formatValue(field.get("defaultValue")));
        }
        if (field.get("unique") instanceof Boolean unique && unique) {
            out.append(" UNIQUE");
        }
        return out.toString();
    }

    /**
     * Maps a field type case-insensitively to an SQL type; null counts as string and unknown names
     * fall back to VARCHAR(255). maxLength, read from the options map, only affects strings and is
     * truncated to int.
     */
    private String mapFieldTypeToSql(Object rawType, Map<String, Object> options) {
        String type = String.valueOf(rawType == null ? "string" : rawType).toLowerCase(Locale.ROOT);
        return switch (type) {
            case "string" -> options.get("maxLength") instanceof Number n ? "VARCHAR(" + n.intValue() + ")" : "VARCHAR(255)";
            case "text" -> "TEXT";
            case "number", "float", "double" -> "DOUBLE PRECISION";
            case "decimal" -> "DECIMAL";
            case "integer", "int" -> "INTEGER";
            case "bigint" -> "BIGINT";
            case "boolean", "bool" -> "BOOLEAN";
            case "date" -> "DATE";
            case "datetime", "timestamp" -> "TIMESTAMP";
            case "json", "jsonb", "object" -> "JSONB";
            case "uuid" -> "UUID";
            default -> "VARCHAR(255)";
        };
    }

    /**
     * Null and unknown names map to text, as do the JSON-like types; decimal maps to double.
     */
    private String mapFieldTypeToCassandra(Object rawType) {
        String type = String.valueOf(rawType == null ? "text" : rawType).toLowerCase(Locale.ROOT);
        return switch (type) {
            case "string", "text", "json", "jsonb", "object" -> "text";
            case "number", "decimal", "double" -> "double";
            case "float" -> "float";
            case "integer", "int" -> "int";
            case "bigint" -> "bigint";
            case "boolean", "bool" -> "boolean";
            case "date" -> "date";
            case "datetime", "timestamp" -> "timestamp";
            case "uuid" -> "uuid";
            default -> "text";
        };
    }

    /**
     * Numbers and Booleans go in bare, null as NULL, and anything else as a single-quoted string
     * with quotes doubled, so it's becomes 'it''s'.
     */
    private String formatValue(Object value) {
        if (value == null) return "NULL";
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        String s = String.valueOf(value).replace("'", "''");
        return "'" + s + "'";
    }

    /**
     * Wraps the name in double quotes and doubles any embedded ones: a"b becomes "a""b"; MySQL and
     * MariaDB take backticks the same way.
     */
    private String escapeIdentifier(String identifier) {
        // With no adapter the type counts as PostgreSQL, so double quotes are used.
        String q = currentDbType() == DatabaseType.MYSQL || currentDbType() == DatabaseType.MARIADB ? "`" : "\"";
        return q + String.valueOf(identifier).replace(q, q + q) + q;
    }

    /**
     * Removing first keeps one entry per tag, so reapplying a tag moves it to the newest position
     * with a new time and checksum.
     */
    private void recordMigration(MigrationDefinition migration, String appliedBy, long executionTime) {
        removeMigrationRecord(migration.tag());
        history.add(new MigrationHistory(
                migration.tag(),
                migration.name(),
                Instant.now(),
                appliedBy,
                checksum(migration),
                executionTime,
                null
        ));
    }

    /**
     * Removes every entry with the tag and does nothing when there is none, so reverting a
     * migration that was never recorded still succeeds.
     */
    private void removeMigrationRecord(String tag) {
        history.removeIf(h -> Objects.equals(h.tag(), tag));
    }

    /**
     * Used for result operation lists; gives "unknown" for a null operation or a missing type.
     */
    private static String getOperationDescription(Map<String, Object> operation) {
        if (operation == null) return "unknown";
        Object type = operation.get("type");
        return type != null ? String.valueOf(type) : "unknown";
    }

    /**
     * Hashes tag, name and the string forms of the up and down lists joined with "|", so list and
     * map toString order affects the result. Produces 64 lowercase hex characters, two per digest
     * byte; if SHA-256 is unavailable, the decimal String hashCode is used.
     */
    private static String checksum(MigrationDefinition migration) {
        String raw = migration.tag() + "|" + migration.name() + "|" + migration.up() + "|" + migration.down();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(raw.hashCode());
        }
    }

    /**
     * Depth-first visit in post-order: a tag is appended only after its known dependencies.
     * visiting holds the current path, so meeting a tag already on it means a cycle: with A
     * depending on B and B on A, visiting A then B finds A still on the path and throws
     * IllegalStateException. visited keeps a tag from being added twice.
     */
    private static void visitDependency(
            String tag,
            Map<String, MigrationDefinition> byTag,
            Set<String> visiting,
            Set<String> visited,
            List<MigrationDefinition> sorted
    ) {
        if (visited.contains(tag)) return;
        if (visiting.contains(tag)) {
            throw new IllegalStateException("Circular migration dependency detected around: " + tag);
        }

        MigrationDefinition m = byTag.get(tag);
        // Tags outside the map are ignored.
        if (m == null) return;

        visiting.add(tag);
        List<String> deps = m.dependencies() != null ? m.dependencies() : List.of();
        for (String dep : deps) {
            if (byTag.containsKey(dep)) {
                visitDependency(dep, byTag, visiting, visited, sorted);
            }
        }
        visiting.remove(tag);
        visited.add(tag);
        sorted.add(m);
    }

    /**
     * Unchecked view of the same map, not a copy; the keys are not checked to be strings.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    /**
     * Uses a HashMap, so key order is not fixed; error and executionTime are left out when null.
     */
    private static Map<String, Object> toResultMap(MigrationResult result) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", result.success());
        map.put("operations", result.operations());
        if (result.error() != null) map.put("error", result.error());
        if (result.executionTime() != null) map.put("executionTime", result.executionTime());
        return map;
    }
}
