package app.zalravan.sdk.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.database.types.TriggerTypes;
import app.zalravan.sdk.database.types.WriteTypes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12-18 through {@code zalravan.databases()} on the in-memory adapters and the platform stand-in. */
class DatabaseJobsTest {

    static final String ENV = "dev";
    static String product;
    static Zalravan zalravan;

    @BeforeAll
    static void product() {
        product = TestPlatform.newProduct(TestPlatform.client("setup", ENV), ENV);
        zalravan = TestPlatform.client(product, ENV);
    }

    /** Registers a database on the product (remote + local), as a user does before connecting. */
    static String database(String type) {
        String tag = "db-" + type + "-" + Long.toHexString(System.nanoTime());
        zalravan.databases().create(Map.of("name", tag, "tag", tag, "type", type, "product", product,
                "envs", List.of(Map.of("slug", ENV))));
        return tag;
    }

    @Test
    void connectCrudAndRawThroughAScopedConnection() {
        String db = database("mysql");
        DatabaseConnection conn = zalravan.databases().connectScoped(Map.of("product", product, "database", db, "env", ENV));
        assertNotNull(conn.getAdapter(), "the scoped connection finds the service's adapter");

        conn.insert(Map.of("table", "users", "data", List.of(Map.of("id", 1, "name", "ann"), Map.of("id", 2, "name", "bob"))));
        assertEquals(1, conn.update(Map.of("table", "users", "where", Map.of("id", 2), "data", Map.of("name", "ben"))).get("updated"));
        assertEquals(1, conn.delete(Map.of("table", "users", "where", Map.of("id", 1))).get("deleted"));
        Map<String, Object> raw = conn.raw(Map.of("table", "users", "query", Map.of("name", "ben")));
        assertEquals(1, raw.get("count"));

        zalravan.databases().upsert(new WriteTypes.UpsertOptions("users", Map.of("id", 2, "name", "bea"),
                List.of("id"), null, null, ENV, product, db, null, null, null));
        zalravan.databases().upsert(new WriteTypes.UpsertOptions("users", Map.of("id", 3, "name", "cy"),
                List.of("id"), null, null, ENV, product, db, null, null, null));
        List<?> rows = (List<?>) zalravan.databases().query(Map.of("database", db, "table", "users")).get("rows");
        assertEquals(2, rows.size());
        assertEquals(1, conn.count(Map.of("table", "users", "where", Map.of("name", "bea"))).intValue());
    }
}
