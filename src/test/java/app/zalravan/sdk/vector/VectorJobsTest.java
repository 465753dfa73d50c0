/*
 * Runs vector jobs through one client's vector service, on a product made fresh before each test.
 * createVector registers a three-dimension cosine index for a tag, and its single environment
 * entry holds the keys that pick and reach the backend. Most later calls name only the tag. The
 * tests cover the in-memory backend, Pinecone and Qdrant reached over HTTP, error classification,
 * filter-only queries, and disconnecting one of two clients.
 */
package app.zalravan.sdk.vector;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.vector.types.VectorTypes;
import app.zalravan.sdk.vector.utils.VectorError;
import app.zalravan.stubs.PineconeStandIn;
import app.zalravan.stubs.QdrantStandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Vector jobs through {@code zalravan.vectors()}: MemoryAdapter by default, Pinecone and Qdrant over HTTP stand-ins. */
class VectorJobsTest {

    private String product;
    private VectorDatabaseService v;

    @BeforeEach
    void setUp() {
        // The admin client creates the product, and the service comes from a second client bound
        // to it.
        product = TestPlatform.newProduct(TestPlatform.client("gv-boot", "dev"), "dev");
        v = TestPlatform.client(product, "dev").vectors();
    }

    private void createVector(String tag, String type, Map<String, Object> env) {
        // A HashMap is used because Map.of is immutable and "type" is added only when given. With
        // a null type, connect reports MEMORY.
        Map<String, Object> config = new HashMap<>(Map.of("product", product, "tag", tag, "name", tag, "dimensions", 3,
                "metric", "cosine", "envs", List.of(env)));
        if (type != null) config.put("type", type);
        v.create(config);
    }

