package app.zalravan.sdk.graph;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.graph.adapters.Neo4jBoltGraphAdapter;
import app.zalravan.sdk.graph.types.GraphTypes;
import app.zalravan.sdk.graph.utils.GraphError;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Graph jobs through {@code zalravan.graphs()}: the default in-memory adapter, Bolt selection from a
 * bootstrapped connection_url, and dispatch onto the Redis job queue.
 */
class GraphJobsTest {

    private String product;
    private GraphService g;

    @BeforeEach
    void setUp() {
        // A new product for each test keeps graphs, actions and jobs apart.
        product = TestPlatform.newProduct(TestPlatform.client("gv-boot", "dev"), "dev");
        Zalravan z = TestPlatform.client(product, "dev");
        g = z.graphs();
        // No type and no connection_url, so the adapter is chosen without any server address.
        g.create(Map.of("tag", "social", "name", "Social", "envs", List.of(Map.of("slug", "dev"))), product);
        g.connect(Map.of("graph", "social"));
    }

    private void node(String id, String label, String name) {
        // Node with one label and a name property; the id is given by the caller.
        g.createNode(Map.of("graph", "social", "node", Map.of("id", id, "labels", List.of(label), "name", name)));
    }

    private void rel(String id, String type, String from, String to) {
        // Directed relationship from the start node to the end node.
        g.createRelationship(Map.of("graph", "social", "relationship",
                Map.of("id", id, "type", type, "startNodeId", from, "endNodeId", to)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> result, String key) {
        return (List<Map<String, Object>>) result.get(key);
    }

    @Test
    void nodeAndRelationshipCrud() {
        node("a", "Person", "Ann");
        node("b", "Person", "Bob");
        List<Map<String, Object>> bobs = list(g.findNodes(Map.of("graph", "social", "where", Map.of("name", "Bob"))), "nodes");
        assertEquals(List.of("b"), bobs.stream().map(n -> n.get("id")).toList());

        // One node matched, so one node was updated.
        assertEquals(1, g.updateNode(Map.of("graph", "social", "id", "a", "set", Map.of("age", 30))).get("updated"));
        // Here age reads back as Integer 30, where Neo4j gives a Long.
        assertEquals(30, list(g.findNodes(Map.of("graph", "social", "where", Map.of("id", "a"))), "nodes").get(0).get("age"));
        // mergeNode updates an existing node and creates a missing one
        assertEquals(true, g.mergeNode(Map.of("graph", "social", "id", "a", "set", Map.of("age", 31))).get("merged"));
        // Node c does not exist yet, so merge creates it from "node".
        g.mergeNode(Map.of("graph", "social", "id", "c", "node", Map.of("id", "c", "name", "Cy")));
        // a, b and the merged c.
        assertEquals(3, list(g.findNodes(Map.of("graph", "social")), "nodes").size());

        rel("r1", "KNOWS", "a", "b");
        rel("r2", "LIKES", "a", "c");
        List<Map<String, Object>> knows = list(g.findRelationships(Map.of("graph", "social", "where", Map.of("type", "KNOWS"))), "relationships");
        assertEquals(List.of("r1"), knows.stream().map(r -> r.get("id")).toList());
        assertEquals(1, g.updateRelationship(Map.of("graph", "social", "id", "r1", "set", Map.of("since", 2020))).get("updated"));
        assertEquals(1, g.deleteRelationship(Map.of("graph", "social", "id", "r2")).get("deleted"));
        assertEquals(1, g.deleteNode(Map.of("graph", "social", "id", "c")).get("deleted"));
        assertEquals(2, list(g.findNodes(Map.of("graph", "social")), "nodes").size());
        // After r2 is deleted, r1 is the only relationship left and carries since 2020.
        assertEquals(2020, list(g.findRelationships(Map.of("graph", "social")), "relationships").get(0).get("since"));
    }

    @Test
    void queryTraversalAndAnalytics() {
        node("a", "Person", "Ann");
        node("b", "Person", "Bob");
        node("c", "City", "Oslo");
        node("d", "Person", "Dee");
        rel("r1", "KNOWS", "a", "b");
        rel("r2", "LIVES_IN", "b", "c");
        // Edges: a→b KNOWS, b→c LIVES_IN, a→d KNOWS.
        rel("r3", "KNOWS", "a", "d");

        // MATCH (n) RETURN n yields one record per node, 4 in total.
        assertEquals(4, list(g.query("MATCH (n) RETURN n", Map.of()), "records").size());
        Map<String, Object> trav = g.traverse(Map.of("graph", "social", "startNodeId", "a", "maxDepth", 1));
        // Depth 1 from a includes a itself at depth 0 plus b and d.
        assertEquals(List.of("a", "b", "d"), list(trav, "nodes").stream().map(n -> n.get("id")).toList());
        // minDepth 1 drops the start node.
        assertEquals(List.of("b", "d"), list(g.traverse(Map.of("graph", "social", "startNodeId", "a", "maxDepth", 1, "minDepth", 1)), "nodes")
                .stream().map(n -> n.get("id")).toList());
        assertEquals(List.of("c"), list(g.findNodes(Map.of("graph", "social", "labels", List.of("City"))), "nodes").stream().map(n -> n.get("id")).toList());
        // A "limit" inside where acts as a row limit and keeps only the first node, a.
        assertEquals(List.of("a"), list(g.findNodes(Map.of("graph", "social", "where", Map.of("limit", 1))), "nodes").stream().map(n -> n.get("id")).toList());
        assertEquals(2, list(g.findRelationships(Map.of("graph", "social", "where", Map.of("limit", 2))), "relationships").size());
        // a→b→c is two hops, so the length is 2.
        Map<String, Object> path = g.shortestPath(Map.of("graph", "social", "startNodeId", "a", "endNodeId", "c"));
        assertEquals(true, path.get("found"));
        assertEquals(2, path.get("length"));
        // Edges are directed, and nothing leads from c back to a.
        assertEquals(false, g.shortestPath(Map.of("graph", "social", "startNodeId", "c", "endNodeId", "a")).get("found"));
        Map<String, Object> hood = g.getNeighborhood(Map.of("graph", "social", "nodeId", "b", "direction", "BOTH"));
        // b with its in-neighbour a and its out-neighbour c: 3 nodes.
        assertEquals(3, list(hood, "nodes").size());
        // a, b and d are Persons; the counts come back as Long.
        assertEquals(3L, g.countNodes(Map.of("graph", "social", "labels", List.of("Person"))).get("count"));
        assertEquals(2L, g.countRelationships(Map.of("graph", "social", "types", List.of("KNOWS"))).get("count"));
        Map<String, Object> stats = g.getStatistics();
        assertEquals(4, stats.get("nodeCount"));
        // Two KNOWS edges and one LIVES_IN edge, with Integer counts.
        assertEquals(Map.of("KNOWS", 2, "LIVES_IN", 1), stats.get("relationshipsByType"));
    }

    @Test
    void schemaAndTransactions() {
        node("a", "Person", "Ann");
        // A self-loop on a is enough for a relationship type to exist.
        rel("r1", "KNOWS", "a", "a");
        g.createNodeIndex(Map.of("graph", "social", "name", "person_name", "label", "Person", "properties", List.of("name")));
        g.createRelationshipIndex(Map.of("graph", "social", "name", "knows_since", "type", "KNOWS", "properties", List.of("since")));
        g.createNodeConstraint(Map.of("graph", "social", "name", "person_id", "label", "Person", "property", "id"));
        // Two indexes and one constraint for social, read by product, env and graph.
        assertEquals(List.of(2, 1), List.of(((List<?>) g.getSchemaSnapshot(product, "dev", "social").get("indexes")).size(),
                ((List<?>) g.getSchemaSnapshot(product, "dev", "social").get("constraints")).size()));
        assertEquals(2, list(g.listIndexes(), "indexes").size());
        assertEquals(true, g.dropIndex("knows_since").get("dropped"));
        // Dropping a missing index reports dropped false rather than throwing.
        assertEquals(false, g.dropIndex("knows_since").get("dropped"));
        assertEquals(true, g.dropConstraint("person_id").get("dropped"));
        // With no arguments the snapshot is of the connected graph.
        Map<String, Object> snap = g.getSchemaSnapshot();
        assertEquals("social", snap.get("graph"));
        assertEquals(1, ((List<?>) snap.get("indexes")).size());
        assertEquals(List.of(), snap.get("constraints"));
        assertEquals(List.of(Map.of("type", "KNOWS", "count", 1)), snap.get("relationshipTypes"));

        Map<String, Object> tx = g.beginTransaction(Map.of("graph", "social"));
        g.commitTransaction(tx);
        // Committing an already committed transaction throws TRANSACTION_ERROR.
        GraphError twice = assertThrows(GraphError.class, () -> g.commitTransaction(tx));
        assertEquals(GraphTypes.GraphErrorType.TRANSACTION_ERROR, twice.getType());
        g.rollbackTransaction(g.beginTransaction(Map.of("graph", "social")));
        // executeTransaction returns the callback's value.
        assertEquals("done", g.executeTransaction(t -> "done", Map.of("graph", "social")));
        GraphError failed = assertThrows(GraphError.class,
                () -> g.executeTransaction(t -> { throw new IllegalStateException("boom"); }, Map.of("graph", "social")));
        // An exception from the callback becomes a GraphError whose message is prefixed with
        // "Transaction failed: ".
        assertEquals("Transaction failed: boom", failed.getMessage());
    }

    @Test
    void errorPaths() {
        // a bolt connection_url, stored as a secret and bootstrapped, selects the Bolt adapter
        g.create(Map.of("tag", "remote", "name", "Remote", "type", "neo4j",
                "envs", List.of(Map.of("slug", "dev", "connection_url", "bolt://127.0.0.1:1"))), product);
        // Nothing listens on port 1, so connect fails with CONNECTION_ERROR.
        GraphError refused = assertThrows(GraphError.class, () -> g.connect(Map.of("graph", "remote")));
        assertEquals(GraphTypes.GraphErrorType.CONNECTION_ERROR, refused.getType());
        assertTrue(refused.getMessage().startsWith("Failed to connect to Neo4j"), refused.getMessage());

        // A Bolt adapter created directly, without connecting, still rejects traversal as
        // unsupported.
        GraphError unsupported = assertThrows(GraphError.class, () -> new Neo4jBoltGraphAdapter().traverse(Map.of()));
        assertEquals("Operation 'Traversal' is not supported by neo4j", unsupported.getMessage());

        // An unknown product tag is a CONFIGURATION_ERROR.
        GraphError noProduct = assertThrows(GraphError.class, () -> g.create(Map.of("tag", "x"), "no-such-product-gv"));
        assertEquals(GraphTypes.GraphErrorType.CONFIGURATION_ERROR, noProduct.getType());

        g.connect(Map.of("graph", "social"));
        g.disconnect();
        // After disconnect, getStatistics has no graph key to reconnect with and fails with
        // CONFIGURATION_ERROR.
        assertEquals(GraphTypes.GraphErrorType.CONFIGURATION_ERROR, assertThrows(GraphError.class, g::getStatistics).getType());
    }

    @Test
    @SuppressWarnings("unchecked")
    void actionsAndQueuedDispatch() throws Exception {
        Map<String, Object> created = g.createAction(Map.of("graph", "social", "name", "Find By Name",
                "operation", "findNodes", "query", Map.of("where", Map.of("name", "{{name}}"), "limit", "{{n}}")), product);
        assertEquals("find-by-name", created.get("tag"));
        g.updateAction(Map.of("graph", "social", "tag", "find-by-name", "description", "by name"), product);
        assertEquals("by name", g.getAction("find-by-name", "social", product).get("description"));
        Map<String, Object> run = g.executeAction(Map.of("graph", "social", "action", "find-by-name", "input", Map.of("name", "Ann", "n", 5)));
        // data holds the rendered query. A value that is only a placeholder keeps its input type,
        // so limit is the integer 5.
        assertEquals(List.of(Map.of("where", Map.of("name", "Ann"), "limit", 5)), run.get("data"));
        // An unknown action gives success false rather than an exception.
        assertEquals(false, g.executeAction(Map.of("graph", "social", "action", "nope")).get("success"));
        g.deleteAction("find-by-name", "social", product);
        assertEquals(List.of(), g.listActions("social", product));

        // dispatch goes to the Redis job queue the monitor reads; a start an hour ahead keeps it unclaimed
        Zalravan withRedis = TestPlatform.redisClient(product, "dev");
        // One hour ahead, so no worker claims the job during the test.
        long startAt = System.currentTimeMillis() + 3_600_000L;
        Map<String, Object> job = withRedis.graphs().dispatch(Map.of("graph", "social", "operation", "countNodes",
                "product", product, "env", "dev", "input", Map.of("labels", List.of("Person")), "schedule", Map.of("start_at", startAt)));
        assertEquals("scheduled", job.get("status"));
        String jobId = (String) job.get("job_id");
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient redis = Redisson.create(config);
        // The queue key includes the workspace id of the test auth.
        String queue = "queue:" + TestPlatform.AUTH.workspaceId() + ":zalravan_jobs";
        try {
            // The job payload is stored as JSON in a hash keyed by job id.
            String raw = (String) redis.getMap(queue + ":jobs").get(jobId);
            assertNotNull(raw, "job not queued");
            Map<String, Object> payload = new ObjectMapper().readValue(raw, Map.class);
            assertEquals("graph_operation", payload.get("type"));
            Map<String, Object> input = (Map<String, Object>) payload.get("input");
            assertEquals("countNodes", input.get("operation"));
            // The job's score in the schedule sorted set is its start time, checked to within 1000
            // ms.
            assertEquals(startAt, ((Number) redis.getScoredSortedSet(queue + ":schedule").getScore(jobId)).longValue(), 1_000);
            // the worker side runs the queued input
            assertEquals(true, g.processGraphOperationJob(input).get("executed"));
        } finally {
            // Removes the job from the hash and from the schedule, then shuts down the client,
            // even when an assertion fails.
            redis.getMap(queue + ":jobs").remove(jobId);
            redis.getScoredSortedSet(queue + ":schedule").remove(jobId);
            redis.shutdown();
        }
    }

    @Test
    void anOperationAfterDisconnectConnectsAgain() {
        node("a", "Person", "Ann");
        g.disconnect();
        // traverse names the graph, so it reconnects after disconnect. Node a, made before
        // disconnect, is found, and as it has no edges it is the only node.
        assertEquals(1, list(g.traverse(Map.of("graph", "social", "startNodeId", "a", "maxDepth", 1)), "nodes").size());
    }
}
