/*
 * Connects to Neo4j over Bolt and turns the adapter's map-based node, relationship, query, count
 * and transaction calls into Cypher run through one shared driver. connect builds that driver.
 * Most later calls check the connection first and then open a short-lived session for the call.
 * The exception is query, which runs inside a transaction held in openTransactions when one is
 * named. beginTransaction must come before commitTransaction or rollbackTransaction, which remove
 * the entry and close its session. disconnect rolls back whatever is still open and then closes
 * the driver. Results come back as plain maps built by nodeMapFromNeo and relationshipMapFromNeo.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;
import app.zalravan.sdk.graph.utils.GraphError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.driver.AccessMode;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Neo4j adapter over the official {@code org.neo4j.driver} Bolt client.
 */
public class Neo4jBoltGraphAdapter extends BaseGraphAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(Neo4jBoltGraphAdapter.class);
    /**
     * Replaced on each connect and set to null by disconnect; every session in this class is
     * opened from it.
     */
    private Driver driver;
    /**
     * Keyed by the "gtx_" id that beginTransaction returns; a concurrent map, so entries can be
     * added and removed from different threads without outside locking.
     */
    private final Map<String, BoltTx> openTransactions = new ConcurrentHashMap<>();

    /**
     * Keeps the session with its transaction, because the session must stay open until commit or
     * rollback and is closed right after.
     */
    private record BoltTx(Session session, Transaction transaction) {
    }

    /**
     * Features are added to the set inherited from the base adapter.
     */
    public Neo4jBoltGraphAdapter() {
        supportedFeatures.add(GraphTypes.GraphFeature.TRANSACTIONS);
        supportedFeatures.add(GraphTypes.GraphFeature.SCHEMA_INDEXES);
        supportedFeatures.add(GraphTypes.GraphFeature.FULL_TEXT_SEARCH);
    }

    /**
     * The check is case-insensitive and runs after trimming, so a value starting with " Neo4j+s"
     * lowercases to "neo4j+s" and matches, while an http scheme does not.
     */
    public static boolean isBoltConnection(Map<String, Object> options) {
        if (options == null || options.isEmpty())
            return false;
        // A non-null connectionUrl wins; uri is read only when connectionUrl is missing or null.
        final Object u = options.get("connectionUrl") != null ? options.get("connectionUrl") : options.get("uri");
        if (u == null)
            return false;
        final String s = String.valueOf(u).trim().toLowerCase();
        return s.startsWith("bolt") || s.startsWith("neo4j");
    }

    @Override
    protected GraphTypes.GraphType graphType() {
        return GraphTypes.GraphType.NEO4J;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        try {
            // Stored before validation so that sessionConfig can later read "database" from these
            // options.
            this.connectionOptions = options;
            // connectionUrl takes precedence over uri, and the empty-string default leads to the
            // configuration error below.
            final String uri = String.valueOf(options.getOrDefault("connectionUrl", options.getOrDefault("uri", "")))
                    .trim();
            if (uri.isEmpty()) {
                throw GraphError.configurationError("Neo4j Bolt connect requires connectionUrl or uri", null);
            }
            // A nested "auth" map takes precedence; when it is present, any top-level username and
            // password are ignored completely.
            String user = "neo4j";
            String pass = "neo4j";
            final Map<String, Object> authMap = options.get("auth") instanceof Map<?, ?> m ? (Map<String, Object>) m
                    : null;
            if (authMap != null) {
                if (authMap.get("username") != null)
                    user = String.valueOf(authMap.get("username"));
                if (authMap.get("password") != null)
                    pass = String.valueOf(authMap.get("password"));
            } else {
                if (options.get("username") != null)
                    user = String.valueOf(options.get("username"));
                if (options.get("password") != null)
                    pass = String.valueOf(options.get("password"));
            }
            // The previous driver is closed so that its connections are released; a failure there
            // is only logged, so reconnecting still goes ahead.
            if (this.driver != null) {
                try {
                    this.driver.close();
                } catch (Exception _e) {
                    LOG.debug("Bolt driver close before reconnect failed: {}", _e.toString(), _e);
                }
            }
            this.driver = GraphDatabase.driver(uri, AuthTokens.basic(user, pass));
            // Forces a round trip, so an unreachable host or bad credentials fail here rather than
            // on the first query; connected is set only after this succeeds.
            this.driver.verifyConnectivity();
            this.connected = true;
            this.connectionUrl = uri;
            return Map.of("connected", true, "type", graphType().wire());
        } catch (RuntimeException e) {
            this.connected = false;
            throw GraphError.connectionError("Failed to connect to Neo4j: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        try {
            final long t0 = System.currentTimeMillis();
            final String uri = String.valueOf(options.getOrDefault("connectionUrl", options.getOrDefault("uri", "")))
                    .trim();
            String user = "neo4j";
            String pass = "neo4j";
            final Map<String, Object> authMap = options.get("auth") instanceof Map<?, ?> m ? (Map<String, Object>) m
                    : null;
            if (authMap != null) {
                if (authMap.get("username") != null)
                    user = String.valueOf(authMap.get("username"));
                if (authMap.get("password") != null)
                    pass = String.valueOf(authMap.get("password"));
            }

            try (Driver testDriver = GraphDatabase.driver(uri, AuthTokens.basic(user, pass))) {
                testDriver.verifyConnectivity();
            }
            // Latency is the wall time for creating the driver plus verifying it; graphType is
            // reported with name(), whereas connect uses wire().
            return Map.of("success", true, "connected", true, "latency", System.currentTimeMillis() - t0,
                    "graphType", graphType().name());
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null", because Map.of
            // rejects null values.
            return Map.of("success", false, "connected", false, "error", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void disconnect() {
        // Rollback and close are caught separately, so one failing transaction does not stop the
        // rest from being cleaned up.
        openTransactions.values().forEach(bt -> {
            try {
                bt.transaction.rollback();
            } catch (Exception _e) {
                LOG.debug("Bolt transaction rollback during disconnect failed: {}", _e.toString(), _e);
            }
            try {
                bt.session.close();
            } catch (Exception _e) {
                LOG.debug("Bolt session close during disconnect failed: {}", _e.toString(), _e);
            }
        });
        openTransactions.clear();
        if (this.driver != null) {
            try {
                this.driver.close();
            } catch (Exception _e) {
                LOG.debug("Bolt driver close during disconnect failed: {}", _e.toString(), _e);
            }

            // Leaving the field null lets a later connect skip the close-before-reconnect step.
            this.driver = null;
        }
        this.connected = false;
    }

    private SessionConfig sessionConfig() {
        // Every per-call session, including read-only lookups such as findNodes, opens in write
        // mode.
        return sessionConfig(AccessMode.WRITE);
    }

    private SessionConfig sessionConfig(AccessMode mode) {
        // REASON: connectionOptions may be null before connect() populates it.
        String db = connectionOptions != null ? String.valueOf(connectionOptions.getOrDefault("database", "neo4j"))
                : "neo4j";
        // A blank value also falls back, so {"database": "  "} ends up as "neo4j".
        if (db.isBlank())
            db = "neo4j";
        return SessionConfig.builder().withDatabase(db).withDefaultAccessMode(mode).build();
    }

    /**
     * Each call gets a fresh session; callers close it with try-with-resources.
     */
    private Session newSession() {
        ensureConnected();
        // REASON: ensureConnected() guards non-null driver.
        return Objects.requireNonNull(this.driver).session(sessionConfig());
    }

    @Override
    public Map<String, Object> query(Map<String, Object> options) {
        // Runs inside the open transaction named by options "transaction" (a map with its "id"),
        // otherwise in its own auto-commit session.
        ensureConnected();
        // A missing "query" key sends an empty statement to the server.
        final String cypher = String.valueOf(options.getOrDefault("query", ""));
        // Parameter keys are turned into strings by mapCast; without a "params" map, an empty one
        // is sent.
        final Map<String, Object> params = options.get("params") instanceof Map<?, ?> m ? mapCast(m) : Map.of();
        final BoltTx bt = options.get("transaction") instanceof Map<?, ?> t ? openTransactions.get(String.valueOf(t.get("id"))) : null;
        // An id that names no open transaction is rejected rather than silently run in auto-commit
        // mode.
        if (bt == null && options.get("transaction") instanceof Map<?, ?> t)
            throw GraphError.transactionError("Unknown transaction " + t.get("id"), null);
        // The session is null when a transaction is used; try-with-resources skips null resources,
        // so the transaction's own session stays open.
        try (var session = bt == null ? newSession() : null) {
            final Result result = (bt == null ? session : bt.transaction).run(cypher, params);
            // Records are drained while the session is still open; the summary only echoes
            // "database" from these options.
            return Map.of("records", recordsToList(result), "summary", summaryStub(options));
        } catch (RuntimeException e) {
            throw GraphError.wrap(e, GraphTypes.GraphErrorType.QUERY_ERROR);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> createNode(Map<String, Object> node) {
        ensureConnected();
        // A "labels" list wins; "label" is used only when that list is empty or missing.
        List<String> labels = node.get("labels") instanceof List<?> ls ? (List<String>) ls : List.of();
        if (labels.isEmpty() && node.get("label") != null)
            labels = List.of(String.valueOf(node.get("label")));
        final var props = new LinkedHashMap<>(node);
        // Both label keys are removed so they do not end up as node properties; for example,
        // {"label":"Person","name":"Ann"} becomes "CREATE (n:Person) SET n += $props RETURN n"
        // with props {name: Ann}.
        props.remove("labels");
        props.remove("label");
        String cypher;
        if (labels.isEmpty()) {
            cypher = "CREATE (n) SET n += $props RETURN n";
        } else {
            final StringBuilder sb = new StringBuilder("CREATE (n");
            for (String lab : labels) {
                // Cypher parameters cannot supply labels, so each one is spliced into the text and
                // must first pass safeLabel; "Bad-Label" is rejected.
                if (!safeLabel(lab))
                    throw GraphError.validationError("Invalid label token: " + lab, null);
                sb.append(":").append(lab);
            }
            sb.append(") SET n += $props RETURN n");
            cypher = sb.toString();
        }
        try (var session = newSession()) {
            // single() expects exactly one row, which CREATE with RETURN yields.
            final var rec = session.run(cypher, Map.of("props", props)).single();
            return nodeMapFromNeo(rec.get("n").asNode());
        } catch (RuntimeException e) {
            throw GraphError.wrap(e, GraphTypes.GraphErrorType.QUERY_ERROR);
        }
    }

    @Override
    public List<Map<String, Object>> findNodes(Map<String, Object> where) {
        ensureConnected();
        // The limit defaults to 1000 and is clamped to 1..100000, so 0 becomes 1 and 250000
        // becomes 100000; as an int, it can be concatenated into the text.
        int limit = 1000;
        if (where != null && where.get("limit") instanceof Number n)
            limit = Math.max(1, Math.min(100000, n.intValue()));
        // The id matches either a stored "id" property or the element id, "labels" keeps nodes
        // carrying any one of them, and every other key must equal the property of that name.
        final Map<String, Object> props = where != null ? new HashMap<>(where) : new HashMap<>();
        props.remove("limit");
        final Map<String, Object> params = new HashMap<>();
        // remove returns null for an absent key, which makes "$id IS NULL" true and turns that
        // filter off.
        params.put("id", props.remove("id"));
        params.put("labels", props.remove("labels"));
        // With no other keys left, all() over an empty key list is true and matches every node.
        params.put("props", props);
        final String cypher = "MATCH (n) WHERE all(k IN keys($props) WHERE n[k] = $props[k])"
                + " AND ($id IS NULL OR n.id = $id OR elementId(n) = $id)"
                + " AND ($labels IS NULL OR any(l IN $labels WHERE l IN labels(n))) RETURN n LIMIT " + limit;
        try (var session = newSession()) {
            final Result result = session.run(cypher, params);
            final List<Map<String, Object>> out = new ArrayList<>();
            while (result.hasNext()) {
                out.add(nodeMapFromNeo(result.next().get("n").asNode()));
            }
            return out;
        }
    }

    @Override
    public Map<String, Object> createRelationship(Map<String, Object> relationship) {
        ensureConnected();
        // A missing type defaults to REL; it is spliced into the Cypher text, so it must pass
        // safeLabel.
        final String type = String.valueOf(relationship.getOrDefault("type", "REL"));
        if (!safeLabel(type))
            throw GraphError.validationError("Invalid relationship type: " + type, null);
        // The alias chain decides the endpoint: startNodeId is used if the key exists (even if
        // mapped to null), else "from", else "source"; the end node follows the same order.
        final Object sid = relationship.containsKey("startNodeId") ? relationship.get("startNodeId")
                : relationship.getOrDefault("from", relationship.get("source"));
        final Object tid = relationship.containsKey("endNodeId") ? relationship.get("endNodeId")
                : relationship.getOrDefault("to", relationship.get("target"));
        // Routing keys are stripped, so only the remaining entries, including any "id", become
        // relationship properties.
        final var props = new LinkedHashMap<>(relationship);
        for (String k : List.of("type", "startNodeId", "endNodeId", "from", "to", "source", "target", "labels",
                "label")) {
            props.remove(k);
        }
        // MATCH (a),(b) pairs every matching start node with every matching end node, so ids
        // shared by several nodes create several relationships. If nothing matches, no row comes
        // back, and single() throws an error that is wrapped as QUERY_ERROR.
        final String cypher = "MATCH (a),(b) WHERE (a.id = $sid OR elementId(a) = $sid) AND (b.id = $tid OR elementId(b) = $tid) CREATE (a)-[r:"
                + type + "]->(b) SET r += $props RETURN r";
        // Both endpoint ids must be non-null, since Map.of rejects null values.
        final Map<String, Object> qp = Map.of("sid", sid, "tid", tid, "props", props);
        try (var session = newSession()) {
            final var rec = session.run(cypher, qp).single();
            return relationshipMapFromNeo(rec.get("r").asRelationship());
        } catch (RuntimeException e) {
            throw GraphError.wrap(e, GraphTypes.GraphErrorType.QUERY_ERROR);
        }
    }

    @Override
    public List<Map<String, Object>> findRelationships(Map<String, Object> where) {
        ensureConnected();
        int limit = 1000;
        if (where != null && where.get("limit") instanceof Number n)
            limit = Math.max(1, Math.min(100000, n.intValue()));
        // "id", "startNodeId" and "endNodeId" match a stored "id" property or the element id,
        // "type" the relationship type, and every other key the property of that name.
        final Map<String, Object> props = where != null ? new HashMap<>(where) : new HashMap<>();
        props.remove("limit");
        final Map<String, Object> params = new HashMap<>();
        params.put("id", props.remove("id"));
        // The type is compared as a parameter here, so unlike createRelationship it needs no
        // safeLabel check.
        params.put("type", props.remove("type"));
        params.put("sid", props.remove("startNodeId"));
        params.put("tid", props.remove("endNodeId"));
        params.put("props", props);
        // The pattern is directed, so startNodeId filters the tail node and endNodeId the head
        // node.
        final String cypher = "MATCH (a)-[r]->(b) WHERE all(k IN keys($props) WHERE r[k] = $props[k])"
                + " AND ($id IS NULL OR r.id = $id OR elementId(r) = $id) AND ($type IS NULL OR type(r) = $type)"
                + " AND ($sid IS NULL OR a.id = $sid OR elementId(a) = $sid)"
                + " AND ($tid IS NULL OR b.id = $tid OR elementId(b) = $tid) RETURN r LIMIT " + limit;
        try (var session = newSession()) {
            final Result result = session.run(cypher, params);
            final List<Map<String, Object>> out = new ArrayList<>();
            while (result.hasNext()) {
                out.add(relationshipMapFromNeo(result.next().get("r").asRelationship()));
            }
            return out;
        }
    }

    @Override
    public Map<String, Object> updateNode(Object id, Map<String, Object> set) {
        // "+=" merges the given properties into the node and leaves others untouched. Because the
        // id is matched against both the stored "id" and the element id, several nodes sharing a
        // stored id are all updated.
        return write("MATCH (n) WHERE n.id = $id OR elementId(n) = $id SET n += $props RETURN count(n) AS c", id, set,
                "updated");
    }

    @Override
    public Map<String, Object> deleteNode(Object id) {
        // DETACH DELETE removes the node's relationships along with it; c counts the matched rows.
        return write("MATCH (n) WHERE n.id = $id OR elementId(n) = $id DETACH DELETE n RETURN count(n) AS c", id,
                Map.of(), "deleted");
    }

    @Override
    public Map<String, Object> updateRelationship(Object id, Map<String, Object> set) {
        return write("MATCH ()-[r]->() WHERE r.id = $id OR elementId(r) = $id SET r += $props RETURN count(r) AS c", id,
                set, "updated");
    }

    @Override
    public Map<String, Object> deleteRelationship(Object id) {
        return write("MATCH ()-[r]->() WHERE r.id = $id OR elementId(r) = $id DELETE r RETURN count(r) AS c", id,
                Map.of(), "deleted");
    }

    /**
     * Runs one of the writes above and reports the number of matched elements under the given key.
     */
    private Map<String, Object> write(String cypher, Object id, Map<String, Object> set, String key) {
        // Shared by the four update and delete methods, which supply Cypher that returns a single
        // count column c.
        ensureConnected();
        // A HashMap accepts a null id, unlike Map.of; a null id matches no element, so the result
        // reports 0.
        final Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("props", set);
        try (var session = newSession()) {
            // count() always yields one row, so single() succeeds even when nothing matched and
            // the caller sees 0.
            return Map.of(key, session.run(cypher, params).single().get("c").asInt());
        } catch (RuntimeException e) {
            throw GraphError.wrap(e, GraphTypes.GraphErrorType.QUERY_ERROR);
        }
    }

    @Override
    public Map<String, Object> beginTransaction(Map<String, Object> options) {
        ensureConnected();
        final AccessMode mode = readAccessMode(options);
        // The session is opened directly with the requested mode, because newSession always uses
        // write mode.
        final var session = Objects.requireNonNull(this.driver).session(sessionConfig(mode));
        final Transaction tx;
        try {
            tx = session.beginTransaction();
        } catch (RuntimeException e) {
            // If the transaction cannot start, the session is closed before rethrowing so that it
            // is not left open.
            session.close();
            throw e;
        }
        // A random UUID makes ids unique across calls; callers pass it back inside a map under
        // "id".
        final String id = "gtx_" + UUID.randomUUID();
        openTransactions.put(id, new BoltTx(session, tx));
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("status", "active");
        result.put("mode", mode == AccessMode.READ ? "read" : "write");
        return result;
    }

    @Override
    public void commitTransaction(Map<String, Object> transaction) {
        // A null map or a missing id becomes an empty string, which is never a stored key, so it
        // ends in the unknown-transaction error.
        final String id = String.valueOf(transaction != null ? transaction.getOrDefault("id", "") : "");
        // The entry is removed before commit, so the id is gone whether or not the commit succeeds
        // and cannot be used again.
        final BoltTx bt = openTransactions.remove(id);
        if (bt == null)
            throw GraphError.transactionError("Unknown transaction " + id, null);
        try {
            bt.transaction.commit();
        } catch (RuntimeException error) {
            throw GraphError.transactionError("Bolt commit failed: " + error.getMessage(), error);
        } finally {
            try {
                bt.session.close();
            } catch (Exception _e) {
                LOG.debug("Bolt session close after commit failed: {}", _e.toString(), _e);
            }
        }
    }

    @Override
    public void rollbackTransaction(Map<String, Object> transaction) {
        final String id = String.valueOf(transaction != null ? transaction.getOrDefault("id", "") : "");
        final BoltTx bt = openTransactions.remove(id);
        // An unknown or already finished id just returns, so repeated rollbacks do no harm.
        if (bt == null)
            return;
        try {
            bt.transaction.rollback();
        } catch (RuntimeException _e) {
            LOG.debug("Bolt transaction rollback (idempotent path) ignored: {}", _e.toString(), _e);
        } finally {
            try {
                bt.session.close();
            } catch (Exception _e) {
                LOG.debug("Bolt session close after rollback failed: {}", _e.toString(), _e);
            }
        }
    }

    private static AccessMode readAccessMode(Map<String, Object> options) {
        if (options == null)
            return AccessMode.WRITE;
        final Object mode = options.get("mode");
        if (mode == null)
            return AccessMode.WRITE;
        // Only "read" in any letter case selects READ; any other value, such as "r", gives WRITE.
        return "read".equalsIgnoreCase(String.valueOf(mode)) ? AccessMode.READ : AccessMode.WRITE;
    }

    @Override
    public Map<String, Object> getStatistics() {
        ensureConnected();
        try (var session = newSession()) {
            // OPTIONAL MATCH keeps a row (count 0) when the graph has no relationships.
            final var rec = session.run(
                    "MATCH (n) WITH count(n) AS nc OPTIONAL MATCH ()-[r]->() WITH nc, count(r) AS rc RETURN nc, rc")
                    .single();
            final long nc = rec.get("nc").asLong();
            final long rc = rec.get("rc").asLong();
            // The per-label and per-type breakdowns are always returned as empty maps.
            return Map.of("nodeCount", nc, "relationshipCount", rc, "nodesByLabel", Map.of(), "relationshipsByType",
                    Map.of());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> countNodes(Map<String, Object> options) {
        ensureConnected();
        final Map<String, Object> opts = options != null ? options : Map.of();
        // Labels are chained as a conjunction: ["A","B"] builds "MATCH (n:A:B) RETURN count(n) AS
        // c", which counts only nodes carrying both labels.
        final List<String> labels = opts.get("labels") instanceof List<?> lf ? (List<String>) lf : List.of();
        final StringBuilder cypher = new StringBuilder("MATCH (n");
        if (!labels.isEmpty()) {
            for (String lab : labels) {
                if (!safeLabel(lab))
                    throw GraphError.validationError("Invalid label: " + lab, null);
                cypher.append(":").append(lab);
            }
        }
        cypher.append(") RETURN count(n) AS c");
        try (var session = newSession()) {
            final long c = session.run(cypher.toString()).single().get("c").asLong();
            return Map.of("count", c);
        }
    }

    @Override
    public Map<String, Object> findNodeById(Object id) {
        ensureConnected();
        try (var session = newSession()) {
            final Result result = session.run("MATCH (n) WHERE n.id = $id OR elementId(n) = $id RETURN n LIMIT 1",
                    Map.of("id", id));
            if (!result.hasNext())
                return Collections.singletonMap("node", null);
            return Map.of("node", nodeMapFromNeo(result.next().get("n").asNode()));
        }
    }

    @Override
    public Map<String, Object> findRelationshipById(Object id) {
        ensureConnected();
        try (var session = newSession()) {
            final Result result = session.run("MATCH ()-[r]->() WHERE r.id = $id OR elementId(r) = $id RETURN r LIMIT 1",
                    Map.of("id", id));
            if (!result.hasNext())
                return Collections.singletonMap("relationship", null);
            return Map.of("relationship", relationshipMapFromNeo(result.next().get("r").asRelationship()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> countRelationships(Map<String, Object> options) {
        ensureConnected();
        final Map<String, Object> opts = options != null ? options : Map.of();
        final List<String> types = opts.get("types") instanceof List<?> tf ? (List<String>) tf : List.of();
        String cypher;
        if (types.isEmpty()) {
            cypher = "MATCH ()-[r]->() RETURN count(r) AS c";
        } else {
            // Types are joined with "|" as alternatives: ["KNOWS","LIKES"] builds "MATCH
            // ()-[r:KNOWS|LIKES]->()", which counts relationships of either type.
            final StringBuilder sb = new StringBuilder("MATCH ()-[r");
            if (!types.isEmpty()) {
                sb.append(":");
                for (int i = 0; i < types.size(); i++) {
                    if (i > 0)
                        sb.append("|");
                    if (!safeLabel(types.get(i)))
                        throw GraphError.validationError("Invalid rel type", null);
                    sb.append(types.get(i));
                }
            }
            sb.append("]->() RETURN count(r) AS c");
            cypher = sb.toString();
        }
        try (var session = newSession()) {
            final long c = session.run(cypher).single().get("c").asLong();
            return Map.of("count", c);
        }
    }

    private static boolean safeLabel(String lab) {
        // Accepts "_x1" and "Person", and rejects "1x", "a b" and the empty string, so only
        // identifier-like tokens reach the Cypher text.
        return lab != null && lab.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    private static Map<String, Object> mapCast(Map<?, ?> m) {
        final Map<String, Object> out = new HashMap<>();
        for (var e : m.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null", and keys that map to
            // the same text overwrite one another.
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    private static Map<String, Object> summaryStub(Map<String, Object> options) {
        final Map<String, Object> summary = new LinkedHashMap<>();
        // Reads "database" from the query options, not the connection options, so it can differ
        // from the database that actually ran the query.
        summary.put("database",
                String.valueOf(options != null ? options.getOrDefault("database", "neo4j") : "neo4j"));
        return summary;
    }

    private static List<Object> recordsToList(Result result) {
        final List<Object> rows = new ArrayList<>();
        while (result.hasNext()) {
            final org.neo4j.driver.Record rec = result.next();
            // Each row becomes a map from column name to value, and the whole result is consumed
            // here.
            rows.add(rec.asMap());
        }
        return rows;
    }

    private static Map<String, Object> nodeMapFromNeo(Node n) {
        final Map<String, Object> props = new LinkedHashMap<>(n.asMap());
        // Labels overwrite any stored "labels" property; a stored "id" is kept, and only a node
        // without one gets its element id.
        props.put("labels", n.labels());
        props.putIfAbsent("id", n.elementId());
        return props;
    }

    private static Map<String, Object> relationshipMapFromNeo(Relationship r) {
        final Map<String, Object> props = new LinkedHashMap<>(r.asMap());
        // The type and endpoint ids always overwrite stored properties with the same names, but a
        // stored "id" property wins over the element id.
        props.putIfAbsent("id", r.elementId());
        props.put("type", r.type());
        props.put("startNodeId", r.startNodeElementId());
        props.put("endNodeId", r.endNodeElementId());
        return props;
    }
}
