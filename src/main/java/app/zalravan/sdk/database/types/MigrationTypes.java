/*
 * Describes database migrations as plain records and turns schema changes into ordered,
 * string-keyed maps. Each Operations builder fills a LinkedHashMap with a "type" tag first, then
 * its required keys, then optional keys only when they are non-null (and, for lists and maps,
 * non-empty). Field, index-field, constraint and index definitions are converted through their
 * toMap methods or the private indexDefinitionToMap helper, so the result holds only maps, lists
 * and plain values. MigrationDefinition carries such maps in its up and down lists. The status
 * options, status result, history and result records carry the rest. No state is shared, and each
 * builder depends only on its arguments.
 */
package app.zalravan.sdk.database.types;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Migration DTOs and {@link Operations} builders.
 */
public final class MigrationTypes {

    /**
     * Holds only nested types; the private constructor keeps the class from being instantiated.
     */
    private MigrationTypes() {}

    /**
     * Each constant carries the lowercase string written into serialized maps instead of the enum
     * name, e.g. DATETIME becomes "datetime" and BIGINT becomes "bigint".
     */
    public enum FieldType {
        INTEGER("integer"),
        BIGINT("bigint"),
        SMALLINT("smallint"),
        DECIMAL("decimal"),
        FLOAT("float"),
        DOUBLE("double"),
        STRING("string"),
        TEXT("text"),
        UUID("uuid"),
        BOOLEAN("boolean"),
        DATE("date"),
        TIME("time"),
        DATETIME("datetime"),
        TIMESTAMP("timestamp"),
        BINARY("binary"),
        BLOB("blob"),
        JSON("json"),
        OBJECT("object"),
        ARRAY("array"),
        ENUM("enum"),
        ANY("any");

        private final String wire;

        FieldType(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }
    }

