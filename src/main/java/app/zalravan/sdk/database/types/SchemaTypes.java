/*
 * Defines immutable record shapes for database schema work: definitions of tables, columns,
 * indexes and constraints to create or alter, request options for creating, dropping and listing
 * indexes, shapes describing existing tables and index statistics, and simpler field-level
 * definitions for schema-less stores. The records nest: a TableDefinition holds lists of column,
 * index and constraint definitions, and both columns and constraints can point at a
 * ForeignKeyReference. Compact constructors throw NullPointerException, naming the component, when
 * a required component is null. Every other component accepts null. The records share no state and
 * have no behaviour beyond these checks.
 */
package app.zalravan.sdk.database.types;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Database schema-management and simple-relational surface.
 */
public final class SchemaTypes {
    /**
     * The private constructor blocks instantiation, so the class only groups the nested records.
     */
    private SchemaTypes() {}

    // ==========================================================================
    // CreateTable family
    // ==========================================================================

    /** Full table definition. */
    public record TableDefinition(
            String name,
            List<ColumnDefinition> columns,
            List<IndexDefinition> indexes,
            List<ConstraintDefinition> constraints,
            String comment
    ) {
        /**
         * Only name and columns are checked, so indexes, constraints and comment may be null and
         * readers must test them. The lists are stored as passed, not copied, so later changes to
         * the caller's list show through the record.
         */
        public TableDefinition {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(columns, "columns");
        }
    }

    /**
     * Flags and sizes use boxed Boolean and Integer, so null stays distinct from false or zero.
     * The compact constructor checks only name and type.
     */
    public record ColumnDefinition(
            String name,
            String type,
            Integer length,
            Integer precision,
            Integer scale,
            Boolean nullable,
            Boolean primaryKey,
            Boolean autoIncrement,
            Boolean unique,
            Object defaultValue,
            ForeignKeyReference references,
            List<String> enumValues,
            String arrayType,
            String comment,
            String check
    ) {
        public ColumnDefinition { Objects.requireNonNull(name, "name"); Objects.requireNonNull(type, "type"); }
    }

    /**
     * Shared by ColumnDefinition and ConstraintDefinition. Table and column are required, while
     * onDelete and onUpdate may be null.
     */
    public record ForeignKeyReference(String table, String column, String onDelete, String onUpdate) {
        public ForeignKeyReference { Objects.requireNonNull(table, "table"); Objects.requireNonNull(column, "column"); }
    }

    /**
     * The index carries its own table name. CreateIndexOptions also carries a table, and both are
     * required to be non-null.
     */
    public record IndexDefinition(
            String name,
            String table,
            List<IndexColumn> columns,
            Boolean unique,
            String method,
            String where,
            List<String> include,
            String comment
    ) {
        /**
         * Only null is rejected, so an empty columns list passes construction.
         */
        public IndexDefinition { Objects.requireNonNull(name, "name"); Objects.requireNonNull(table, "table"); Objects.requireNonNull(columns, "columns"); }
    }

    /**
     * Describes one column inside an index. Only name is required, and order, nulls and opclass
     * may each be null.
     */
    public record IndexColumn(String name, String order, String nulls, String opclass) {
        public IndexColumn { Objects.requireNonNull(name, "name"); }
    }

    public record ConstraintDefinition(
            String name,
            String type,
            List<String> columns,
            ForeignKeyReference references,
            String expression
    ) {
        /**
         * name, type and columns must be non-null. references and expression stay null when the
         * constraint type does not use them.
         */
        public ConstraintDefinition { Objects.requireNonNull(name, "name"); Objects.requireNonNull(type, "type"); Objects.requireNonNull(columns, "columns"); }
    }

    /**
     * Has no compact constructor, so every option may be null.
     */
    public record CreateTableOptions(
            Boolean ifNotExists,
            Boolean temporary,
            Boolean unlogged,
            String inherits,
            String tablespace
    ) {}

    /**
     * A single record covers every kind of alteration. Only type is checked, so nothing here
     * enforces which of the other components a given type needs.
     */
    public record AlterTableOperation(
            String type,
            ColumnDefinition column,
            String columnName,
            String oldName,
            String newName,
            ConstraintDefinition constraint,
            String constraintName
    ) {
        public AlterTableOperation { Objects.requireNonNull(type, "type"); }
    }

    /**
     * Addressing fields and the index are required, while the connection options and both flags
     * may be null.
     */
    public record CreateIndexOptions(
            String env,
            String product,
            String database,
            ConnectionTypes.ConnectionOptions options,
            String table,
            IndexDefinition index,
            Boolean ifNotExists,
            Boolean concurrent
    ) {
        public CreateIndexOptions {
            Objects.requireNonNull(env, "env"); Objects.requireNonNull(product, "product");
            Objects.requireNonNull(database, "database"); Objects.requireNonNull(table, "table");
            Objects.requireNonNull(index, "index");
        }
    }

