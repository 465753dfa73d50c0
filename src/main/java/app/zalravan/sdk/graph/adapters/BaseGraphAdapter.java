/*
 * Abstract base that every graph adapter extends, holding connection state and a feature set. Core
 * operations are abstract, while optional ones throw an unsupported-operation GraphError naming
 * the backend via graphType().wire() until a subclass overrides them. Subclasses run work through
 * executeWithRetry. On connection-type failures it calls attemptReconnect, which replays the
 * stored connectionOptions through the subclass's own disconnect() and connect(), then backs off
 * and retries. Nothing here assigns connected or connectionOptions, so a subclass's connect() must
 * set them before ensureConnected passes or a reconnect can work.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;
import app.zalravan.sdk.graph.utils.GraphError;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base for graph adapters. Connection state, the
 * retry-with-reconnect helpers, and {@link GraphError} wrapping are all
 * shared here; concrete adapters implement {@link #graphType()} and the
 * abstract core operations ({@link #connect}, {@link #testConnection},
 * {@link #disconnect}, node and relationship creation, lookup, update and delete).
 *
 * <p>Capability-gated operations (transactions, traversal, graph algorithms,
 * search, schema management) throw an unsupported-operation
 * {@link GraphError} by default; concrete adapters override the ones they
 * support.
 */
public abstract class BaseGraphAdapter {

  /**
   * Used only to log a failed disconnect during a reconnect at debug level.
   */
  private static final Logger LOG = LoggerFactory.getLogger(BaseGraphAdapter.class);

  /**
   * Read by isConnected, ensureConnected and by a thread waiting out another thread's reconnect;
   * no code in this class sets it.
   */
  protected boolean connected = false;
  protected String connectionUrl = "";
  /**
   * Replayed unchanged to connect() on reconnect; while null, attemptReconnect refuses with
   * IllegalStateException.
   */
  protected Map<String, Object> connectionOptions;
  /**
   * Retries after the first try, so the default of 2 allows up to three calls of the operation.
   */
  protected int maxRetries = 2;
  /**
   * Guarded by reconnectLock so that only one thread at a time runs the disconnect-then-connect
   * sequence.
   */
  private boolean reconnecting = false;
  private final Object reconnectLock = new Object();

  /**
   * Subclasses fill this set; callers see it only through the read-only view below or
   * supportsFeature.
   */
  protected final Set<GraphTypes.GraphFeature> supportedFeatures = new HashSet<>();

  protected abstract GraphTypes.GraphType graphType();

  public boolean isConnected() { return connected; }
  public GraphTypes.GraphType getGraphType() { return graphType(); }
  public boolean supportsFeature(GraphTypes.GraphFeature feature) { return supportedFeatures.contains(feature); }
  /**
   * Unmodifiable view rather than a copy, so features a subclass adds later still show through,
   * but callers cannot change the set.
   */
  public Set<GraphTypes.GraphFeature> getSupportedFeatures() { return Collections.unmodifiableSet(supportedFeatures); }

  // ─── Abstract core (every adapter implements) ──────────────────────────
  public abstract Map<String, Object> connect(Map<String, Object> options);
  public abstract Map<String, Object> testConnection(Map<String, Object> options);
  public abstract void disconnect();
  public abstract Map<String, Object> createNode(Map<String, Object> options);
  public abstract List<Map<String, Object>> findNodes(Map<String, Object> options);
  public abstract Map<String, Object> createRelationship(Map<String, Object> options);
  public abstract List<Map<String, Object>> findRelationships(Map<String, Object> options);
  public abstract Map<String, Object> updateNode(Object id, Map<String, Object> set);
  public abstract Map<String, Object> deleteNode(Object id);
  public abstract Map<String, Object> updateRelationship(Object id, Map<String, Object> set);
  public abstract Map<String, Object> deleteRelationship(Object id);

