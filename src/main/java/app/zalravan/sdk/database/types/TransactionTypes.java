/*
 * Declares the transaction contract: required options for opening one, a status enum with
 * lowercase wire strings, interfaces for transaction and savepoint handles, a callback that
 * receives a transaction, and a record snapshotting a transaction's state. The callback may throw
 * checked exceptions, and the context record holds its savepoints by name.
 */
package app.zalravan.sdk.database.types;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Database transaction surface.
 */
public final class TransactionTypes {
    private TransactionTypes() {}

    // ==========================================================================
    // Options + status
    // ==========================================================================

    public record TransactionOptions(
            String env,
            String product,
            String database,
            String isolationLevel,
            Boolean readOnly,
            Long timeout,
            Boolean deferrable
    ) {
        /**
         * env, product and database are required. isolationLevel, readOnly, timeout and deferrable
         * may be null.
         */
        public TransactionOptions {
            Objects.requireNonNull(env, "env");
            Objects.requireNonNull(product, "product");
            Objects.requireNonNull(database, "database");
        }
    }

    public enum Status {
        ACTIVE, COMMITTED, ROLLED_BACK, ERROR;
        /**
         * The switch expression has no default, so adding a constant fails compilation until it
         * gets a wire string. For example, ROLLED_BACK maps to "rolled_back".
         */
        public String wire() { return switch (this) {
            case ACTIVE -> "active";
            case COMMITTED -> "committed";
            case ROLLED_BACK -> "rolled_back";
            case ERROR -> "error";
        }; }
    }

    public interface Savepoint {
        String name();
        void release();
        void rollback();
    }

    public interface Transaction {
        String id();
        /**
         * Returns a String rather than Status.
         */
        String status();
        void commit();
        void rollback();
        boolean isActive();
        Savepoint savepoint(String name);
        /** Underlying database client. */
        Object client();
    }

    @FunctionalInterface
    public interface TransactionCallback<T> {
        /**
         * Declared to throw Exception, so callers of run must handle checked exceptions from the
         * callback body.
         */
        T run(Transaction tx) throws Exception;
    }

    public record TransactionContext(
            String id,
            String databaseType,
            String isolationLevel,
            boolean readOnly,
            Long timeout,
            Instant startedAt,
            Object client,
            Map<String, Savepoint> savepoints,
            String status
    ) {
        /**
         * Only id and startedAt are required. savepoints maps a name to a Savepoint handle, and
         * the map is stored as passed.
         */
        public TransactionContext { Objects.requireNonNull(id, "id"); Objects.requireNonNull(startedAt, "startedAt"); }
    }
}