    private static Map<String, Object> vec(String id, List<Double> values, Map<String, Object> metadata) {
        return Map.of("id", id, "values", values, "metadata", metadata);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ids(Map<String, Object> queryResult) {
        return ((List<Map<String, Object>>) queryResult.get("matches")).stream().map(m -> m.get("id")).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void memoryUpsertQueryFetchDelete() {
        createVector("docs", null, Map.of("slug", "dev"));
        assertEquals("MEMORY", v.connect(Map.of("tag", "docs")).get("type"));
        assertEquals(3, v.upsert(Map.of("tag", "docs", "vectors", List.of(
                vec("a", List.of(1.0, 0.0, 0.0), Map.of("kind", "x")),
                vec("b", List.of(0.8, 0.6, 0.0), Map.of("kind", "y")),
                vec("c", List.of(0.0, 0.0, 1.0), Map.of("kind", "x"))))).get("upserted"));

        // Cosine scores against (1,0,0) are 1.0 for a, 0.8 for b and 0 for c. minScore 0.5 drops
        // c, and topK 2 keeps a and then b.
        Map<String, Object> q = v.query(Map.of("tag", "docs", "vector", List.of(1.0, 0.0, 0.0), "topK", 2, "minScore", 0.5));
        assertEquals(List.of("a", "b"), ids(q));
        assertEquals(0.8, (Double) ((List<Map<String, Object>>) q.get("matches")).get(1).get("score"), 1e-9);
        assertEquals(List.of("a"), ids(v.query(Map.of("tag", "docs", "vector", List.of(1.0, 0.0, 0.0), "topK", 1))));
        // The filter keeps kind x. With no minScore, c is still returned after a despite its score
        // of 0.
        assertEquals(List.of("a", "c"), ids(v.query(Map.of("tag", "docs", "vector", List.of(1.0, 0.0, 0.0), "topK", 5, "filter", Map.of("kind", "x")))));

        // Asking for ids a and z returns a map keyed by id. z was never stored and has no entry.
        Map<String, Object> fetched = (Map<String, Object>) v.fetchVectors(Map.of("tag", "docs", "ids", List.of("a", "z"))).get("vectors");
        assertEquals(Map.of("kind", "x"), ((Map<String, Object>) fetched.get("a")).get("metadata"));
        assertNull(fetched.get("z"));
        assertEquals(1, v.deleteVectors(Map.of("tag", "docs", "ids", List.of("c"))).get("deleted"));
        // Without ids, the vectors come back as a list of every stored vector: two, after c's
        // deletion.
        assertEquals(2, ((List<?>) v.fetchVectors(Map.of("tag", "docs")).get("vectors")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void indexNamespaceSchemaAndActions() {
        // The environment's namespace "team" is where these upserts land, and it is the only
        // namespace listed.
        createVector("notes", "memory", Map.of("slug", "dev", "namespace", "team"));
        v.upsert(Map.of("tag", "notes", "vectors", List.of(
                vec("n1", List.of(1.0, 0.0, 0.0), Map.of("topic", "ops", "stars", 3)),
                vec("n2", List.of(0.0, 1.0, 0.0), Map.of("topic", "dev", "stars", 5)))));
        assertEquals(List.of(Map.of("name", "team")), v.listNamespaces(Map.of("tag", "notes")).get("namespaces"));
        assertEquals(2, v.getStats(Map.of("tag", "notes")).get("vectorCount"));
        Map<String, Object> index = v.describeIndex(Map.of("tag", "notes"));
        assertEquals("notes", index.get("name"));
        assertEquals(2, index.get("vectorCount"));
        Map<String, Object> snap = v.getSchemaSnapshot(product, "dev", "notes");
        assertEquals(List.of(Map.of("name", "team")), snap.get("namespaces"));
        // The snapshot's metadata schema mentions the stars key used in the upserted metadata.
        assertTrue(snap.get("metadataSchema").toString().contains("stars"), snap.toString());

        // The action stores a query template whose {{embedding}} and {{k}} placeholders are filled
        // from the input given to resolve.
        v.actions.create(Map.of("product", product, "vector", "notes", "name", "Near", "actionTag", "near",
                "operation", "query", "template", Map.of("vector", "{{embedding}}", "topK", "{{k}}")));
        // resolve returns the query parameters with the placeholders filled. It is copied into a
        // HashMap so the tag can be added before the query runs.
        Map<String, Object> resolved = new HashMap<>(v.actions.resolve(Map.of("vector", "notes", "action", "near",
                "input", Map.of("embedding", List.of(0.0, 1.0, 0.0), "k", 1))));
        resolved.put("tag", "notes");
        // The filled query is vector (0,1,0) with topK 1, which matches n2 exactly.
        assertEquals(List.of("n2"), ids(v.query(resolved)));
        assertEquals(1, v.actions.fetchAll(Map.of("vector", "notes")).size());
        v.actions.delete(Map.of("vector", "notes", "actionTag", "near"));
        // After delete, fetching the action returns null.
        assertNull(v.actions.fetch(Map.of("vector", "notes", "actionTag", "near")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pineconeOverHttp() throws Exception {
        try (PineconeStandIn pinecone = new PineconeStandIn("pk-test", "cosine", 3)) {
            // The endpoint ends in a slash and the namespace contains a space, as does the id "a
            // b" below. Values with a slash and a space in them therefore pass through URL and
            // body building.
            createVector("pc", "pinecone", Map.of("slug", "dev", "endpoint", pinecone.baseUrl() + "/", "apiKey", "pk-test", "namespace", "my space"));
            assertEquals("PINECONE", v.connect(Map.of("tag", "pc")).get("type"));
            v.upsert(Map.of("tag", "pc", "vectors", List.of(
                    vec("a b", List.of(1.0, 0.0, 0.0), Map.of("lang", "en")),
                    vec("c", List.of(0.6, 0.8, 0.0), Map.of("lang", "de")))));
            // Against (0,1,0), c scores 0.8 and "a b" scores 0, so c ranks first.
            Map<String, Object> q = v.query(Map.of("tag", "pc", "vector", List.of(0.0, 1.0, 0.0), "topK", 2));
            assertEquals(List.of("c", "a b"), ids(q));
            // minScore 0.5 then keeps only c.
            assertEquals(List.of("c"), ids(v.query(Map.of("tag", "pc", "vector", List.of(0.0, 1.0, 0.0), "topK", 2, "minScore", 0.5))));
            // This filter uses the "$eq" operator form rather than a plain value.
            assertEquals(List.of("a b"), ids(v.query(Map.of("tag", "pc", "vector", List.of(0.0, 1.0, 0.0), "topK", 2,
                    "filter", Map.of("lang", Map.of("$eq", "en"))))));
            Map<String, Object> fetched = (Map<String, Object>) v.fetchVectors(Map.of("tag", "pc", "ids", List.of("a b"))).get("vectors");
            assertEquals(List.of(1.0, 0.0, 0.0), ((Map<String, Object>) fetched.get("a b")).get("values"));
            v.deleteVectors(Map.of("tag", "pc", "ids", List.of("a b")));
            // After "a b" is deleted, c is the only vector left in the environment's namespace.
            assertEquals(List.of("c"), ids(v.query(Map.of("tag", "pc", "vector", List.of(1.0, 0.0, 0.0), "topK", 5))));
            // A namespace given per call is where the vector is written, read and deleted.
            Map<String, Object> other = Map.of("tag", "pc", "namespace", "other", "vector", List.of(0.0, 0.0, 1.0), "topK", 5);
            v.upsert(Map.of("tag", "pc", "namespace", "other", "vectors", List.of(vec("c", List.of(0.0, 0.0, 1.0), Map.of()))));
            assertEquals(List.of("c"), ids(v.query(other)));
            fetched = (Map<String, Object>) v.fetchVectors(Map.of("tag", "pc", "namespace", "other", "ids", List.of("c"))).get("vectors");
            assertEquals(List.of(0.0, 0.0, 1.0), ((Map<String, Object>) fetched.get("c")).get("values"));
            v.deleteVectors(Map.of("tag", "pc", "namespace", "other", "ids", List.of("c")));
            // Once c is deleted from "other", the query there finds nothing, while the c stored in
            // the environment's namespace remains.
            assertEquals(List.of(), ids(v.query(other)));
            assertEquals(List.of("c"), ids(v.query(Map.of("tag", "pc", "vector", List.of(1.0, 0.0, 0.0), "topK", 5))));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void qdrantOverHttp() throws Exception {
        try (QdrantStandIn qdrant = new QdrantStandIn("qd-key")) {
            // The collection has to exist before the upsert; the error test shows that an unknown
            // collection fails as COLLECTION_NOT_FOUND.
            qdrant.createCollection("kb", 3, "Cosine");
            createVector("qd", "qdrant", Map.of("slug", "dev", "endpoint", qdrant.baseUrl(), "apiKey", "qd-key", "index", "kb"));
            // Ids are random UUID strings, a form Qdrant accepts as point ids.
            String a = UUID.randomUUID().toString();
            String b = UUID.randomUUID().toString();
            v.upsert(Map.of("tag", "qd", "vectors", List.of(
                    vec(a, List.of(1.0, 0.0, 0.0), Map.of("lang", "en")),
                    vec(b, List.of(0.6, 0.8, 0.0), Map.of("lang", "de")))));
            // Against (0,1,0), b scores 0.8 and a scores 0, so b ranks first.
            assertEquals(List.of(b, a), ids(v.query(Map.of("tag", "qd", "vector", List.of(0.0, 1.0, 0.0), "topK", 5))));
            // minScore becomes score_threshold: a scores 0 against (0,1,0)
            assertEquals(List.of(b), ids(v.query(Map.of("tag", "qd", "vector", List.of(0.0, 1.0, 0.0), "topK", 5, "minScore", 0.5))));
            Map<String, Object> fetched = (Map<String, Object>) v.fetchVectors(Map.of("tag", "qd", "ids", List.of(a))).get("vectors");
            // Qdrant results carry metadata under "payload".
            assertEquals(Map.of("lang", "en"), ((Map<String, Object>) fetched.get(a)).get("payload"));
            // getService takes product, env and tag explicitly. With true as its third argument,
            // updateMetadata adds topic next to the existing lang, as the next fetch shows.
            v.getService(Map.of("product", product, "env", "dev", "tag", "qd")).updateMetadata(a, Map.of("topic", "ops"), true, null);
            fetched = (Map<String, Object>) v.fetchVectors(Map.of("tag", "qd", "ids", List.of(a))).get("vectors");
            assertEquals(Map.of("lang", "en", "topic", "ops"), ((Map<String, Object>) fetched.get(a)).get("payload"));
            v.deleteVectors(Map.of("tag", "qd", "ids", List.of(a)));
            assertEquals(List.of(b), ids(v.query(Map.of("tag", "qd", "vector", List.of(1.0, 0.0, 0.0), "topK", 5))));
        }
    }

    @Test
    void httpAndConfigurationErrors() throws Exception {
        // The Qdrant server takes no key and the Pinecone server expects "right". Both are closed
        // at the end of the block.
        try (QdrantStandIn qdrant = new QdrantStandIn(null); PineconeStandIn pinecone = new PineconeStandIn("right", "cosine", 3)) {
            // The index "nope" was never created on the server. The upsert fails as
            // COLLECTION_NOT_FOUND and keeps the server's message.
            createVector("missing", "qdrant", Map.of("slug", "dev", "endpoint", qdrant.baseUrl(), "index", "nope"));
            VectorError notFound = assertThrows(VectorError.class, () -> v.upsert(Map.of("tag", "missing",
                    "vectors", List.of(vec(UUID.randomUUID().toString(), List.of(1.0, 0.0, 0.0), Map.of())))));
            assertEquals(VectorTypes.VectorErrorType.COLLECTION_NOT_FOUND, notFound.errorType());
            assertTrue(notFound.getMessage().contains("doesn't exist"), notFound.getMessage());

            // The key "wrong" does not match, so the query fails as AUTHENTICATION_ERROR.
            createVector("badkey", "pinecone", Map.of("slug", "dev", "endpoint", pinecone.baseUrl(), "apiKey", "wrong"));
            VectorError auth = assertThrows(VectorError.class, () -> v.query(Map.of("tag", "badkey", "vector", List.of(1.0, 0.0, 0.0), "topK", 1)));
            assertEquals(VectorTypes.VectorErrorType.AUTHENTICATION_ERROR, auth.errorType());

            // Nothing in this test listens on port 1, so the delete cannot connect and fails as
            // CONNECTION_ERROR.
            createVector("down", "qdrant", Map.of("slug", "dev", "endpoint", "http://127.0.0.1:1", "index", "kb"));
            VectorError down = assertThrows(VectorError.class, () -> v.deleteVectors(Map.of("tag", "down", "ids", List.of("1"))));
            assertEquals(VectorTypes.VectorErrorType.CONNECTION_ERROR, down.errorType());
        }
        // A tag that was never created fails at connect as CONFIGURATION_ERROR.
        VectorError unknown = assertThrows(VectorError.class, () -> v.connect(Map.of("tag", "never-created")));
        assertEquals(VectorTypes.VectorErrorType.CONFIGURATION_ERROR, unknown.errorType());
    }

    @Test
    void queryWithoutVectorAppliesTheFilter() {
        createVector("plain", null, Map.of("slug", "dev"));
        v.upsert(Map.of("tag", "plain", "vectors", List.of(
                vec("a", List.of(1.0, 0.0, 0.0), Map.of("kind", "x")),
                vec("b", List.of(0.0, 1.0, 0.0), Map.of("kind", "y")))));
        // With no query vector, only the filter applies, returning a alone.
        assertEquals(List.of("a"), ids(v.query(Map.of("tag", "plain", "topK", 5, "filter", Map.of("kind", "x")))));
    }

    @Test
    void anotherClientsDisconnectLeavesThisClientWorking() {
        createVector("shared", null, Map.of("slug", "dev"));
        v.connect(Map.of("tag", "shared"));
        VectorDatabaseService other = TestPlatform.client(product, "dev").vectors();
        other.connect(Map.of("tag", "shared"));
        // disconnect names product, env and tag explicitly. After v disconnects, the other
        // client's upsert still succeeds.
        v.disconnect(Map.of("product", product, "env", "dev", "tag", "shared"));
        assertEquals(1, other.upsert(Map.of("tag", "shared", "vectors", List.of(vec("a", List.of(1.0, 0.0, 0.0), Map.of())))).get("upserted"));
    }
}
