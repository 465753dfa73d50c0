/*
 * Translates schema changes into requests for whichever database the wrapped BaseAdapter reports.
 * Simple table calls go straight to the adapter. Most changes branch on adapter.getDatabaseType()
 * and build either a SQL string or a nested command map, then pass it to adapter.rawQuery under
 * the "table" and "query" keys. Each change returns an opResult map holding a list of migration
 * records, usually the forward step followed by its inverse. Identifier quoting and the SQL-only
 * guard both ask the adapter for its type on every call, so the adapter is the only shared state.
 */
package app.zalravan.sdk.database.schema;

import app.zalravan.sdk.database.adapters.BaseAdapter;
import app.zalravan.sdk.database.types.DatabaseType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross-database schema management: tables, indexes, constraints, and field operations with
 * per-operation migration tracking.
 */
public class SchemaManager {

    /**
     * Set once in the constructor and used by every method, including each getDatabaseType()
     * lookup, so the dialect chosen always follows what this adapter reports at call time.
     */
    private final BaseAdapter adapter;

    public SchemaManager(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void createTable(String table, List<Map<String, Object>> columns) {
        adapter.createTable(table, columns);
    }

    public void dropTable(String table) {
        adapter.dropTable(table);
    }

    public List<String> listTables() {
        return adapter.listTables();
    }

    public Map<String, Object> tableSchema(String table) {
        return adapter.schema(table);
    }

    public boolean collectionExists(String name) {
        return adapter.tableExists(name);
    }

    /**
     * Makes five separate adapter calls per name, and the LinkedHashMap keeps the keys in the
     * order name, schema, indexes, stats, exists. The index listing passes false and the
     * statistics pass null for the adapter's second arguments.
     */
    public Map<String, Object> getCollectionInfo(String name) {
        Map<String, Object> schema = adapter.schema(name);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("schema", schema);
        out.put("indexes", adapter.listIndexes(name, false));
        out.put("stats", adapter.getIndexStatistics(name, null));
        out.put("exists", adapter.tableExists(name));
        return out;
    }

    /**
     * Calls getCollectionInfo once per listed table, so for 3 tables this makes 1 + 3 × 5 = 16
     * adapter calls.
     */
    public List<Map<String, Object>> listCollectionsWithInfo() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String name : adapter.listTables()) {
            out.add(getCollectionInfo(name));
        }
        return out;
    }

    /**
     * Create a collection (table) with optional indexes.
     *
     * @param name    collection name
     * @param fields  field definitions
     * @param options optional "indexes" to create after the table
     * @return operation result with migrations
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createCollection(String name, List<Map<String, Object>> fields,
                                                Map<String, Object> options) {
        // A null options map is treated as an empty immutable map, so the later lookups return
        // null instead of throwing.
        Map<String, Object> opts = options != null ? options : Map.of();
        // The table is created before any index, so each index has a table to attach to.
        createTable(name, fields);
        // If "indexes" is not a List, no indexes are created, and list entries that are not maps
        // are skipped without error.
        List<Map<String, Object>> indexes = opts.get("indexes") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                : List.of();
        for (Map<String, Object> idx : indexes) {
            // A missing "name" gives an empty string, but a key present with a null value gives
            // the text "null", because String.valueOf(Object) renders null that way.
            String indexName = String.valueOf(idx.getOrDefault("name", ""));
            List<Map<String, Object>> indexFields = idx.get("fields") instanceof List<?> l
                    ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                    : List.of();
            // Only these three options are forwarded, and each is copied only when non-null, so
            // every other key in the index definition is ignored.
            LinkedHashMap<String, Object> idxOptions = new LinkedHashMap<>();
            if (idx.get("unique") != null) {
                idxOptions.put("unique", idx.get("unique"));
            }
            if (idx.get("ifNotExists") != null) {
                idxOptions.put("ifNotExists", idx.get("ifNotExists"));
            }
            if (idx.get("concurrent") != null) {
                idxOptions.put("concurrent", idx.get("concurrent"));
            }
            // The migration records returned by createIndex are discarded here, and only the
            // collection-level pair below is reported.
            createIndex(name, indexName, indexFields, idxOptions);
        }
        // Map.of rejects null values, so fields must be non-null. The inverse dropCollection
        // record lets a caller undo the creation.
        return opResult("createCollection", true,
                List.of(Map.of("type", "createCollection", "name", name, "fields", fields),
                        Map.of("type", "dropCollection", "name", name)));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> dropCollection(String name, Map<String, Object> options) {
        Map<String, Object> opts = options != null ? options : Map.of();
        // Flags count only when they are real Booleans, so a string "true" leaves ifExists unset.
        Boolean ifExists = opts.get("ifExists") instanceof Boolean b ? b : null;
        Boolean cascade = opts.get("cascade") instanceof Boolean b ? b : null;
        switch (adapter.getDatabaseType()) {
            case POSTGRESQL:
            case MYSQL:
            case MARIADB: {
                // For PostgreSQL, with name orders and both flags true, this builds DROP TABLE IF
                // EXISTS "orders" CASCADE. MySQL and MariaDB get backtick quoting instead.
                String sql = "DROP TABLE";
                if (Boolean.TRUE.equals(ifExists)) {
                    sql += " IF EXISTS";
                }
                sql += " " + escapeIdentifier(name);
                if (Boolean.TRUE.equals(cascade)) {
                    sql += " CASCADE";
                }
                adapter.rawQuery(Map.of("table", name, "query", sql));
                break;
            }
            case MONGODB: {
                // MongoDB receives a command map of the form {drop: name} instead of SQL text.
                adapter.rawQuery(Map.of("table", name, "query", Map.of("drop", name)));
                break;
            }
            case DYNAMODB: {
                adapter.rawQuery(Map.of("table", name, "query",
                        Map.of("operation", "DeleteTable", "params", Map.of("TableName", name))));
                break;
            }
            case CASSANDRA: {
                // Cassandra applies only ifExists, and the cascade flag has no effect on this
                // path.
                adapter.rawQuery(Map.of("table", name, "query",
                        "DROP TABLE " + (Boolean.TRUE.equals(ifExists) ? "IF EXISTS " : "") + name));
                break;
            }
            default: {
                // Every other database type falls back to adapter.dropTable, which ignores both
                // flags.
                dropTable(name);
            }
        }
        // The inverse createCollection record carries only the name and no field list.
        return opResult("dropCollection", true,
                List.of(Map.of("type", "dropCollection", "name", name),
                        Map.of("type", "createCollection", "name", name)));
    }

    public Map<String, Object> renameCollection(String oldName, String newName, Map<String, Object> options) {
        switch (adapter.getDatabaseType()) {
            // For PostgreSQL, renaming a to b produces ALTER TABLE "a" RENAME TO "b". MySQL and
            // MariaDB use the separate RENAME TABLE form below.
            case POSTGRESQL: {
                adapter.rawQuery(Map.of("table", oldName, "query",
                        "ALTER TABLE " + escapeIdentifier(oldName) + " RENAME TO " + escapeIdentifier(newName)));
                break;
            }
            case MYSQL:
            case MARIADB: {
                adapter.rawQuery(Map.of("table", oldName, "query",
                        "RENAME TABLE " + escapeIdentifier(oldName) + " TO " + escapeIdentifier(newName)));
                break;
            }
            case MONGODB: {
                // MongoDB receives a {renameCollection, to} command map built from the two plain
                // names.
                adapter.rawQuery(Map.of("table", oldName, "query",
                        Map.of("renameCollection", oldName, "to", newName)));
                break;
            }
            case DYNAMODB: {
                // DynamoDB still gets a request, but the method returns success false with no
                // migrations and skips the common return below.
                adapter.rawQuery(Map.of("table", oldName, "query",
                        Map.of("operation", "RenameTableNotSupported", "params", Map.of("from", oldName, "to", newName))));
                return opResult("renameCollection", false, List.of());
            }
            case CASSANDRA: {
                // Cassandra does not support table rename; only a placeholder comment query is sent.
                adapter.rawQuery(Map.of("table", oldName, "query",
                        "-- Cassandra does not support table rename. Manual migration required."));
                return opResult("renameCollection", false, List.of());
            }
            default: {
                // Types without a case of their own get the SQL form with both names unquoted.
                adapter.rawQuery(Map.of("table", oldName, "query",
                        "ALTER TABLE " + oldName + " RENAME TO " + newName));
            }
        }
        // Both records are typed "raw". The second swaps from and to so that applying it undoes
        // the rename.
        return opResult("renameCollection", true,
                List.of(Map.of("type", "raw", "from", oldName, "to", newName),
                        Map.of("type", "raw", "from", newName, "to", oldName)));
    }

    public Map<String, Object> addField(String collection, Map<String, Object> field, Map<String, Object> options) {
        // A missing name defaults to an empty string and a missing type defaults to "text". The
        // type string is placed into the query exactly as given.
        String fieldName = String.valueOf(field.getOrDefault("name", ""));
        String fieldType = String.valueOf(field.getOrDefault("type", "text"));
        switch (adapter.getDatabaseType()) {
            case POSTGRESQL:
            case MYSQL:
            case MARIADB: {
                // For MySQL, the field {name: age, type: INTEGER} on table users gives ALTER TABLE
                // `users` ADD COLUMN `age` INTEGER.
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + escapeIdentifier(collection) + " ADD COLUMN "
                                + escapeIdentifier(fieldName) + " " + fieldType));
                break;
            }
            case MONGODB: {
                // MongoDB gets a collMod request whose $jsonSchema validator lists only this one
                // field, with fieldType used directly as its bsonType.
                adapter.rawQuery(Map.of("table", collection, "query",
                        Map.of("operation", "collMod", "params",
                                Map.of("collMod", collection, "validator",
                                        Map.of("$jsonSchema",
                                                Map.of("properties", Map.of(fieldName, Map.of("bsonType", fieldType))))))));
                break;
            }
            case DYNAMODB: {
                // DynamoDB gets an UpdateTable request whose attribute type letter comes from
                // mapFieldTypeToDynamo.
                adapter.rawQuery(Map.of("table", collection, "query",
                        Map.of("operation", "UpdateTable", "params",
                                Map.of("TableName", collection, "AttributeDefinitions",
                                        List.of(Map.of("AttributeName", fieldName, "AttributeType",
                                                mapFieldTypeToDynamo(fieldType)))))));
                break;
            }
            case CASSANDRA: {
                // Cassandra uses ADD without the COLUMN keyword and leaves the names unquoted.
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + collection + " ADD " + fieldName + " " + fieldType));
                break;
            }
            default: {
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + collection + " ADD COLUMN " + fieldName + " " + fieldType));
            }
        }
        // The inverse record recomputes the field name with the same empty-string default used
        // above.
        return opResult("addField", true,
                List.of(Map.of("type", "addField", "collection", collection, "field", field),
                        Map.of("type", "dropField", "collection", collection, "fieldName", String.valueOf(field.getOrDefault("name", "")))));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> dropField(String collection, String fieldName, Map<String, Object> options) {
        Map<String, Object> opts = options != null ? options : Map.of();
        // Only a real Boolean true adds CASCADE, and only on the SQL path.
        Boolean cascade = opts.get("cascade") instanceof Boolean b ? b : null;
        switch (adapter.getDatabaseType()) {
            case POSTGRESQL:
            case MYSQL:
            case MARIADB: {
                // For PostgreSQL, dropping email from users with cascade gives ALTER TABLE "users"
                // DROP COLUMN "email" CASCADE.
                String sql = "ALTER TABLE " + escapeIdentifier(collection) + " DROP COLUMN "
                        + escapeIdentifier(fieldName);
                if (Boolean.TRUE.equals(cascade)) {
                    sql += " CASCADE";
                }
                adapter.rawQuery(Map.of("table", collection, "query", sql));
                break;
            }
            case MONGODB:
            case DYNAMODB: {
                // MongoDB and DynamoDB both receive a marker operation that carries only the field
                // name.
                adapter.rawQuery(Map.of("table", collection, "query",
                        Map.of("operation", "DropFieldNotDirectlySupported", "params", Map.of("field", fieldName))));
                break;
            }
            case CASSANDRA: {
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + collection + " DROP " + fieldName));
                break;
            }
            default: {
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + collection + " DROP COLUMN " + fieldName));
            }
        }
        // Only the forward record is returned, because the dropped column's definition is not
        // known here.
        return opResult("dropField", true,
                List.of(Map.of("type", "dropField", "collection", collection, "fieldName", fieldName)));
    }

    public Map<String, Object> renameField(String collection, String oldName, String newName,
                                           Map<String, Object> options) {
        switch (adapter.getDatabaseType()) {
            // PostgreSQL and MySQL/MariaDB send the same RENAME COLUMN statement and differ only
            // in how escapeIdentifier quotes the names.
            case POSTGRESQL: {
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + escapeIdentifier(collection) + " RENAME COLUMN " + escapeIdentifier(oldName)
                                + " TO " + escapeIdentifier(newName)));
                break;
            }
            case MYSQL:
            case MARIADB: {
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + escapeIdentifier(collection) + " RENAME COLUMN " + escapeIdentifier(oldName)
                                + " TO " + escapeIdentifier(newName)));
                break;
            }
            case MONGODB: {
                // MongoDB has no column rename, so the old key is renamed in place with $rename on
                // every document where it exists.
                adapter.rawQuery(Map.of("table", collection, "query",
                        Map.of("operation", "updateMany", "params",
                                Map.of("filter", Map.of(oldName, Map.of("$exists", true)), "update",
                                        Map.of("$rename", Map.of(oldName, newName))))));
                break;
            }
            // Cassandra has no case here, so it takes this unquoted default form.
            default: {
                adapter.rawQuery(Map.of("table", collection, "query",
                        "ALTER TABLE " + collection + " RENAME COLUMN " + oldName + " TO " + newName));
            }
        }
        // The second record swaps oldName and newName, so applying it reverses the rename.
        return opResult("renameField", true,
                List.of(Map.of("type", "renameField", "collection", collection, "oldName", oldName, "newName", newName),
                        Map.of("type", "renameField", "collection", collection, "oldName", newName, "newName", oldName)));
    }

    public Map<String, Object> modifyField(String collection, String fieldName, Map<String, Object> changes,
                                           Map<String, Object> options) {
        // Only the "type" entry of changes is applied. If it is absent, no request is sent, yet
        // the result still reports success and records all the changes.
        if (changes.get("type") != null) {
            switch (adapter.getDatabaseType()) {
                case POSTGRESQL: {
                    adapter.rawQuery(Map.of("table", collection, "query",
                            "ALTER TABLE " + escapeIdentifier(collection) + " ALTER COLUMN " + escapeIdentifier(fieldName)
                                    + " TYPE " + changes.get("type")));
                    break;
                }
                case MYSQL:
                case MARIADB: {
                    adapter.rawQuery(Map.of("table", collection, "query",
                            "ALTER TABLE " + escapeIdentifier(collection) + " MODIFY COLUMN " + escapeIdentifier(fieldName)
                                    + " " + changes.get("type")));
                    break;
                }
                // MongoDB and DynamoDB send nothing for a type change.
                case MONGODB:
                case DYNAMODB: {
                    // No-op for NoSQL
                    break;
                }
                case CASSANDRA: {
                    adapter.rawQuery(Map.of("table", collection, "query",
                            "ALTER TABLE " + collection + " ALTER " + fieldName + " TYPE " + changes.get("type")));
                    break;
                }
                default: {
                    adapter.rawQuery(Map.of("table", collection, "query",
                            "ALTER TABLE " + collection + " ALTER COLUMN " + fieldName + " TYPE " + changes.get("type")));
                }
            }
        }
        // Only the forward record is kept, since the earlier column type is not known here.
        return opResult("modifyField", true,
                List.of(Map.of("type", "modifyField", "collection", collection, "fieldName", fieldName, "changes", changes)));
    }

    public Map<String, Object> createIndex(String collection, String indexName,
                                           List<Map<String, Object>> fields, Map<String, Object> options) {
        Map<String, Object> opts = options != null ? options : Map.of();
        // The collection name is stored under both "table" and "collection" so the adapter can
        // read either key.
        LinkedHashMap<String, Object> index = new LinkedHashMap<>();
        index.put("table", collection);
        index.put("collection", collection);
        index.put("name", indexName);
        index.put("fields", fields);
        // unique is passed along only when it is non-null. The other two flags count only when
        // they are real Booleans.
        if (opts.get("unique") != null) {
            index.put("unique", opts.get("unique"));
        }
        Boolean ifNotExists = opts.get("ifNotExists") instanceof Boolean b ? b : null;
        Boolean concurrent = opts.get("concurrent") instanceof Boolean b ? b : null;
        adapter.createIndex(index, ifNotExists, concurrent);
        // The inverse dropIndex record needs only the collection and the index name.
        return opResult("createIndex", true,
                List.of(Map.of("type", "createIndex", "collection", collection, "name", indexName, "fields", fields),
                        Map.of("type", "dropIndex", "collection", collection, "name", indexName)));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> dropIndex(String collection, String indexName, Map<String, Object> options) {
        Map<String, Object> opts = options != null ? options : Map.of();
        // The three flags are handed to adapter.dropIndex as nullable Booleans, and non-Boolean
        // values become null.
        Boolean ifExists = opts.get("ifExists") instanceof Boolean b ? b : null;
        Boolean concurrent = opts.get("concurrent") instanceof Boolean b ? b : null;
        Boolean cascade = opts.get("cascade") instanceof Boolean b ? b : null;
        adapter.dropIndex(collection, indexName, ifExists, concurrent, cascade);
        // An inverse createIndex record is produced only when the caller supplies the index
        // definition as "originalIndex". Otherwise the list holds just the drop record.
        Map<String, Object> originalIndex = opts.get("originalIndex") instanceof Map<?, ?> m ? castMap(m) : null;
        List<Map<String, Object>> migrations = new ArrayList<>();
        migrations.add(Map.of("type", "dropIndex", "collection", collection, "name", indexName));
        if (originalIndex != null) {
            // As in createCollection, entries of "fields" that are not maps are dropped.
            List<Map<String, Object>> fields = originalIndex.get("fields") instanceof List<?> l
                    ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList()
                    : List.of();
            LinkedHashMap<String, Object> recreate = new LinkedHashMap<>();
            recreate.put("type", "createIndex");
            recreate.put("collection", collection);
            recreate.put("name", indexName);
            recreate.put("fields", fields);
            if (originalIndex.get("unique") != null) {
                recreate.put("unique", originalIndex.get("unique"));
            }
            migrations.add(recreate);
        }
        return opResult("dropIndex", true, migrations);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> addConstraint(String collection, Map<String, Object> constraint, Map<String, Object> options) {
        // On non-SQL types this throws IllegalStateException before any SQL is built or sent.
        ensureSqlOnly("addConstraint is only supported for SQL databases");
        String sql = "ALTER TABLE " + escapeIdentifier(collection) + " ADD CONSTRAINT "
                + escapeIdentifier(String.valueOf(constraint.getOrDefault("name", "")));
        String type = String.valueOf(constraint.getOrDefault("type", ""));
        // Each column name is converted with String.valueOf and then quoted, so [user_id] becomes
        // ["user_id"] on PostgreSQL.
        List<String> columns = constraint.get("columns") instanceof List<?> l
                ? l.stream().map(String::valueOf).map(this::escapeIdentifier).toList()
                : List.of();
        // An unrecognised type appends nothing, leaving only ADD CONSTRAINT and the name.
        if ("primaryKey".equals(type)) {
            sql += " PRIMARY KEY (" + String.join(", ", columns) + ")";
        } else if ("unique".equals(type)) {
            sql += " UNIQUE (" + String.join(", ", columns) + ")";
        } else if ("check".equals(type)) {
            // The check expression is inserted as written, without quoting, and defaults to 1=1
            // when absent.
            sql += " CHECK (" + constraint.getOrDefault("expression", "1=1") + ")";
        } else if ("foreignKey".equals(type)) {
            // On PostgreSQL, {name: fk_user, columns: [user_id], references: {table: users,
            // columns: [id], onDelete: CASCADE}} on orders gives ALTER TABLE "orders" ADD
            // CONSTRAINT "fk_user" FOREIGN KEY ("user_id") REFERENCES "users" ("id") ON DELETE
            // CASCADE.
            sql += " FOREIGN KEY (" + String.join(", ", columns) + ")";
            // Without a "references" map, the statement ends right after the FOREIGN KEY column
            // list.
            Map<String, Object> refs = constraint.get("references") instanceof Map<?, ?> m ? castMap(m) : null;
            if (refs != null) {
                List<String> refCols = refs.get("columns") instanceof List<?> l
                        ? l.stream().map(String::valueOf).map(this::escapeIdentifier).toList()
                        : List.of();
                sql += " REFERENCES " + escapeIdentifier(String.valueOf(refs.getOrDefault("table", "")))
                        + " (" + String.join(", ", refCols) + ")";
                if (refs.get("onDelete") != null) {
                    sql += " ON DELETE " + refs.get("onDelete");
                }
                if (refs.get("onUpdate") != null) {
                    sql += " ON UPDATE " + refs.get("onUpdate");
                }
            }
        }
        adapter.rawQuery(Map.of("table", collection, "query", sql));
        // The inverse dropConstraint record always sets cascade to true, whatever the options
        // were.
        return opResult("addConstraint", true,
                List.of(Map.of("type", "addConstraint", "collection", collection, "constraint", constraint),
                        Map.of("type", "dropConstraint", "collection", collection,
                                "constraintName", String.valueOf(constraint.getOrDefault("name", "")),
                                "cascade", true)));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> dropConstraint(String collection, String constraintName, Map<String, Object> options) {
        Map<String, Object> opts = options != null ? options : Map.of();
        // The SQL-only guard runs after options are resolved but before any query, so a non-SQL
        // type sends nothing.
        ensureSqlOnly("dropConstraint is only supported for SQL databases");
        String sql = "ALTER TABLE " + escapeIdentifier(collection) + " DROP CONSTRAINT " + escapeIdentifier(constraintName);
        // The pattern match adds CASCADE only for a Boolean true, and a string "true" is ignored.
        if (opts.get("cascade") instanceof Boolean b && b) {
            sql += " CASCADE";
        }
        adapter.rawQuery(Map.of("table", collection, "query", sql));
        Map<String, Object> originalConstraint = opts.get("originalConstraint") instanceof Map<?, ?> m
                ? castMap(m)
                : null;
        List<Map<String, Object>> migrations = new ArrayList<>();
        // cascade is stored as a plain boolean, so a missing option is recorded as false.
        migrations.add(Map.of("type", "dropConstraint", "collection", collection,
                "constraintName", constraintName, "cascade", Boolean.TRUE.equals(opts.get("cascade"))));
        // The inverse addConstraint record exists only when the caller passes the definition as
        // "originalConstraint".
        if (originalConstraint != null) {
            migrations.add(Map.of("type", "addConstraint", "collection", collection,
                    "constraint", originalConstraint));
        }
        return opResult("dropConstraint", true, migrations);
    }

    /**
     * success is whatever the caller passes in and is never taken from the adapter's response.
     * appliedAt is the current instant as an ISO-8601 UTC string from Instant.toString.
     */
    private static Map<String, Object> opResult(String operation, boolean success,
                                                List<Map<String, Object>> migrations) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("operation", operation);
        out.put("success", success);
        out.put("migrations", migrations);
        out.put("appliedAt", Instant.now().toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    /**
     * Only PostgreSQL, MySQL and MariaDB pass, and every other type throws with the given message.
     */
    private void ensureSqlOnly(String message) {
        DatabaseType t = adapter.getDatabaseType();
        if (t != DatabaseType.POSTGRESQL && t != DatabaseType.MYSQL && t != DatabaseType.MARIADB) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * PostgreSQL turns my"tbl into "my""tbl" and MySQL or MariaDB turn a`b into `a``b`, doubling
     * the quote character. Every other type gets the name back unchanged.
     */
    private String escapeIdentifier(String identifier) {
        switch (adapter.getDatabaseType()) {
            case POSTGRESQL:
                return "\"" + identifier.replace("\"", "\"\"") + "\"";
            case MYSQL:
            case MARIADB:
                return "`" + identifier.replace("`", "``") + "`";
            default:
                return identifier;
        }
    }

    /**
     * Comparison is on the lower-cased type, and a null type becomes the empty string, which maps
     * to "S".
     */
    private String mapFieldTypeToDynamo(String fieldType) {
        String t = fieldType == null ? "" : fieldType.toLowerCase();
        // Number checks run first, so "BIGINT" maps to N. "integer" neither equals int nor
        // contains number, so it falls through to S.
        if (t.contains("number") || t.equals("int") || t.equals("bigint") || t.equals("float") || t.equals("double")) {
            return "N";
        } else if (t.contains("binary") || t.equals("blob") || t.equals("bytes")) {
            return "B";
        }
        return "S";
    }
}
