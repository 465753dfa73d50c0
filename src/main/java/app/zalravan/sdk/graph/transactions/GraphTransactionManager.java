/*
 * Wraps a BaseGraphAdapter's begin, commit and rollback calls and keeps a registry of the
 * transactions it started, keyed by their string id. beginTransaction asks the adapter for a raw
 * map, copies it, fills in status and mode, registers that copy and hands the caller a second
 * copy. commitTransaction and rollbackTransaction look the id up, call the adapter with the
 * tracked copy, stamp a final status and drop the entry. executeTransaction chains these around a
 * callback, and every adapter call uses whichever adapter is set at that moment.
 */
package app.zalravan.sdk.graph.transactions;

import app.zalravan.sdk.graph.adapters.BaseGraphAdapter;
import app.zalravan.sdk.graph.utils.GraphError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin delegation layer over {@link BaseGraphAdapter} transaction contract that
 * also tracks the transactions it has begun.
 */
public class GraphTransactionManager {

    private static final Logger LOG = LoggerFactory.getLogger(GraphTransactionManager.class);

    private BaseGraphAdapter adapter;
    /**
     * Holds the manager's own copy of each transaction, keyed by String.valueOf of its "id";
     * status stamps written here never reach the copy the caller holds.
     */
    private final Map<String, Map<String, Object>> activeTransactions = new ConcurrentHashMap<>();

    public GraphTransactionManager(BaseGraphAdapter adapter) { this.adapter = adapter; }

    public void setAdapter(BaseGraphAdapter adapter) { this.adapter = adapter; }

    public <T> T executeTransaction(
            Function<Map<String, Object>, T> callback,
            Map<String, Object> options) {
        // Begin sits outside the try, so a failed begin propagates as-is and no rollback is
        // attempted.
        Map<String, Object> transaction = beginTransaction(options);
        try {
            T result = callback.apply(transaction);
            commitTransaction(transaction);
            return result;
        } catch (RuntimeException error) {
            try {
                // After a failed commit the id is already removed, so this call finds nothing and
                // returns without touching the adapter.
                rollbackTransaction(transaction);
            } catch (RuntimeException rollbackError) {
                LOG.debug("Rollback after graph transaction callback failure was swallowed: {}", rollbackError.toString(), rollbackError);
            }
            // Failures from the callback and from commit are both wrapped, so a commit failure
            // reads "Transaction failed: Failed to commit transaction: ...".
            throw GraphError.transactionError("Transaction failed: " + error.getMessage(), error);
        }
    }

    public Map<String, Object> beginTransaction(Map<String, Object> options) {
        if (adapter == null) {
            throw GraphError.configurationError("No adapter configured for transaction manager", null);
        }
        // A null options argument becomes an empty immutable map, so the adapter never receives
        // null.
        Map<String, Object> opts = options != null ? options : Map.of();
        Map<String, Object> raw = adapter.beginTransaction(opts);
        if (raw == null) {
            throw GraphError.transactionError("Adapter beginTransaction returned null", null);
        }
        // Copying lets the puts below work even when the adapter returned an immutable map, and
        // leaves the adapter's map untouched.
        Map<String, Object> transaction = new LinkedHashMap<>(raw);
        // Fill in status and mode when the adapter returned only its native fields.
        transaction.putIfAbsent("status", "active");
        // Mode comes from options only when the adapter set none; an option value of 5 is stored
        // as the string "5".
        Object modeOpt = opts.get("mode");
        if (modeOpt != null && !transaction.containsKey("mode")) {
            transaction.put("mode", String.valueOf(modeOpt));
        }
        // String.valueOf turns a missing or null id into the text "null", which is why that
        // literal is rejected along with the empty string.
        String id = String.valueOf(transaction.get("id"));
        if (id.isEmpty() || "null".equals(id)) {
            throw GraphError.transactionError("Adapter beginTransaction returned no id", null);
        }
        // A repeated id replaces the earlier entry.
        activeTransactions.put(id, transaction);
        return new LinkedHashMap<>(transaction);
    }

    public void commitTransaction(Map<String, Object> transaction) {
        // A null map or one without an id yields "", and an id mapped to null yields "null";
        // neither is ever registered, so both end in not found.
        String id = transactionId(transaction);
        Map<String, Object> tracked = activeTransactions.get(id);
        if (tracked == null) {
            throw GraphError.transactionError("Transaction " + id + " not found or already completed", null);
        }
        try {
            adapter.commitTransaction(tracked);
            tracked.put("status", "committed");
            activeTransactions.remove(id);
        } catch (RuntimeException error) {
            // Commit failed: attempt a best-effort rollback and mark the transaction failed.
            try {
                adapter.rollbackTransaction(tracked);
            } catch (RuntimeException rollbackError) {
                LOG.debug("Best-effort rollback after graph transaction commit failure was swallowed: {}", rollbackError.toString(), rollbackError);
            } finally {
                tracked.put("status", "failed");
                activeTransactions.remove(id);
            }
            throw GraphError.transactionError("Failed to commit transaction: " + error.getMessage(), error);
        }
    }

    public void rollbackTransaction(Map<String, Object> transaction) {
        String id = transactionId(transaction);
        Map<String, Object> tracked = activeTransactions.get(id);
        // Unknown or already completed ids are ignored here, unlike commit, which throws.
        if (tracked == null) return;
        try {
            adapter.rollbackTransaction(tracked);
        } catch (RuntimeException rollbackError) {
            LOG.debug("Graph transaction rollback failure was swallowed during cleanup: {}", rollbackError.toString(), rollbackError);
        } finally {
            // The finally block removes the entry even when the adapter's rollback threw.
            tracked.put("status", "rolled_back");
            activeTransactions.remove(id);
        }
    }

    public List<Map<String, Object>> getActiveTransactions() {
        return new ArrayList<>(activeTransactions.values());
    }

    public String getTransactionStatus(String transactionId) {
        // Completed transactions are removed, so this can only report "active" or null, never a
        // final status.
        return activeTransactions.containsKey(transactionId) ? "active" : null;
    }

    public boolean isTransactionActive(String transactionId) {
        return activeTransactions.containsKey(transactionId);
    }

    public boolean ownsTransaction(String transactionId) {
        return activeTransactions.containsKey(transactionId);
    }

    public void rollbackAll() {
        // Loops over a snapshot, so removals made by rollbackTransaction do not disturb the
        // iteration.
        for (Map<String, Object> tx : getActiveTransactions()) {
            rollbackTransaction(tx);
        }
        // Also drops entries registered by other threads while the loop ran, without rolling them
        // back.
        activeTransactions.clear();
    }

    private static String transactionId(Map<String, Object> transaction) {
        return String.valueOf(transaction != null ? transaction.getOrDefault("id", "") : "");
    }
}
