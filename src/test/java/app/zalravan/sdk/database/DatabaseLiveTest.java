/*
 * Each case registers a database whose env holds a connection URL, connects with live set to true,
 * and checks that the adapter's class name contains "Live". The first test creates a table with a
 * nanoTime-based name and runs insert, update, delete, listing, parameterised raw SQL, a callback
 * transaction that rolls back, and an explicit serializable transaction that commits. The table is
 * dropped in finally. The second test reconnects after disconnect and writes again after a further
 * disconnect. closeAll in AfterAll closes the connections that build up across cases on the shared
 * client.
 */
package app.zalravan.sdk.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.database.types.TransactionTypes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Database jobs against real servers: MariaDB (MariaDB and MySQL live adapters) and PostgreSQL. The
 * connection URL is the one the platform stand-in holds for the database's env.
 */
class DatabaseLiveTest {

    static final String ENV = "dev";
    static String product;
    static Zalravan zalravan;

    @BeforeAll
    static void setUp() {
        product = TestPlatform.newProduct(TestPlatform.client("setup", ENV), ENV);
        zalravan = TestPlatform.client(product, ENV);
    }

    @AfterAll
    static void tearDown() {
        zalravan.databases().closeAll();
    }

    @ParameterizedTest
    @CsvSource({
            "mariadb, mariadb://root@127.0.0.1:3306/test",
            "mysql, mysql://root@127.0.0.1:3306/test",
            "postgresql, postgresql://postgres@127.0.0.1:5432/test"})
    void crudRawAndTransactionsOnTheLiveServer(String type, String url) throws Exception {
        String db = "live-" + type + "-" + Long.toHexString(System.nanoTime());
        // The table name carries a nanoTime hex value, so repeated runs on the same server do not
        // collide.
        String table = "zdb_" + Long.toHexString(System.nanoTime());
        zalravan.productsService().createDatabase(product, Map.of("name", db, "tag", db, "type", type,
                "envs", List.of(Map.of("slug", ENV, "connection_url", url))));
        // live set to true asks for the live adapter rather than an in-memory one.
        DatabaseConnection conn = zalravan.databases().connectScoped(Map.of("product", product, "database", db, "env", ENV, "live", true));
        // If the check fails, the adapter's full class name is shown.
        assertTrue(conn.getAdapter().getClass().getSimpleName().contains("Live"), conn.getAdapter().getClass().getName());

        // The created_at and updated_at columns are declared as strings; the test expects the SDK
        // to fill created_at on insert.
        conn.schema().create(table, List.of(Map.of("name", "id", "type", "integer", "primaryKey", true),
                Map.of("name", "name", "type", "string"), Map.of("name", "created_at", "type", "string"),
                Map.of("name", "updated_at", "type", "string")));
        try {
            conn.insert(Map.of("table", table, "data", List.of(Map.of("id", 1, "name", "ann"), Map.of("id", 2, "name", "bob"))));
            Object createdAt = row(conn, table, 1).get("created_at");
            // The short sleep lets time move on before the update, so a created_at rewritten by
            // the update would differ from the one read before it.
            Thread.sleep(5);
            assertEquals(1, conn.update(Map.of("table", table, "where", Map.of("id", 1), "data", Map.of("name", "amy"))).get("updated"));
            assertEquals("amy", row(conn, table, 1).get("name"));
            assertEquals(createdAt, row(conn, table, 1).get("created_at"), "an update keeps created_at");
            assertEquals(1, conn.delete(Map.of("table", table, "where", Map.of("id", 2))).get("deleted"));
            assertTrue(conn.schema().list().contains(table));

            // PostgreSQL quotes identifiers with double quotes, while MariaDB and MySQL use
            // backticks.
            String q = type.equals("postgresql") ? "\"" : "`";
            // The ? placeholder is bound to the params list, so id 1 selects amy.
            Map<String, Object> raw = conn.raw(Map.of("query", "SELECT " + q + "name" + q + " FROM " + q + table + q
                    + " WHERE " + q + "id" + q + " = ?", "params", List.of(1)));
            assertEquals(List.of(Map.of("name", "amy")), raw.get("rows"));

            // The callback inserts id 3 and then throws. The exception must reach the caller and
            // the insert must be rolled back.
            assertThrows(IllegalStateException.class, () -> conn.transaction(Map.of(), tx -> {
                conn.insert(Map.of("table", table, "data", Map.of("id", 3, "name", "cy")));
                throw new IllegalStateException("roll back");
            }));
            assertEquals(0, conn.count(Map.of("table", table, "where", Map.of("id", 3))).intValue(), "the rolled-back row is gone");
            // The explicit transaction is begun with serializable isolation, and after commit the
            // row with id 4 must be visible.
            TransactionTypes.Transaction tx = conn.beginTransaction(Map.of("isolationLevel", "serializable"));
            conn.insert(Map.of("table", table, "data", Map.of("id", 4, "name", "di")));
            tx.commit();
            assertEquals(1, conn.count(Map.of("table", table, "where", Map.of("id", 4))).intValue());
        } finally {
            // The table is dropped whatever happened above, so a failing assertion does not leave
            // it on the server.
            conn.schema().drop(table);
        }
    }

    @ParameterizedTest
    @CsvSource({"mariadb, mariadb://root@127.0.0.1:3306/test", "postgresql, postgresql://postgres@127.0.0.1:5432/test"})
    void reconnectGetsThePlatformEnvAndSdkTablesTakeSdkInserts(String type, String url) {
        String db = "live-" + type + "-" + Long.toHexString(System.nanoTime());
        String table = "zdbt_" + Long.toHexString(System.nanoTime());
        zalravan.productsService().createDatabase(product, Map.of("name", db, "tag", db, "type", type,
                "envs", List.of(Map.of("slug", ENV, "connection_url", url))));
        Map<String, Object> scope = Map.of("product", product, "database", db, "env", ENV, "live", true);
        zalravan.databases().connect(scope);
        zalravan.databases().disconnect();
        // After disconnect, the same scope must connect again from the URL held for the database's
        // env.
        assertEquals(true, zalravan.databases().connect(scope).get("connected"));

        zalravan.databases().createTable(Map.of("database", db, "table", table, "columns", List.of(
                Map.of("name", "id", "type", "integer", "primaryKey", true), Map.of("name", "label", "type", "string"))));
        try {
            assertEquals(1, zalravan.databases().insert(Map.of("database", db, "table", table, "data", Map.of("id", 1, "label", "a"))).get("inserted"));
            // The update below runs after a disconnect and is still expected to update one row, so
            // the service must connect again by itself from the database name.
            zalravan.databases().disconnect();
            assertEquals(1, zalravan.databases().update(Map.of("database", db, "table", table,
                    "where", Map.of("id", 1), "data", Map.of("label", "b"))).get("updated"));
        } finally {
            zalravan.databases().dropTable(Map.of("database", db, "table", table));
        }
    }

    static Map<String, Object> row(DatabaseConnection conn, String table, int id) {
        // Takes the first row that matches the id; if none matches, get(0) throws
        // IndexOutOfBoundsException.
        return ((List<Map<String, Object>>) conn.query(Map.of("table", table, "where", Map.of("id", id))).get("rows")).get(0);
    }
}
