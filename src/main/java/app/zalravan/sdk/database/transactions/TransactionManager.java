/*
 * Tracks database transactions in a concurrent map keyed by id and wraps each adapter-backed one
 * in a Tx whose commit, rollback and savepoint calls go to the adapter while mirroring status into
 * a shared TxContext. beginTransaction validates the options, asks the adapter to begin, registers
 * the context and, for a positive timeout, schedules a rollback on a single daemon thread.
 * Tx.commit or Tx.rollback then removes the entry and cancels that timer through
 * cleanupTransaction. executeTransaction runs begin, a callback, then commit, or rollback on
 * failure. The id-only begin/commit/rollback helpers record status alone, and their entries stay
 * in the map until rollbackAllTransactions clears it.
 */
package app.zalravan.sdk.database.transactions;

import app.zalravan.sdk.core.concurrency.ZalravanThreadFactory;
import app.zalravan.sdk.database.adapters.BaseAdapter;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.types.TransactionTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages database transaction lifecycle.
 *
 * <p>Wires the database {@link TransactionTypes.Transaction} contract to its
 * adapter, and tracks all active transactions so they can be rolled back via
 * {@link #rollbackAllTransactions(BaseAdapter)}.
 */
public class TransactionManager {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionManager.class);

    /**
     * Holds both UUID ids from beginTransaction and "tx_" ids from begin(); entries stay here
     * after a commit or rollback until cleanupTransaction or rollbackAllTransactions removes them.
     */
    private final ConcurrentHashMap<String, TxContext> activeTransactions = new ConcurrentHashMap<>();
    /**
     * Last numeric suffix handed out by begin(), so "tx_" ids keep increasing even when calls fall
     * in the same millisecond.
     */
    private final AtomicLong lastBeginId = new AtomicLong();
    private final ConcurrentHashMap<String, ScheduledFuture<?>> transactionTimeouts = new ConcurrentHashMap<>();
    /**
     * One thread runs every timeout task, so expired transactions are rolled back one at a time.
     */
    private final ScheduledExecutorService timeoutScheduler = Executors.newSingleThreadScheduledExecutor(
            ZalravanThreadFactory.daemon("zalravan-tx-timeout"));

    /** Begin a new interactive transaction (caller manages commit/rollback). */
    public TransactionTypes.Transaction beginTransaction(BaseAdapter adapter, TransactionTypes.TransactionOptions options) {
        Objects.requireNonNull(adapter, "adapter");
        Objects.requireNonNull(options, "options");

        String id = UUID.randomUUID().toString();
        // Parsed before any adapter call, so an unknown level fails without opening anything.
        String isolationLevel = parseIsolationLevel(options.isolationLevel());

        // Validate deferrable transaction requirements
        if (Boolean.TRUE.equals(options.deferrable())) {
            if (!adapter.supportsDeferrableTransactions()) {
                throw DatabaseError.notSupportedError("Deferrable transactions are only supported in PostgreSQL");
            }
            // Both conditions must hold: a null readOnly counts as false, so deferrable with
            // SERIALIZABLE but readOnly unset is rejected.
            if (!DatabaseTypes.IsolationLevel.SERIALIZABLE.name().equals(isolationLevel)
                    || !Boolean.TRUE.equals(options.readOnly())) {
                throw DatabaseError.validationError(
                        "Deferrable transactions require SERIALIZABLE isolation level and readOnly mode");
            }
        }

        // Only failures from here on are wrapped as transaction errors; the validation errors
        // above propagate unchanged.
        try {
            Map<String, Object> adapterCtx = adapter.beginTransaction(
                    isolationLevel, options.readOnly(), options.timeout(), options.deferrable());

            // The client is read from the adapter context's "client" key; a null adapter context
            // gives a null client and is stored as the context passed to later commit and rollback
            // calls.
            TxContext ctx = new TxContext(
                    id,
                    adapter.getDatabaseType().name(),
                    isolationLevel,
                    Boolean.TRUE.equals(options.readOnly()),
                    options.timeout(),
                    Instant.now(),
                    adapterCtx != null ? adapterCtx.get("client") : null,
                    new ConcurrentHashMap<>(),
                    TransactionTypes.Status.ACTIVE.wire(),
                    adapterCtx
            );

            // Registered before the timer is scheduled, so a timeout that fires at once still
            // finds the context.
            activeTransactions.put(id, ctx);

            Tx tx = new Tx(id, adapter, ctx, this);

            // Optional timeout watcher: rollback if still active when the timer fires.
            if (options.timeout() != null && options.timeout() > 0) {
                setTransactionTimeout(tx, options.timeout());
            }

            return tx;
        } catch (Exception e) {
            throw DatabaseError.transactionError("Failed to begin transaction: " + e.getMessage(), e);
        }
    }

    /**
     * Execute a callback inside a transaction. If the callback returns
     * normally, the transaction is committed; if it throws, rolled back.
     */
    public <T> T executeTransaction(BaseAdapter adapter,
                                    TransactionTypes.TransactionOptions options,
                                    TransactionTypes.TransactionCallback<T> callback) throws Exception {
        // Outside the try, so a failed begin skips the rollback and cleanup below, since there is
        // no transaction to act on.
        TransactionTypes.Transaction tx = beginTransaction(adapter, options);
        try {
            T result = callback.run(tx);
            tx.commit();
            return result;
        } catch (Exception e) {
            // The transaction may already be inactive, because the callback committed or rolled
            // back itself or commit failed and set ERROR; rollback is then skipped.
            if (tx.isActive()) {
                try {
                    tx.rollback();
                } catch (Exception rollbackError) {
                    LOG.debug("Rollback after database transaction callback failure was swallowed: {}", rollbackError.toString(), rollbackError);
                }
            }
            // The callback's or commit's exception is rethrown; a rollback failure is only logged.
            throw e;
        } finally {
            // Runs after commit or rollback has already cleaned up; removing a missing id and
            // cancelling nothing are harmless.
            cleanupTransaction(tx.id());
        }
    }

    /** Returns the number of active transactions. */
    public int getActiveTransactionCount() {
        return activeTransactions.size();
    }

    /** Returns details of a specific active transaction (null when not found). */
    public Map<String, Object> getActiveTransaction(String id) {
        TxContext ctx = activeTransactions.get(id);
        return ctx != null ? txContextToMap(ctx) : null;
    }

    /** Returns all active transactions. */
    public Map<String, Map<String, Object>> getAllActiveTransactions() {
        // Builds a copy, so callers get a snapshot that later status changes do not alter.
        ConcurrentHashMap<String, Map<String, Object>> out = new ConcurrentHashMap<>();
        for (Map.Entry<String, TxContext> e : activeTransactions.entrySet()) {
            out.put(e.getKey(), txContextToMap(e.getValue()));
        }
        return out;
    }

    /** True if a transaction with the given id is currently active. */
    public boolean isTransactionActive(String id) {
        TxContext ctx = activeTransactions.get(id);
        // An entry marked committed or rolled back by commit(String) or rollback(String) stays in
        // the map but reports false here.
        return ctx != null && TransactionTypes.Status.ACTIVE.wire().equals(ctx.status);
    }

    /**
     * Rollback all active transactions (useful for cleanup). Failures are swallowed
     * (best-effort cleanup path).
     */
    public void rollbackAllTransactions(BaseAdapter adapter) {
        // Uses the one adapter passed in for every active entry, whichever adapter began it.
        for (Map.Entry<String, TxContext> e : activeTransactions.entrySet()) {
            TxContext ctx = e.getValue();
            if (!TransactionTypes.Status.ACTIVE.wire().equals(ctx.status)) continue;
            try {
                adapter.rollbackTransaction(ctx.adapterContext);
                // Because Tx.isActive also reads the context status, the matching Tx object
                // becomes inactive and its later commit or rollback throws.
                ctx.status = TransactionTypes.Status.ROLLED_BACK.wire();
            } catch (Exception rollbackError) {
                // best-effort cleanup: swallow rollback failures so transaction shutdown can continue.
                LOG.debug("RollbackAll swallowed rollback failure for transaction {}: {}",
                        e.getKey(), rollbackError.toString(), rollbackError);
            }
        }
        // Removes every entry, including ones that were not active or whose rollback failed.
        activeTransactions.clear();
        clearAllTimeouts();
    }

    // Simple id-based helpers that only track status, without an adapter

    public Map<String, Object> begin() {
        // Takes the larger of last id plus one and the current epoch millis; e.g. two calls at
        // millisecond 1000 with a smaller previous id yield "tx_1000" then "tx_1001".
        String id = "tx_" + lastBeginId.updateAndGet(prev -> Math.max(prev + 1, Instant.now().toEpochMilli()));
        activeTransactions.put(id, new TxContext(id, "UNKNOWN",
                DatabaseTypes.IsolationLevel.READ_COMMITTED.name(),
                false, null, Instant.now(), null, new ConcurrentHashMap<>(),
                TransactionTypes.Status.ACTIVE.wire(), Map.of()));
        return Map.of("transactionId", id, "status", TransactionTypes.Status.ACTIVE.wire());
    }

    /**
     * An unknown id is ignored; a known one only changes status and stays in the map.
     */
    public void commit(String transactionId) {
        TxContext ctx = activeTransactions.get(transactionId);
        if (ctx != null) ctx.status = TransactionTypes.Status.COMMITTED.wire();
    }

    public void rollback(String transactionId) {
        TxContext ctx = activeTransactions.get(transactionId);
        if (ctx != null) ctx.status = TransactionTypes.Status.ROLLED_BACK.wire();
    }

    // ---- internals ----------------------------------------------------------

    private void cleanupTransaction(String id) {
        activeTransactions.remove(id);
        ScheduledFuture<?> timeout = transactionTimeouts.remove(id);
        // cancel(false) does not interrupt a timer task already running, which matters when that
        // task is the caller.
        if (timeout != null) timeout.cancel(false);
    }

    private void setTransactionTimeout(TransactionTypes.Transaction tx, long timeoutMs) {
        ScheduledFuture<?> handle = timeoutScheduler.schedule(() -> {
            // The transaction may have finished before the timer fired; only the map entries are
            // then cleared.
            if (!tx.isActive()) {
                cleanupTransaction(tx.id());
                return;
            }
            try {
                tx.rollback();
            } catch (Exception rollbackError) {
                // best-effort timeout cleanup: swallow rollback errors and ensure map cleanup still happens.
                LOG.debug("Timeout rollback swallowed failure for transaction {}: {}",
                        tx.id(), rollbackError.toString(), rollbackError);
                // Also covers Tx.rollback failing in ensureActive, which throws before its own
                // finally block could clean up.
                cleanupTransaction(tx.id());
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);

        // If the transaction finished between schedule and put, cleanup already ran and this
        // handle would linger; the two-argument remove deletes only this handle.
        transactionTimeouts.put(tx.id(), handle);
        if (!tx.isActive()) transactionTimeouts.remove(tx.id(), handle);
    }

    private void clearAllTimeouts() {
        for (ScheduledFuture<?> timeout : transactionTimeouts.values()) {
            timeout.cancel(false);
        }
        transactionTimeouts.clear();
    }

    private static String parseIsolationLevel(String level) {
        // Null or blank input defaults to READ_COMMITTED.
        if (level == null || level.isBlank()) {
            return DatabaseTypes.IsolationLevel.READ_COMMITTED.name();
        }
        // Blanks become underscores, e.g. "read committed" becomes "READ_COMMITTED". toUpperCase
        // uses the root locale.
        String upper = level.toUpperCase(Locale.ROOT).replace(" ", "_");
        // Input must equal an enum name after upper-casing and turning spaces into underscores;
        // "serializable" matches SERIALIZABLE, but "read-committed" throws because hyphens are not
        // replaced.
        for (DatabaseTypes.IsolationLevel il : DatabaseTypes.IsolationLevel.values()) {
            if (il.name().equals(upper)) return il.name();
        }
        throw DatabaseError.validationError("Invalid isolation level: " + level);
    }

    /**
     * LinkedHashMap keeps the keys in insertion order; savepoints and the adapter context are left
     * out, and timeout and client may be null.
     */
    private static Map<String, Object> txContextToMap(TxContext ctx) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ctx.id);
        map.put("databaseType", ctx.databaseType);
        map.put("isolationLevel", ctx.isolationLevel);
        map.put("readOnly", ctx.readOnly);
        map.put("timeout", ctx.timeout);
        map.put("startedAt", ctx.startedAt.toString());
        map.put("client", ctx.client);
        map.put("status", ctx.status);
        return map;
    }

    // ---- inner types ----

    private static final class TxContext {
        final String id;
        final String databaseType;
        final String isolationLevel;
        final boolean readOnly;
        final Long timeout;
        final Instant startedAt;
        final Object client;
        /**
         * Keyed by savepoint name, which is used for the duplicate check; a name is removed on
         * release or rollback and can then be reused.
         */
        final ConcurrentHashMap<String, TransactionTypes.Savepoint> savepoints;
        /**
         * Volatile because Tx methods, rollbackAllTransactions, the id-only helpers and the
         * timeout thread all read or write it.
         */
        volatile String status;
        final Map<String, Object> adapterContext;

        private TxContext(String id, String databaseType, String isolationLevel, boolean readOnly,
                          Long timeout, Instant startedAt, Object client,
                          ConcurrentHashMap<String, TransactionTypes.Savepoint> savepoints,
                          String status, Map<String, Object> adapterContext) {
            this.id = id;
            this.databaseType = databaseType;
            this.isolationLevel = isolationLevel;
            this.readOnly = readOnly;
            this.timeout = timeout;
            this.startedAt = startedAt;
            this.client = client;
            this.savepoints = savepoints;
            this.status = status;
            this.adapterContext = adapterContext;
        }
    }

    /** Concrete Transaction implementation. */
    private static final class Tx implements TransactionTypes.Transaction {
        private final String id;
        private final BaseAdapter adapter;
        private final TxContext context;
        private final TransactionManager manager;
        /**
         * This is tracked separately from context.status, which rollbackAllTransactions also sets.
         * isActive and ensureActive consult both.
         */
        private volatile String status = TransactionTypes.Status.ACTIVE.wire();

        private Tx(String id, BaseAdapter adapter, TxContext context, TransactionManager manager) {
            this.id = id;
            this.adapter = adapter;
            this.context = context;
            this.manager = manager;
        }

        @Override public String id() { return id; }

        /**
         * Reports the shared context status, not the Tx's own field, so it shows ROLLED_BACK after
         * rollbackAllTransactions.
         */
        @Override public String status() { return context.status; }

        @Override
        public synchronized void commit() {
            ensureActive("commit");
            try {
                adapter.commitTransaction(context.adapterContext);
                status = TransactionTypes.Status.COMMITTED.wire();
                context.status = status;
            } catch (Exception e) {
                status = TransactionTypes.Status.ERROR.wire();
                context.status = status;
                throw DatabaseError.transactionError("Failed to commit transaction: " + e.getMessage(), e);
            } finally {
                // Cleanup runs whether commit succeeds or fails, so an errored transaction leaves
                // the active map and its timer is cancelled.
                manager.cleanupTransaction(id);
            }
        }

        @Override
        public synchronized void rollback() {
            ensureActive("rollback");
            try {
                adapter.rollbackTransaction(context.adapterContext);
                status = TransactionTypes.Status.ROLLED_BACK.wire();
                context.status = status;
            } catch (Exception e) {
                status = TransactionTypes.Status.ERROR.wire();
                context.status = status;
                throw DatabaseError.transactionError("Failed to rollback transaction: " + e.getMessage(), e);
            } finally {
                manager.cleanupTransaction(id);
            }
        }

        @Override
        public boolean isActive() {
            // Both statuses must be ACTIVE: this object's own field and the shared context's
            // field, which outside code can change.
            return TransactionTypes.Status.ACTIVE.wire().equals(status)
                    && TransactionTypes.Status.ACTIVE.wire().equals(context.status);
        }

        @Override
        public TransactionTypes.Savepoint savepoint(String name) {
            ensureActive("create savepoint");
            if (context.savepoints.containsKey(name)) {
                throw DatabaseError.transactionError(
                        "Savepoint '" + name + "' already exists in this transaction");
            }
            // The adapter is called before the savepoint is recorded, so an adapter failure
            // records nothing.
            adapter.createSavepoint(context.adapterContext, name);
            Savepoint sp = new Savepoint(name, this);
            context.savepoints.put(name, sp);
            return sp;
        }

        @Override
        public Object client() { return context.client; }

        private void ensureActive(String op) {
            if (!isActive()) {
                // The message shows the context status, which can differ from this object's own
                // status field.
                throw DatabaseError.transactionError("Cannot " + op + " transaction: transaction is " + status());
            }
        }
    }

    /** Concrete Savepoint implementation. */
    private static final class Savepoint implements TransactionTypes.Savepoint {
        private final String name;
        private final Tx tx;
        /**
         * Release and rollback are each one-shot; either flag set makes both methods throw.
         */
        private volatile boolean released;
        private volatile boolean rolledBack;

        private Savepoint(String name, Tx tx) {
            this.name = name;
            this.tx = tx;
        }

        @Override public String name() { return name; }

        @Override
        public void release() {
            if (released) {
                throw DatabaseError.transactionError("Savepoint '" + name + "' has already been released");
            }
            if (rolledBack) {
                throw DatabaseError.transactionError("Savepoint '" + name + "' has already been rolled back");
            }
            tx.adapter.releaseSavepoint(tx.context.adapterContext, name);
            // Set only after the adapter call succeeds, so a failed release can be retried.
            released = true;
            tx.context.savepoints.remove(name);
        }

        @Override
        public void rollback() {
            if (released) {
                throw DatabaseError.transactionError("Savepoint '" + name + "' has already been released");
            }
            if (rolledBack) {
                throw DatabaseError.transactionError("Savepoint '" + name + "' has already been rolled back");
            }
            tx.adapter.rollbackToSavepoint(tx.context.adapterContext, name);
            // Set only after the adapter call succeeds; like release, removing the name lets a new
            // savepoint with that name be created.
            rolledBack = true;
            tx.context.savepoints.remove(name);
        }
    }
}