    /**
     * The same addressing fields plus indexName are required. The three Boolean flags may be null.
     */
    public record DropIndexOptions(
            String env,
            String product,
            String database,
            String table,
            String indexName,
            Boolean ifExists,
            Boolean concurrent,
            Boolean cascade
    ) {
        public DropIndexOptions {
            Objects.requireNonNull(env, "env"); Objects.requireNonNull(product, "product");
            Objects.requireNonNull(database, "database"); Objects.requireNonNull(table, "table");
            Objects.requireNonNull(indexName, "indexName");
        }
    }

    /**
     * includeSystem is a nullable Boolean and is not checked.
     */
    public record ListIndexesOptions(
            String env,
            String product,
            String database,
            String table,
            Boolean includeSystem
    ) {
        public ListIndexesOptions {
            Objects.requireNonNull(env, "env"); Objects.requireNonNull(product, "product");
            Objects.requireNonNull(database, "database"); Objects.requireNonNull(table, "table");
        }
    }

    // ==========================================================================
    // Inspection shapes — TableInfo / TableSchema / ColumnInfo / ...
    // ==========================================================================

    public record TableInfo(String name, String schema, Long estimatedRowCount, String comment) {}

    /**
     * Has no compact constructor, so every component, including the lists, may be null.
     */
    public record TableSchema(
            String name,
            String schema,
            List<ColumnInfo> columns,
            List<IndexInfo> indexes,
            List<ConstraintInfo> constraints,
            List<String> primaryKey,
            String comment,
            Long estimatedRowCount
    ) {}

    /**
     * Unlike ColumnDefinition, the flags here are primitive boolean, so a ColumnInfo always
     * carries a definite true or false for each. The length and precision fields are still
     * nullable.
     */
    public record ColumnInfo(
            String name,
            String type,
            boolean nullable,
            Object defaultValue,
            boolean isPrimaryKey,
            boolean isUnique,
            boolean isAutoIncrement,
            Integer maxLength,
            Integer precision,
            Integer scale,
            String comment
    ) {
        public ColumnInfo { Objects.requireNonNull(name, "name"); Objects.requireNonNull(type, "type"); }
    }

    /**
     * unique and primaryKey are primitive and always set. size and where may be null.
     */
    public record IndexInfo(
            String name,
            String table,
            List<String> columns,
            boolean unique,
            boolean primaryKey,
            String type,
            Long size,
            String where
    ) {
        public IndexInfo { Objects.requireNonNull(name, "name"); Objects.requireNonNull(table, "table"); }
    }

    /**
     * Only name is required, so even type and columns may be null.
     */
    public record ConstraintInfo(
            String name,
            String type,
            List<String> columns,
            String referencedTable,
            List<String> referencedColumns,
            String expression
    ) {
        public ConstraintInfo { Objects.requireNonNull(name, "name"); }
    }

    /**
     * Counters and sizeBytes are primitive longs and cannot be null. lastUsed, bloated and
     * bloatPercent are nullable.
     */
    public record IndexStatistics(
            String indexName,
            String tableName,
            long scans,
            long tuplesRead,
            long tuplesFetched,
            long sizeBytes,
            String sizeFormatted,
            Instant lastUsed,
            Boolean bloated,
            Double bloatPercent
    ) {
        public IndexStatistics { Objects.requireNonNull(indexName, "indexName"); Objects.requireNonNull(tableName, "tableName"); }
    }

    // ==========================================================================
    // Simple (schema-less / NoSQL) shapes
    // ==========================================================================

    public record SimpleFieldDefinition(
            String type,
            boolean required,
            boolean unique,
            Object defaultValue,
            boolean primaryKey,
            boolean autoIncrement,
            Integer minLength,
            Integer maxLength,
            Integer precision,
            Integer scale,
            List<String> enumValues,
            String ref,
            Object index,
            String comment
    ) {
        /**
         * Only type is required. index is typed Object, so its shape is not fixed by this record.
         */
        public SimpleFieldDefinition { Objects.requireNonNull(type, "type"); }
    }

    /**
     * The per-backend option components are typed Object and pass through unchecked. indexes is a
     * list of untyped maps.
     */
    public record SimpleCreateOptions(
            Boolean timestamps,
            List<Map<String, Object>> indexes,
            Object sqlOptions,
            Object mongoOptions,
            Object dynamoOptions,
            Object cassandraOptions
    ) {}

    /**
     * Both flags are nullable, and there is no constructor check.
     */
    public record SimpleDropOptions(Boolean ifExists, Boolean cascade) {}

    /**
     * All components are nullable, and there is no constructor check.
     */
    public record SimpleIndexOptions(Boolean unique, String name, Boolean sparse, String where, Integer expireAfterSeconds) {}
}
