/*
 * Drives the Bolt adapter through graphs() against a Neo4j instance run in the same JVM by
 * neo4j-harness. A graph is registered with the harness's bolt URI as its connection_url, and
 * connecting selects the Bolt adapter. The test then creates nodes and relationships, finds and
 * counts them, runs Cypher with parameters, checks that a rolled-back write leaves no trace, and
 * updates and deletes through the facade before a final Cypher check.
 */
package app.zalravan.sdk.graph;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import org.junit.jupiter.api.Test;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Bolt adapter through {@code zalravan.graphs()} against an in-process Neo4j (neo4j-harness):
 * a bootstrapped bolt connection_url, nodes, a relationship, finds, Cypher, and a rollback.
 */
class GraphBoltLiveTest {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> result, String key) {
        // Unchecked cast of a result list such as "nodes", "relationships" or "records".
        return (List<Map<String, Object>>) result.get(key);
    }

    @Test
    void boltThroughTheFacade() {
        // withDisabledServer leaves out the HTTP server and keeps Bolt. try-with-resources stops
        // Neo4j after the inner finally has disconnected.
        try (Neo4j neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer().build()) {
            String product = TestPlatform.newProduct(TestPlatform.client("gv-boot", "dev"), "dev");
            GraphService g = TestPlatform.client(product, "dev").graphs();
            // The graph's dev env points at the harness's bolt URI, which picks the Bolt adapter.
            g.create(Map.of("tag", "bolt", "name", "Bolt", "type", "neo4j",
                    "envs", List.of(Map.of("slug", "dev", "connection_url", neo4j.boltURI().toString()))), product);
            assertEquals(true, g.connect(Map.of("graph", "bolt")).get("success"));
            try {
                g.createNode(Map.of("graph", "bolt", "node", Map.of("id", "a", "labels", List.of("Person"), "name", "Ann")));
                g.createNode(Map.of("graph", "bolt", "node", Map.of("id", "b", "labels", List.of("Person"), "name", "Bob")));
                Map<String, Object> rel = g.createRelationship(Map.of("graph", "bolt", "relationship",
                        Map.of("id", "r1", "type", "KNOWS", "startNodeId", "a", "endNodeId", "b", "since", 2020)));
                assertEquals("KNOWS", ((Map<?, ?>) rel.get("relationship")).get("type"));

                List<Map<String, Object>> found = list(g.findNodes(Map.of("graph", "bolt", "where", Map.of("id", "b"))), "nodes");
                assertEquals(1, found.size());
                assertEquals("Bob", found.get(0).get("name"));
                // Labels come back as a list of strings.
                assertEquals(List.of("Person"), found.get(0).get("labels"));
                assertEquals(2, list(g.findNodes(Map.of("graph", "bolt")), "nodes").size());
                List<Map<String, Object>> rels = list(g.findRelationships(Map.of("graph", "bolt")), "relationships");
                assertEquals(1, rels.size());
                // Neo4j stores integers as 64-bit, so 2020 reads back as a Long.
                assertEquals(2020L, rels.get(0).get("since"));
                // The count is a Long as well.
                assertEquals(2L, g.countNodes(Map.of("graph", "bolt", "labels", List.of("Person"))).get("count"));

                List<Map<String, Object>> rows = list(g.query(
                        "MATCH (a:Person)-[:KNOWS]->(b) WHERE a.name = $name RETURN b.name AS friend", Map.of("name", "Ann")), "records");
                assertEquals(List.of(Map.of("friend", "Bob")), rows);

                // a write run in a transaction that is rolled back leaves nothing behind
                Map<String, Object> tx = g.beginTransaction(Map.of("graph", "bolt"));
                // Passing the transaction map runs the CREATE inside that transaction.
                g.rawQuery(Map.of("graph", "bolt", "query", "CREATE (:Person {id: 'c', name: 'Cy'})", "transaction", tx));
                // Rolling back discards Cy, so there are still two nodes and no node with id c.
                g.rollbackTransaction(tx);
                assertEquals(2L, g.countNodes(Map.of("graph", "bolt")).get("count"));
                assertEquals(List.of(), list(g.findNodes(Map.of("graph", "bolt", "where", Map.of("id", "c"))), "nodes"));

                g.createNode(Map.of("graph", "bolt", "node", Map.of("id", "c", "labels", List.of("City"), "name", "Oslo")));
                g.createRelationship(Map.of("graph", "bolt", "relationship", Map.of("id", "r2", "type", "LIVES_IN", "startNodeId", "b", "endNodeId", "c")));
                // where is read on Bolt, and a relationship keeps the id the caller gave
                assertEquals(List.of("Oslo"), list(g.findNodes(Map.of("graph", "bolt", "where", Map.of("name", "Oslo"))), "nodes")
                        .stream().map(n -> n.get("name")).toList());
                assertEquals(List.of("KNOWS"), list(g.findRelationships(Map.of("graph", "bolt", "where", Map.of("type", "KNOWS"))), "relationships")
                        .stream().map(r -> r.get("type")).toList());
                // Looked up by the caller's id "r2" and with no graph key.
                assertNotNull(g.findRelationshipById("r2").get("relationship"));
                // updates and deletes reach Neo4j
                g.mergeNode(Map.of("graph", "bolt", "id", "a", "set", Map.of("age", 30)));
                g.updateRelationship(Map.of("graph", "bolt", "id", "r1", "set", Map.of("since", 2021)));
                g.deleteRelationship(Map.of("graph", "bolt", "id", "r2"));
                g.deleteNode(Map.of("graph", "bolt", "id", "c"));
                // Checks every change at once. a gets age 30, r1 gets since 2021, and after
                // deleting c and r2 there are 2 nodes and 1 relationship; integers again read back
                // as Long.
                assertEquals(List.of(Map.of("age", 30L, "since", 2021L, "nodes", 2L, "rels", 1L)), list(g.query("MATCH (a {id: 'a'})-[r {id: 'r1'}]->() "
                        + "RETURN a.age AS age, r.since AS since, COUNT { MATCH (n) } AS nodes, COUNT { ()-[]->() } AS rels", Map.of()), "records"));
            } finally {
                // Disconnects before the harness closes.
                g.disconnect();
            }
        }
    }
}
