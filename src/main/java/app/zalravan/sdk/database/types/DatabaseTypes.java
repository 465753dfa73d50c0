package app.zalravan.sdk.database.types;

/** Database-specific enums used across the SDK. */
public final class DatabaseTypes {

  private DatabaseTypes() {}

  /** Column types supported across all database engines. */
  public enum ColumnType {
    // Numeric
    INTEGER, BIGINT, SMALLINT, TINYINT, FLOAT, DOUBLE, DECIMAL, NUMERIC,
    // String
    STRING, VARCHAR, CHAR, TEXT, MEDIUMTEXT, LONGTEXT,
    // Boolean
    BOOLEAN,
    // Date / Time
    DATE, TIME, DATETIME, TIMESTAMP, TIMESTAMPTZ,
    // JSON
    JSON, JSONB,
    // Binary
    BINARY, VARBINARY, BLOB, BYTEA,
    // UUID
    UUID,
    // Special SQL
    ENUM, ARRAY, SET,
    // Geometric
    POINT, LINE, POLYGON, GEOMETRY,
    // Network addresses
    INET, CIDR, MACADDR,
    // Full-text
    TSVECTOR, TSQUERY,
    // MongoDB
    OBJECTID,
    // DynamoDB
    STRING_SET, NUMBER_SET, BINARY_SET, MAP, LIST,
    // Cassandra
    COUNTER, TIMEUUID, VARINT, FROZEN;
  }

  /** Index types supported across engines. */
  public enum IndexType {
    BTREE, HASH, GIN, GIST, SPGIST, BRIN, FULLTEXT, SPATIAL,
    TEXT, GEOSPATIAL_2D, GEOSPATIAL_2DSPHERE, HASHED,
    GSI, LSI, SASI, CUSTOM;

    /** Wire-format value. */
    public String wire() {
      // Java names can't start with a digit, so the two geospatial constants map to "2d" and
      // "2dsphere". Every other constant sends its upper-case name, e.g. BTREE as "BTREE".
      return switch (this) {
        case GEOSPATIAL_2D -> "2d";
        case GEOSPATIAL_2DSPHERE -> "2dsphere";
        default -> name();
      };
    }
  }

  /** Sort order. */
  public enum SortOrder { ASC, DESC }

  /** Transaction isolation levels. */
  public enum IsolationLevel {
    READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE
  }

  /** Database action type. */
  public enum DatabaseActionType { QUERY, INSERT, UPDATE, DELETE, UPSERT, AGGREGATE, RAW_SQL }

  /** Alteration types. */
  public enum AlterationType { ADD, MODIFY, DROP, RENAME }

  /** Relationship cardinality. */
  public enum RelationshipType {
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

    /** Wire format — uses dashes. */
    public String wire() {
      // The switch has no default, so a new constant won't compile until it gets a case. For
      // example, ONE_TO_MANY gives "one-to-many".
      return switch (this) {
        case ONE_TO_ONE -> "one-to-one";
        case ONE_TO_MANY -> "one-to-many";
        case MANY_TO_ONE -> "many-to-one";
        case MANY_TO_MANY -> "many-to-many";
      };
    }
  }

  /** Conflict action for upsert. */
  public enum ConflictAction {
    UPDATE, IGNORE;

    /**
     * For example, UPDATE gives "update" and IGNORE gives "ignore".
     */
    public String wire() { return name().toLowerCase(); }
  }

  /** Database error types. */
  public enum DatabaseErrorType {
    CONNECTION_ERROR,
    QUERY_ERROR,
    UNIQUE_VIOLATION,
    FOREIGN_KEY_VIOLATION,
    NOT_NULL_VIOLATION,
    CHECK_VIOLATION,
    TRANSACTION_ERROR,
    TIMEOUT_ERROR,
    AUTHENTICATION_ERROR,
    PERMISSION_ERROR,
    SCHEMA_ERROR,
    MIGRATION_ERROR,
    VALIDATION_ERROR,
    NOT_FOUND,
    UNKNOWN_ERROR,
    NOT_SUPPORTED,
    CONFIGURATION_ERROR
  }

  /** Migration status strings (wire format). */
  public enum MigrationStatus {
    PENDING, APPLIED, FAILED, ROLLED_BACK;

    public String wire() {
      // ROLLED_BACK keeps its underscore as "rolled_back", unlike the dashed RelationshipType
      // values.
      return switch (this) {
        case PENDING -> "pending";
        case APPLIED -> "applied";
        case FAILED -> "failed";
        case ROLLED_BACK -> "rolled_back";
      };
    }
  }

  /** Constraint types. */
  public enum ConstraintType { PRIMARY_KEY, FOREIGN_KEY, UNIQUE, CHECK, NOT_NULL, DEFAULT }

  /** Referential actions. */
  public enum ReferentialAction { CASCADE, SET_NULL, SET_DEFAULT, RESTRICT, NO_ACTION }
}