  // ─── Capability-gated operations. Default: throw unsupported. ──────────
  public Map<String, Object> beginTransaction(Map<String, Object> options) {
    // Every default below throws the same way with its own feature label, so a subclass supports a
    // capability simply by overriding the method.
    throw GraphError.unsupportedOperationError("Transactions", graphType().wire());
  }
  public void commitTransaction(Map<String, Object> transaction) {
    throw GraphError.unsupportedOperationError("Transactions", graphType().wire());
  }
  public void rollbackTransaction(Map<String, Object> transaction) {
    throw GraphError.unsupportedOperationError("Transactions", graphType().wire());
  }
  public Map<String, Object> query(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("Raw query", graphType().wire());
  }
  public Map<String, Object> traverse(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("Traversal", graphType().wire());
  }
  public Map<String, Object> getStatistics() {
    throw GraphError.unsupportedOperationError("Statistics", graphType().wire());
  }
  public Map<String, Object> listLabels() {
    throw GraphError.unsupportedOperationError("Label listing", graphType().wire());
  }
  public Map<String, Object> listRelationshipTypes() {
    throw GraphError.unsupportedOperationError("Relationship type listing", graphType().wire());
  }
  public Map<String, Object> listIndexes() {
    throw GraphError.unsupportedOperationError("Index listing", graphType().wire());
  }
  public Map<String, Object> listConstraints() {
    throw GraphError.unsupportedOperationError("Constraint listing", graphType().wire());
  }
  public Map<String, Object> shortestPath(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("shortestPath", graphType().wire());
  }
  public Map<String, Object> allPaths(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("allPaths", graphType().wire());
  }
  public Map<String, Object> getNeighborhood(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("getNeighborhood", graphType().wire());
  }
  public Map<String, Object> findConnectedComponents(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("findConnectedComponents", graphType().wire());
  }
  public Map<String, Object> fullTextSearch(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("fullTextSearch", graphType().wire());
  }
  public Map<String, Object> vectorSearch(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("vectorSearch", graphType().wire());
  }
  public Map<String, Object> findNodeById(Object id) {
    throw GraphError.unsupportedOperationError("findNodeById", graphType().wire());
  }
  public Map<String, Object> findRelationshipById(Object id) {
    throw GraphError.unsupportedOperationError("findRelationshipById", graphType().wire());
  }
  public Map<String, Object> addLabels(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("addLabels", graphType().wire());
  }
  public Map<String, Object> removeLabels(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("removeLabels", graphType().wire());
  }
  public Map<String, Object> setLabels(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("setLabels", graphType().wire());
  }
  public Map<String, Object> countNodes(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("countNodes", graphType().wire());
  }
  public Map<String, Object> countRelationships(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("countRelationships", graphType().wire());
  }
  public Map<String, Object> createNodeIndex(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("createNodeIndex", graphType().wire());
  }
  public Map<String, Object> createNodeConstraint(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("createNodeConstraint", graphType().wire());
  }
  public Map<String, Object> createRelationshipIndex(Map<String, Object> options) {
    throw GraphError.unsupportedOperationError("createRelationshipIndex", graphType().wire());
  }
  public Map<String, Object> dropIndex(String indexName) {
    throw GraphError.unsupportedOperationError("dropIndex", graphType().wire());
  }
  public Map<String, Object> dropConstraint(String constraintName) {
    throw GraphError.unsupportedOperationError("dropConstraint", graphType().wire());
  }

  // ─── Shared lifecycle helpers ──────────────────────────────────────────

  protected <T> T executeWithRetry(Callable<T> operation) { return executeWithRetry(operation, maxRetries); }

  /**
   * Loops attempt = 0..retries. A non-connection error is wrapped and thrown at once with no
   * retry. A connection error triggers a reconnect and a sleep, then another try. With retries 2
   * and three connection failures, it reconnects twice, sleeps 500 ms and then 1000 ms, and on the
   * third failure throws it as QUERY_ERROR.
   */
  protected <T> T executeWithRetry(Callable<T> operation, int retries) {
    Exception lastError = null;
    for (int attempt = 0; attempt <= retries; attempt++) {
      try {
        return operation.call();
      } catch (Exception error) {
        lastError = error;
        boolean conn = isConnectionError(error);
        // On the final attempt even a connection error takes the else branch, so the caller gets
        // QUERY_ERROR rather than CONNECTION_ERROR.
        if (conn && attempt != retries) {
          // A failed reconnect ends the loop; the original operation error, not the reconnect
          // exception, is reported as CONNECTION_ERROR.
          try { attemptReconnect(); } catch (Exception ignored) {
            throw GraphError.wrap(lastError, GraphTypes.GraphErrorType.CONNECTION_ERROR);
          }
          // Linear backoff of 500 ms times (attempt + 1), which gives 500 ms after the first
          // failure and 1000 ms after the second.
          try { Thread.sleep(500L * (attempt + 1)); } catch (InterruptedException ie) {
            // Restores the interrupt flag before giving up, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw GraphError.wrap(lastError, GraphTypes.GraphErrorType.QUERY_ERROR);
          }
        } else {
          throw GraphError.wrap(error, GraphTypes.GraphErrorType.QUERY_ERROR);
        }
      }
    }
    // The last iteration always returns or throws, so control reaches this point only when retries
    // is negative, with lastError still null.
    throw GraphError.wrap(lastError, GraphTypes.GraphErrorType.QUERY_ERROR);
  }

