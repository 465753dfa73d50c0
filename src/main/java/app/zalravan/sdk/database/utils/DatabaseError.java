/*
 * Defines an unchecked database error that carries a DatabaseErrorType with its message and
 * optional cause. code() derives its string from that type, and each static factory builds an
 * error already set to one type.
 */
package app.zalravan.sdk.database.utils;

import app.zalravan.sdk.core.errors.ZalravanError;
import app.zalravan.sdk.database.types.DatabaseTypes.DatabaseErrorType;

/** Unified database error. */
public class DatabaseError extends RuntimeException implements ZalravanError {

    /**
     * Set once in the constructor and never checked; code() calls name() on it, so a null type
     * makes code() throw a NullPointerException.
     */
    private final DatabaseErrorType type;

    /**
     * Passes a null cause, so getCause() returns null.
     */
    public DatabaseError(String message, DatabaseErrorType type) { this(message, type, null); }

    public DatabaseError(String message, DatabaseErrorType type, Throwable originalError) {
        // The original error becomes the cause, so getCause() returns it.
        super(message, originalError);
        this.type = type;
    }

    public DatabaseErrorType getType() { return type; }

    /**
     * For example UNIQUE_VIOLATION gives "DATABASE_UNIQUE_VIOLATION".
     */
    @Override public String code() { return "DATABASE_" + type.name(); }

    // ── static helpers ─────────────────────────────────────────────────

    public static DatabaseError notSupportedError(String message) {
        return new DatabaseError(message, DatabaseErrorType.NOT_SUPPORTED);
    }

    public static DatabaseError validationError(String message) {
        return new DatabaseError(message, DatabaseErrorType.VALIDATION_ERROR);
    }

    public static DatabaseError transactionError(String message) {
        return new DatabaseError(message, DatabaseErrorType.TRANSACTION_ERROR);
    }

    /**
     * The only factory that keeps a cause; the others use the two-argument constructor.
     */
    public static DatabaseError transactionError(String message, Throwable originalError) {
        return new DatabaseError(message, DatabaseErrorType.TRANSACTION_ERROR, originalError);
    }

    public static DatabaseError notFoundError(String message) {
        return new DatabaseError(message, DatabaseErrorType.NOT_FOUND);
    }

    /**
     * MySqlJdbcLiveAdapter.jdbcUrl throws this for an unsupported connection string scheme.
     */
    public static DatabaseError configurationError(String message) {
        return new DatabaseError(message, DatabaseErrorType.CONFIGURATION_ERROR);
    }
}
