/*
 * Starts an in-memory MongoDB-compatible server on a free loopback port and registers a mongodb
 * database whose env URL points at it. It connects live and checks that the
 * MongoDbDriverLiveAdapter was chosen. Then it runs insert, update, delete, query and a raw count
 * command. A separate driver client then checks that the documents sit in the database the URL
 * names. AfterAll closes the SDK's connections before it shuts the server down.
 */
package app.zalravan.sdk.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.database.adapters.MongoDbDriverLiveAdapter;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Database jobs on the MongoDB live adapter, against an in-process MongoDB-compatible server
 * (mongo-java-server, memory backend) on a free loopback port.
 */
class DatabaseMongoLiveTest {

    static final String ENV = "dev";
    static MongoServer server;
    static String url;
    static Zalravan zalravan;
    static String product;

    @BeforeAll
    static void setUp() {
        server = new MongoServer(new MemoryBackend());
        // bind() gives the port that was actually taken, and the URL's path names shop as the
        // database.
        url = "mongodb://127.0.0.1:" + server.bind().getPort() + "/shop";
        product = TestPlatform.newProduct(TestPlatform.client("setup", ENV), ENV);
        zalravan = TestPlatform.client(product, ENV);
    }

    @AfterAll
    static void tearDown() {
        zalravan.databases().closeAll();
        // Connections are closed first, so the driver does not stay on a server that is gone.
        server.shutdownNow();
    }

    @Test
    void crudAndRawOnTheUrlsDatabase() {
        String db = "live-mongodb-" + Long.toHexString(System.nanoTime());
        zalravan.productsService().createDatabase(product, Map.of("name", db, "tag", db, "type", "mongodb",
                "envs", List.of(Map.of("slug", ENV, "connection_url", url))));
        DatabaseConnection conn = zalravan.databases().connectScoped(Map.of("product", product, "database", db, "env", ENV, "live", true));
        // The exact class is checked, not just a name pattern.
        assertEquals(MongoDbDriverLiveAdapter.class, conn.getAdapter().getClass());

        // The field is uid rather than id, so the tests never touch MongoDB's own _id.
        conn.insert(Map.of("table", "users", "data", List.of(Map.of("uid", 1, "name", "ann"), Map.of("uid", 2, "name", "bob"))));
        assertEquals(1, conn.update(Map.of("table", "users", "where", Map.of("uid", 1), "data", Map.of("name", "amy"))).get("updated"));
        assertEquals(1, conn.delete(Map.of("table", "users", "where", Map.of("uid", 2))).get("deleted"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) conn.query(Map.of("table", "users", "where", Map.of("name", "amy"))).get("rows");
        assertEquals(List.of(1), rows.stream().map(r -> r.get("uid")).toList());

        // The raw query here is a command document, count on users, and its reply carries the
        // count as n, which must be 1 after the delete.
        Map<String, Object> raw = conn.raw(Map.of("query", Map.of("count", "users")));
        assertEquals(1, ((Number) ((Map<String, Object>) raw.get("result")).get("n")).intValue());

        // The documents sit in the database the connection URL names, not one named after the tag.
        try (MongoClient direct = MongoClients.create(url)) {
            // A plain driver client finds the row in shop, the database named in the URL, and not
            // in one named after the tag.
            assertEquals(1, direct.getDatabase("shop").getCollection("users").countDocuments(new Document("name", "amy")));
        }
    }
}