  /**
   * Compares the reflected error code exactly and case-sensitively against fixed names. It also
   * searches the lower-cased message for fixed phrases. For example, "Connection refused by peer"
   * becomes "connection refused by peer" and matches. A null error yields an empty code and
   * message and returns false.
   */
  protected boolean isConnectionError(Throwable error) {
    String code = extractErrorCode(error);
    String message = error != null && error.getMessage() != null ? error.getMessage().toLowerCase() : "";
    return "ECONNRESET".equals(code)
      || "ETIMEDOUT".equals(code)
      || "ENOTFOUND".equals(code)
      || "ECONNREFUSED".equals(code)
      || "EPIPE".equals(code)
      || "ServiceUnavailable".equals(code)
      || "SessionExpired".equals(code)
      || message.contains("connection terminated")
      || message.contains("connection timeout")
      || message.contains("connection refused")
      || message.contains("connection lost")
      || message.contains("connection closed")
      || message.contains("socket hang up")
      || message.contains("econnreset")
      || message.contains("network error")
      || message.contains("session expired")
      || message.contains("service unavailable")
      || message.contains("no longer valid")
      || message.contains("pool is closed");
  }

  /**
   * The first caller marks reconnecting inside the lock and performs the reconnect outside it, so
   * a slow connect() does not hold the lock. Concurrent callers instead wait one second and
   * succeed only if connected has become true by then.
   */
  protected void attemptReconnect() {
    boolean alreadyReconnecting;
    synchronized (reconnectLock) {
      alreadyReconnecting = reconnecting;
      if (!alreadyReconnecting) {
        // Checked inside the lock before the flag is set, so this refusal leaves reconnecting
        // false.
        if (connectionOptions == null) {
          throw new IllegalStateException("Cannot reconnect: no connection options available");
        }
        reconnecting = true;
      }
    }
    if (alreadyReconnecting) {
      // Even when interrupted, the waiting thread still checks connected instead of failing
      // immediately.
      try { Thread.sleep(1000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
      if (connected) return;
      throw new IllegalStateException("Reconnection already in progress");
    }
    try {
      // A failing disconnect is only logged, so connect() is still attempted on a possibly
      // half-closed connection.
      try { disconnect(); } catch (Exception e) {
        LOG.debug("Graph adapter disconnect during reconnect failed: {}", e.toString(), e);
      }
      connect(connectionOptions);
    } finally {
      // Cleared in finally so that a connect() that throws still allows later reconnect attempts;
      // its exception propagates to executeWithRetry.
      synchronized (reconnectLock) { reconnecting = false; }
    }
  }

  /**
   * Guard for subclass operations; it depends only on the connected flag and throws a connection
   * GraphError with no cause.
   */
  protected void ensureConnected() {
    if (!connected) {
      throw GraphError.connectionError("Not connected to the graph database. Call connect() first.", null);
    }
  }

  /**
   * getMethod finds only a public no-arg getCode, inherited ones included. Any lookup or
   * invocation failure yields "". A non-string code is turned into text by String.valueOf, so a
   * numeric 503 becomes "503" and matches none of the named codes.
   */
  private static String extractErrorCode(Throwable error) {
    if (error == null) return "";
    try {
      Method m = error.getClass().getMethod("getCode");
      Object code = m.invoke(error);
      return code != null ? String.valueOf(code) : "";
    } catch (Exception ignored) { /* fall through */ }
    return "";
  }
}