    /**
     * Describes one column or document field. Every property except name and type may be null,
     * meaning "not specified", and toMap leaves such properties out. nestedSchema makes the
     * definition recursive for fields that contain fields.
     */
    public record FieldDefinition(
            String name,
            FieldType type,
            Integer minLength,
            Integer maxLength,
            Integer precision,
            Integer scale,
            Boolean nullable,
            Boolean primaryKey,
            Boolean autoGenerate,
            Boolean unique,
            Object defaultValue,
            List<String> enumValues,
            FieldType arrayElementType,
            List<FieldDefinition> nestedSchema,
            String comment
    ) {
        /**
         * Rejects a missing name or type at construction, so toMap can write both without checks;
         * type.wire() would otherwise fail later with a NullPointerException.
         */
        public FieldDefinition {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
        }

        /**
         * Builds the map in a fixed key order (name, type, then the optional properties as
         * declared) because LinkedHashMap keeps insertion order. A field with name "id", type UUID
         * and nothing else yields {name=id, type=uuid}.
         */
        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("type", type.wire());
            if (minLength != null) m.put("minLength", minLength);
            if (maxLength != null) m.put("maxLength", maxLength);
            if (precision != null) m.put("precision", precision);
            if (scale != null) m.put("scale", scale);
            if (nullable != null) m.put("nullable", nullable);
            if (primaryKey != null) m.put("primaryKey", primaryKey);
            if (autoGenerate != null) m.put("autoGenerate", autoGenerate);
            if (unique != null) m.put("unique", unique);
            if (defaultValue != null) m.put("defaultValue", defaultValue);
            // Empty enum value lists are dropped like null ones, so an empty list and no list
            // serialize the same.
            if (enumValues != null && !enumValues.isEmpty()) m.put("enumValues", enumValues);
            // The element type is written as its wire string, not as the enum constant.
            if (arrayElementType != null) m.put("arrayElementType", arrayElementType.wire());
            // Nested fields are converted by recursive toMap calls, so a definition several levels
            // deep becomes nested lists of maps; an empty nested schema is omitted.
            if (nestedSchema != null && !nestedSchema.isEmpty()) {
                List<Map<String, Object>> nested = new ArrayList<>();
                for (FieldDefinition f : nestedSchema) {
                    nested.add(f.toMap());
                }
                m.put("nestedSchema", nested);
            }
            if (comment != null) m.put("comment", comment);
            return m;
        }
    }

    /**
     * One field of an index passed to Operations.createIndex; only name is required, and a null
     * order or type is left out of the map.
     */
    public record IndexFieldDefinition(String name, String order, String type) {
        public IndexFieldDefinition {
            Objects.requireNonNull(name, "name");
        }

        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            if (order != null) m.put("order", order);
            if (type != null) m.put("type", type);
            return m;
        }
    }

    /**
     * No constructor checks here: name, type and columns are written to the map even when null,
     * while references appears only when non-empty and expression only when non-null.
     */
    public record MigrationConstraintDefinition(
            String name,
            String type,
            List<String> columns,
            Map<String, Object> references,
            String expression
    ) {
        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("type", type);
            m.put("columns", columns);
            if (references != null && !references.isEmpty()) {
                m.put("references", references);
            }
            if (expression != null) {
                m.put("expression", expression);
            }
            return m;
        }
    }

    /**
     * One migration: up and down hold operation maps such as those the Operations builders
     * produce. Tag, name, up and down are required; description, dependencies and createdAt may be
     * null.
     */
    public record MigrationDefinition(
            String tag,
            String name,
            String description,
            List<Map<String, Object>> up,
            List<Map<String, Object>> down,
            List<String> dependencies,
            Instant createdAt
    ) {
        public MigrationDefinition {
            Objects.requireNonNull(tag, "tag");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(up, "up");
            Objects.requireNonNull(down, "down");
        }
    }

    /**
     * Per-migration history entry; nothing is checked, so any component may be null.
     */
    public record MigrationHistory(
            String tag,
            String name,
            Instant appliedAt,
            String appliedBy,
            String checksum,
            Long executionTime,
            String environment
    ) {
    }

    /**
     * Input for a status check: env, product, database and the list of defined migrations are
     * required, while connectionOptions may be null.
     */
    public record MigrationStatusOptions(
            String env,
            String product,
            String database,
            ConnectionTypes.ConnectionOptions connectionOptions,
            List<MigrationDefinition> definedMigrations
    ) {
        public MigrationStatusOptions {
            Objects.requireNonNull(env, "env");
            Objects.requireNonNull(product, "product");
            Objects.requireNonNull(database, "database");
            Objects.requireNonNull(definedMigrations, "definedMigrations");
        }
    }

    public record MigrationStatusResult(
            int total,
            int completed,
            int pending,
            MigrationHistory lastApplied,
            List<String> pendingMigrations,
            List<String> appliedMigrations
    ) {
    }

    /**
     * success is a primitive and always present; error and executionTime are objects and may be
     * null.
     */
    public record MigrationResult(boolean success, List<String> operations, String error, Long executionTime) {
    }

    /** Builders for migration operation maps. */
    public static final class Operations {

        private Operations() {}

        /**
         * Produces a createCollection operation map. Type, name and the converted field list
         * always appear, in that order, followed by indexes and the per-engine option maps only
         * when non-null and non-empty. fields must not be null because it is iterated; name is
         * written as given, even null. For example, name "users" with one field and no other
         * arguments yields {type=createCollection, name=users, fields=[{...}]}.
         */
        public static Map<String, Object> createCollection(
                String name,
                List<FieldDefinition> fields,
                List<SchemaTypes.IndexDefinition> indexes,
                Boolean ifNotExists,
                Map<String, Object> sqlOptions,
                Map<String, Object> mongoOptions,
                Map<String, Object> dynamoOptions,
                Map<String, Object> cassandraOptions
        ) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "createCollection");
            m.put("name", name);
            List<Map<String, Object>> fieldMaps = new ArrayList<>();
            for (FieldDefinition f : fields) {
                fieldMaps.add(f.toMap());
            }
            m.put("fields", fieldMaps);
            // Indexes go through indexDefinitionToMap, so the result contains maps and lists
            // rather than SchemaTypes records.
            if (indexes != null && !indexes.isEmpty()) {
                List<Map<String, Object>> idx = new ArrayList<>();
                for (SchemaTypes.IndexDefinition ix : indexes) {
                    idx.add(indexDefinitionToMap(ix));
                }
                m.put("indexes", idx);
            }
            // ifNotExists is kept when explicitly false as well; only null omits it.
            if (ifNotExists != null) m.put("ifNotExists", ifNotExists);
            if (sqlOptions != null && !sqlOptions.isEmpty()) m.put("sqlOptions", sqlOptions);
            if (mongoOptions != null && !mongoOptions.isEmpty()) m.put("mongoOptions", mongoOptions);
            if (dynamoOptions != null && !dynamoOptions.isEmpty()) m.put("dynamoOptions", dynamoOptions);
            if (cassandraOptions != null && !cassandraOptions.isEmpty()) m.put("cassandraOptions", cassandraOptions);
            return m;
        }

        /**
         * A null flag is omitted rather than written as false.
         */
        public static Map<String, Object> dropCollection(String name, Boolean ifExists, Boolean cascade) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "dropCollection");
            m.put("name", name);
            if (ifExists != null) m.put("ifExists", ifExists);
            if (cascade != null) m.put("cascade", cascade);
            return m;
        }

        /**
         * Same layout as createCollection: type, collection, name and the converted field list
         * come first, then optional flags and engine options. fields must be non-null; each entry
         * becomes a map with name plus any non-null order and type, through
         * IndexFieldDefinition.toMap. This builder takes no dynamo option map.
         */
        public static Map<String, Object> createIndex(
                String collection,
                String name,
                List<IndexFieldDefinition> fields,
                Boolean unique,
                Boolean sparse,
                Boolean ifNotExists,
                Map<String, Object> sqlOptions,
                Map<String, Object> mongoOptions,
                Map<String, Object> cassandraOptions
        ) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "createIndex");
            m.put("collection", collection);
            m.put("name", name);
            List<Map<String, Object>> f = new ArrayList<>();
            for (IndexFieldDefinition x : fields) {
                f.add(x.toMap());
            }
            m.put("fields", f);
            if (unique != null) m.put("unique", unique);
            if (sparse != null) m.put("sparse", sparse);
            if (ifNotExists != null) m.put("ifNotExists", ifNotExists);
            if (sqlOptions != null && !sqlOptions.isEmpty()) m.put("sqlOptions", sqlOptions);
            if (mongoOptions != null && !mongoOptions.isEmpty()) m.put("mongoOptions", mongoOptions);
            if (cassandraOptions != null && !cassandraOptions.isEmpty()) m.put("cassandraOptions", cassandraOptions);
            return m;
        }

        /**
         * collection and name are written unconditionally; ifExists and concurrent are written
         * only when non-null.
         */
        public static Map<String, Object> dropIndex(
                String collection,
                String name,
                Boolean ifExists,
                Boolean concurrent
        ) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "dropIndex");
            m.put("collection", collection);
            m.put("name", name);
            if (ifExists != null) m.put("ifExists", ifExists);
            if (concurrent != null) m.put("concurrent", concurrent);
            return m;
        }

        /**
         * Embeds the full field map under "field"; field must be non-null because its toMap is
         * called.
         */
        public static Map<String, Object> addField(String collection, FieldDefinition field) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "addField");
            m.put("collection", collection);
            m.put("field", field.toMap());
            return m;
        }

        public static Map<String, Object> dropField(String collection, String fieldName, Boolean cascade) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "dropField");
            m.put("collection", collection);
            m.put("fieldName", fieldName);
            if (cascade != null) m.put("cascade", cascade);
            return m;
        }

        /**
         * All three values are written unconditionally, even if null.
         */
        public static Map<String, Object> renameField(String collection, String oldName, String newName) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "renameField");
            m.put("collection", collection);
            m.put("oldName", oldName);
            m.put("newName", newName);
            return m;
        }

        /**
         * changes is stored as the same map object, neither converted nor copied, so later edits
         * to it by the caller show up in the operation.
         */
        public static Map<String, Object> modifyField(String collection, String fieldName, Map<String, Object> changes) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "modifyField");
            m.put("collection", collection);
            m.put("fieldName", fieldName);
            m.put("changes", changes);
            return m;
        }

        /**
         * constraint must be non-null; it is serialized through
         * MigrationConstraintDefinition.toMap.
         */
        public static Map<String, Object> addConstraint(String collection, MigrationConstraintDefinition constraint) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "addConstraint");
            m.put("collection", collection);
            m.put("constraint", constraint.toMap());
            return m;
        }

        public static Map<String, Object> dropConstraint(String collection, String constraintName, Boolean cascade) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "dropConstraint");
            m.put("collection", collection);
            m.put("constraintName", constraintName);
            if (cascade != null) m.put("cascade", cascade);
            return m;
        }

        /**
         * Wraps caller-supplied operations under "operations" without inspecting them; databases
         * is added only when it has at least one entry.
         */
        public static Map<String, Object> raw(Map<String, Object> operations, List<String> databases) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("type", "raw");
            m.put("operations", operations);
            if (databases != null && !databases.isEmpty()) {
                m.put("databases", databases);
            }
            return m;
        }

        /**
         * Flattens a SchemaTypes.IndexDefinition into nested maps for createCollection.
         * ix.columns() must be non-null because it is iterated. include is dropped when empty, and
         * the other optional properties are dropped when null.
         */
        private static Map<String, Object> indexDefinitionToMap(SchemaTypes.IndexDefinition ix) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("name", ix.name());
            m.put("table", ix.table());
            List<Map<String, Object>> cols = new ArrayList<>();
            // Each column map keeps name plus only the non-null order, nulls and opclass entries,
            // e.g. a column with name "email" and order "ASC" yields {name=email, order=ASC}.
            for (SchemaTypes.IndexColumn c : ix.columns()) {
                LinkedHashMap<String, Object> cm = new LinkedHashMap<>();
                cm.put("name", c.name());
                if (c.order() != null) cm.put("order", c.order());
                if (c.nulls() != null) cm.put("nulls", c.nulls());
                if (c.opclass() != null) cm.put("opclass", c.opclass());
                cols.add(cm);
            }
            m.put("columns", cols);
            if (ix.unique() != null) m.put("unique", ix.unique());
            if (ix.method() != null) m.put("method", ix.method());
            if (ix.where() != null) m.put("where", ix.where());
            if (ix.include() != null && !ix.include().isEmpty()) m.put("include", ix.include());
            if (ix.comment() != null) m.put("comment", ix.comment());
            return m;
        }
    }
}
