package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.operators.BuiltinAggregationExecutor;
import app.zalravan.sdk.database.types.DatabaseType;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @fileoverview Base adapter class for database operations
 *
 * All database adapters (PostgreSQL, MySQL, MongoDB, DynamoDB, etc.)
 * extend this base class to ensure consistent interface across different
 * database types.
 *
 * This provides:
 * - Common connection lifecycle management (connect, disconnect, testConnection)
 * - Connection state tracking (isConnected)
 * - Automatic retry mechanism for transient connection errors
 * - Error detection for connection-related failures
 */
public abstract class BaseAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(BaseAdapter.class);

    /**
     * Subclasses set this in connect and disconnect. attemptReconnect reads it to learn whether a
     * reconnect already in progress succeeded.
     */
    protected boolean connected = false;
    protected String connectionUrl = "";
    /**
     * Must be stored by connect(); attemptReconnect refuses to run while it is null.
     */
    protected Map<String, Object> connectionOptions;
    /**
     * Counts retries after the first attempt, so the default of 2 allows up to three calls of the
     * operation.
     */
    protected int maxRetries = 2;
    private boolean reconnecting = false;
    private final Object reconnectLock = new Object();

    /**
     * Return the concrete database type implemented by this adapter.
     */
    protected abstract DatabaseType databaseType();

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Connect to the database using the provided options.
     * Subclasses should set this.connected = true on success.
     *
     * @param options Connection options (host, port, database, user, password, etc).
     */
    public abstract Map<String, Object> connect(Map<String, Object> options);

    /**
     * Test a connection using the provided options.
     * @throws if the connection cannot be established/validated.
     */
    public abstract Map<String, Object> testConnection(Map<String, Object> options);

    /**
     * Disconnect from database. Subclasses should set this.connected = false on success.
     */
    public abstract void disconnect();

    /**
     * Query data from a table/collection
     */
    public abstract List<Map<String, Object>> query(String table, Map<String, Object> where, int limit, int offset);

    public abstract int insert(String table, List<Map<String, Object>> rows);

    public abstract int update(String table, Map<String, Object> where, Map<String, Object> setValues);

    public abstract int delete(String table, Map<String, Object> where);

    public abstract boolean tableExists(String table);

    public abstract List<String> listTables();

    public abstract Map<String, Object> schema(String table);

    public abstract void createTable(String table, List<Map<String, Object>> columns);

    public abstract void dropTable(String table);

    /**
     * Execute a query/operation with automatic reconnection on transient failures.
     * Uses the adapter's default maxRetries (typically 2).
     *
     * @param operation The operation to execute.
     * @return The result of the operation.
     */
    protected <T> T executeWithRetry(java.util.function.Supplier<T> operation) {
        return executeWithRetry(operation, maxRetries);
    }

    /**
     * Execute a query/operation with configurable retries.
     *
     * @param operation The operation to execute.
     * @param retries   Maximum number of retry attempts.
     * @return The result of the operation.
     */
    protected <T> T executeWithRetry(java.util.function.Supplier<T> operation, int retries) {
        RuntimeException lastError = null;

        // With retries = 2, attempts 0 to 2 run, with delays of 500 ms after the first failure and
        // 1000 ms after the second, 1.5 s in total. A negative value skips the loop and ends in
        // the IllegalStateException below.
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                return operation.get();
            } catch (RuntimeException error) {
                lastError = error;

                // Only retry on connection errors
                if (!isConnectionError(error) || attempt == retries) {
                    throw error;
                }

                // Reconnect before retrying
                try {
                    // If reconnecting fails, the operation's error is rethrown instead of the
                    // reconnect error, so callers see the original cause.
                    attemptReconnect();
                } catch (RuntimeException reconnectError) {
                    // If reconnection fails, throw the original error
                    throw lastError;
                }

                // Add a small delay between retries
                try {
                    Thread.sleep(500L * (attempt + 1));
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before giving up; no further attempts are made.
                    Thread.currentThread().interrupt();
                    throw lastError;
                }
            }
        }

        // This should never be reached, but just in case
        throw lastError != null ? lastError : new IllegalStateException("Operation failed after retries");
    }

    /**
     * Check if an error indicates a lost or invalid connection that should trigger reconnection.
     *
     * This method detects various connection error patterns from different database drivers:
     * - Network errors: ECONNRESET, ETIMEDOUT, ENOTFOUND, ECONNREFUSED, EPIPE, EHOSTUNREACH
     * - PostgreSQL errors: 08000 (connection_exception), 08003 (connection_does_not_exist),
     *   08006 (connection_failure), 57P01 (admin_shutdown)
     * - MySQL errors: PROTOCOL_CONNECTION_LOST, ER_CON_COUNT_ERROR
     * - Common patterns in error messages
     *
     * @param error The error to check.
     * @return True if the error indicates a connection problem.
     */
    protected boolean isConnectionError(Throwable error) {
        // Codes compare exactly and case-sensitively. The message is lowercased, so every
        // substring below must stay lowercase.
        String code = extractErrorCode(error);
        String message = error != null && error.getMessage() != null
                ? error.getMessage().toLowerCase() : "";

        return "ECONNRESET".equals(code)
                || "ETIMEDOUT".equals(code)
                || "ENOTFOUND".equals(code)
                || "ECONNREFUSED".equals(code)
                || "EPIPE".equals(code)
                || "EHOSTUNREACH".equals(code)
                || "08000".equals(code)
                || "08003".equals(code)
                || "08006".equals(code)
                || "57P01".equals(code)
                || "PROTOCOL_CONNECTION_LOST".equals(code)
                || "ER_CON_COUNT_ERROR".equals(code)
                || message.contains("connection terminated")
                || message.contains("connection timeout")
                || message.contains("connection refused")
                || message.contains("connection lost")
                || message.contains("connection reset")
                || message.contains("socket hang up")
                || message.contains("econnreset")
                || message.contains("etimedout")
                || message.contains("read econnreset")
                || message.contains("cannot connect")
                || message.contains("server closed the connection")
                || message.contains("connection unexpectedly closed");
    }

    /**
     * Attempt to reconnect to the database.
     * Simply calls connect with the stored options - each adapter maintains its own connection or pool.
     */
    protected void attemptReconnect() {
        // Prevent concurrent reconnection attempts
        boolean alreadyReconnecting;
        synchronized (reconnectLock) {
            alreadyReconnecting = reconnecting;
            if (!alreadyReconnecting && connectionOptions != null) {
                reconnecting = true;
            }
        }
        if (alreadyReconnecting) {
            // Wait a bit and check if reconnection completed
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            if (connected) {
                return;
            }
            throw new IllegalStateException("Reconnection already in progress");
        }

        if (connectionOptions == null) {
            throw new IllegalStateException("Cannot reconnect: no connection options available");
        }

        try {
            try {
                // Disconnect failures are logged and ignored so connect still runs with the stored
                // options.
                disconnect();
            } catch (Exception e) {
                // Ignore disconnect errors
                LOG.debug("Database adapter disconnect during reconnect failed: {}", e.toString(), e);
            }
            connect(connectionOptions);
        } finally {
            // Cleared even when connect throws, so later failures can try to reconnect again.
            synchronized (reconnectLock) {
                reconnecting = false;
            }
        }
    }

    /**
     * Extract error code from various error types.
     * Supports checking getCode() method on error objects.
     */
    private String extractErrorCode(Throwable error) {
        if (error == null) {
            return "";
        }
        // Check if error has a getCode() method (PostgreSQL, MySQL exceptions)
        try {
            // Only a public getCode method is found. Its absence, a failed invocation or a null
            // result all yield "", which matches none of the codes checked.
            java.lang.reflect.Method m = error.getClass().getMethod("getCode");
            Object code = m.invoke(error);
            return code != null ? String.valueOf(code) : "";
        } catch (Exception ignored) {
            // Code extraction failed
        }
        return "";
    }

    /**
     * Create a new index on a table/collection
     */
    public void createIndex(Map<String, Object> index, Boolean ifNotExists, Boolean concurrent) {
    }

    /**
     * Drop an index from a table/collection
     */
    public void dropIndex(String table, String indexName, Boolean ifExists, Boolean concurrent, Boolean cascade) {
    }

    /**
     * List all indexes on a table/collection
     */
    public List<Map<String, Object>> listIndexes(String table, Boolean includeSystem) {
        return List.of();
    }

    /**
     * Get detailed statistics for an index
     */
    public List<Map<String, Object>> getIndexStatistics(String table, String indexName) {
        return List.of();
    }

    /**
     * Get the database type
     */
    public DatabaseType getDatabaseType() {
        return databaseType();
    }

    /**
     * Execute a built aggregation pipeline and return the result
     */
    public Map<String, Object> aggregate(Map<String, Object> builtAggregation) {
        return BuiltinAggregationExecutor.executeAggregate(this, builtAggregation);
    }

    /**
     * Execute a group by operation and return the results
     */
    public List<Map<String, Object>> groupBy(Map<String, Object> builtGroupBy) {
        return BuiltinAggregationExecutor.executeGroupBy(this, builtGroupBy);
    }

    /**
     * Execute a raw query; by default a map query is used as the where filter on the table
     */
    public Map<String, Object> rawQuery(Map<String, Object> options) {
        String table = String.valueOf(options.getOrDefault("table", ""));
        Object query = options.get("query");
        // Non-numeric or missing limit and offset fall back to 1000 and 0.
        int limit = options.get("limit") instanceof Number limitNumber ? limitNumber.intValue() : 1000;
        int offset = options.get("offset") instanceof Number offsetNumber ? offsetNumber.intValue() : 0;

        // Only a Map query is handled here, as an equality filter; any other query value returns
        // no rows.
        List<Map<String, Object>> data = query instanceof Map ? query(table, (Map) query,
                limit, offset) : List.of();
        // fields lists the first row's keys only; columns present only in later rows are not
        // reported.
        return Map.of("data", data, "count", data.size(), "fields",
                data.isEmpty() ? List.of() : data.get(0).keySet().stream().toList());
    }

    /**
     * Begin a transaction (default: no-op with client reference for compatibility)
     */
    public Map<String, Object> beginTransaction(String isolationLevel, Boolean readOnly, Long timeout) {
        // No real transaction is opened. The context only points back to this adapter, and the
        // commit, rollback and savepoint methods below do nothing.
        return Map.of("client", this);
    }

    /**
     * Begin a transaction that may be deferrable. Adapters that support deferrable transactions
     * override this; the others ignore the flag.
     */
    public Map<String, Object> beginTransaction(String isolationLevel, Boolean readOnly, Long timeout, Boolean deferrable) {
        return beginTransaction(isolationLevel, readOnly, timeout);
    }

    public void commitTransaction(Map<String, Object> context) {
    }

    public void rollbackTransaction(Map<String, Object> context) {
    }

    public Map<String, Object> createSavepoint(Map<String, Object> context, String name) {
        // Map.of rejects nulls, so a null savepoint name throws NullPointerException.
        return Map.of("name", name);
    }

    public void releaseSavepoint(Map<String, Object> context, String savepointName) {
    }

    public void rollbackToSavepoint(Map<String, Object> context, String savepointName) {
    }

    public boolean supportsDeferrableTransactions() {
        return false;
    }
}
