/*
 * Checks the rules of the database facade against one product that is created once before all
 * tests. It covers aggregates and group filters, per-database migrations, trigger actions that
 * write to their own database, identifier quoting on MariaDB, driver and transaction errors
 * surfacing as typed DatabaseError values, and not-found reporting. Most tests make a fresh
 * database whose name carries a nanoTime suffix, so their data never meets. memoryDatabase
 * registers an env with no connection_url. liveDatabase registers one that points at a local
 * server, so the two live tests need PostgreSQL or MariaDB listening on 127.0.0.1.
 */
package app.zalravan.sdk.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.types.TriggerTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths the database jobs rest on. */
class DatabaseRulesTest {

    /**
     * Env slug used for product creation, for the client and for every database env, so all of
     * them resolve to the same environment.
     */
    static final String ENV = "dev";
    static String product;
    static Zalravan zalravan;

    @BeforeAll
    static void product() {
        // A client scoped to the "setup" tag creates the product. Only then can a client be scoped
        // to the new product tag.
        product = TestPlatform.newProduct(TestPlatform.client("setup", ENV), ENV);
        zalravan = TestPlatform.client(product, ENV);
    }

    /**
     * Registers a database through productsService().createDatabase, passing the product as an
     * argument. Its single env carries the given connection_url, so operations reach a real
     * server.
     */
    static String liveDatabase(String type, String url) {
        // The hex of System.nanoTime() keeps names distinct between tests and between runs sharing
        // the product; the same string is used as name and tag.
        String db = "rl-" + type + "-" + Long.toHexString(System.nanoTime());
        zalravan.productsService().createDatabase(product, Map.of("name", db, "tag", db, "type", type,
                "envs", List.of(Map.of("slug", ENV, "connection_url", url))));
        return db;
    }

    /**
     * Registers a database through databases().create, with the product inside the map and an env
     * slug but no connection_url.
     */
    static String memoryDatabase() {
        String db = "rl-mem-" + Long.toHexString(System.nanoTime());
        zalravan.databases().create(Map.of("name", db, "tag", db, "type", "postgresql", "product", product,
                "envs", List.of(Map.of("slug", ENV))));
        return db;
    }

    @Test
    void aggregatesReadEveryRowAndGroupsCompareNumbersByValue() {
        String db = memoryDatabase();
        // Inserts 150 rows with amounts 1 to 150 in one call. The count must then report all of
        // them, not a smaller batch.
        zalravan.databases().insert(Map.of("database", db, "table", "t", "data",
                IntStream.rangeClosed(1, 150).mapToObj(i -> Map.of("amount", i)).toList()));
        assertEquals(150, zalravan.databases().count(Map.of("database", db, "table", "t")).intValue());

        // Totals per region come out as eu 10+30=40, us 30 and apac 100.
        zalravan.databases().insert(Map.of("database", db, "table", "sales", "data", List.of(Map.of("region", "eu", "amount", 10),
                Map.of("region", "eu", "amount", 30), Map.of("region", "us", "amount", 30), Map.of("region", "apac", "amount", 100))));
        // A mutable HashMap, because Map.of is immutable and the later steps add and replace the
        // "having" entry on the same request.
        Map<String, Object> by = new HashMap<>(Map.of("database", db, "table", "sales", "groupBy", List.of("region"),
                "operations", Map.of("total", Map.of("$sum", "amount")), "orderBy", List.of(Map.of("column", "total", "order", "DESC"))));
        // Ordering by total DESC gives apac (100), eu (40), us (30).
        assertEquals(List.of("apac", "eu", "us"), zalravan.databases().groupBy(by).stream()
                .map(g -> ((Map<?, ?>) g.get("group")).get("region")).toList());
        by.put("having", Map.of("total", Map.of("$gt", 35)));
        // Having total > 35 keeps apac (100) and eu (40) and drops us (30), so two groups remain.
        assertEquals(2, zalravan.databases().groupBy(by).size());
        by.put("having", Map.of("total", Map.of("$eq", 40)));
        // Only eu's total equals 40. The summed value must match the integer 40 by numeric value
        // rather than by its boxed type.
        assertEquals(List.of(Map.of("region", "eu")), zalravan.databases().groupBy(by).stream().map(g -> g.get("group")).toList());
    }

    @Test
    void eachDatabaseRunsItsOwnMigrations() {
        // One migration, tagged m1, that creates an "audit" table. The same definitions are run on
        // two databases.
        List<Map<String, Object>> defs = List.of(Map.of("tag", "m1", "up", List.of(Map.of("type", "createCollection",
                "name", "audit", "fields", List.of(Map.of("name", "id", "type", "integer"))))));
        String a = memoryDatabase();
        String b = memoryDatabase();
        zalravan.databases().runMigration(Map.of("product", product, "database", a, "env", ENV, "migrations", defs));
        zalravan.databases().runMigration(Map.of("product", product, "database", b, "env", ENV, "migrations", defs));
        // Database b gets the table too. Running m1 on a must not count as having run it on b.
        assertTrue(zalravan.databases().tableExists(Map.of("database", b, "table", "audit")));
    }

    @Test
    void storedDatabaseTriggerActionsRunOnTheTriggersDatabase() {
        // A separate client, so the triggers it loads are the only ones it holds.
        Zalravan z = TestPlatform.client(product, ENV);
        String db = memoryDatabase();
        // The trigger is stored under the tag db + ":log". Its database.insert action writes to
        // order_log, with the row given in "config".
        z.databases().createTrigger(product, Map.of("tag", db + ":log", "events", List.of("afterInsert"), "tables", List.of("orders"),
                "actions", List.of(Map.of("type", "database.insert", "config", Map.of("table", "order_log", "data", Map.of("order", 1))))));
        // Loads the stored triggers for db into this client before they are executed.
        z.databases().loadTriggersFromBackend(product, db);
        // The scope map names the product, database and env the actions run on; the event data
        // names the table and the inserted record.
        List<TriggerTypes.TriggerResult> results = z.databases().executeTriggers(TriggerTypes.TriggerEvent.AFTER_INSERT,
                Map.of("product", product, "database", db, "env", ENV), Map.of("table", "orders", "record", Map.of("id", 1)));
        // Assumes the stored trigger is the first result. The supplier prints every result only
        // when the assertion fails.
        assertTrue(results.get(0).success(), () -> String.valueOf(results));
    }

    @Test
    void scopedConnectionTriggersRunDatabaseActionsOnTheirOwnDatabase() {
        String db = "rl-mem-" + Long.toHexString(System.nanoTime());
        zalravan.databases().create(Map.of("name", db, "tag", db, "type", "postgresql", "product", product,
                "envs", List.of(Map.of("slug", ENV))));
        // A connection bound to this one database, whose triggers are registered directly rather
        // than loaded from storage.
        DatabaseConnection conn = zalravan.databases().connectScoped(Map.of("product", product, "database", db, "env", ENV));
        DatabaseConnection.Triggers triggers = conn.triggers();
        // Gives the trigger registry the client it uses for database actions.
        triggers.setZalravanInstance(zalravan);
        // Condition: record.total > 100. Action: insert into order_log with "order" filled from
        // the {{record.id}} template. The remaining positional arguments are true and three nulls.
        triggers.register("orders", new TriggerTypes.TriggerDefinition("log", null, List.of(TriggerTypes.TriggerEvent.AFTER_INSERT),
                List.of("orders"), Map.of("field", "record.total", "operator", "gt", "value", 100),
                List.of(Map.of("type", "database.insert", "table", "order_log", "data", Map.of("order", "{{record.id}}"))),
                true, null, null));

        // The total is 5, which is not above 100, so the trigger reports skipped instead of
        // running the action.
        List<TriggerTypes.TriggerResult> small = triggers.execute(TriggerTypes.TriggerEvent.AFTER_INSERT,
                Map.of("table", "orders", "record", Map.of("id", 1, "total", 5)));
        assertEquals(true, small.get(0).skipped(), "the condition keeps a small order out");
        // The total is 500, so the action runs and writes order = 2 from the template.
        List<TriggerTypes.TriggerResult> big = triggers.execute(TriggerTypes.TriggerEvent.AFTER_INSERT,
                Map.of("table", "orders", "record", Map.of("id", 2, "total", 500)));
        assertTrue(big.get(0).success(), () -> String.valueOf(big));
        // Read through the same scoped connection, so the row must have landed in this database.
        List<?> rows = (List<?>) conn.query(Map.of("table", "order_log")).get("rows");
        // String.valueOf compares the order whether the template produced a string or a number.
        // Only the big order's row is expected.
        assertEquals(List.of("2"), rows.stream().map(r -> String.valueOf(((Map<?, ?>) r).get("order"))).toList());
    }

    @Test
    void migrationsQuoteIdentifiersForMariaDb() {
        String db = liveDatabase("mariadb", "mariadb://root@127.0.0.1:3306/test");
        String table = "zdbm_" + Long.toHexString(System.nanoTime());
        // The "live" flag is set in the scope used to connect.
        Map<String, Object> scope = Map.of("product", product, "database", db, "env", ENV, "live", true);
        zalravan.databases().connect(scope);
        // The up steps create the table and then add a "region" column; the down step drops it.
        List<Map<String, Object>> defs = List.of(Map.of("tag", "m1",
                "up", List.of(Map.of("type", "createCollection", "name", table, "fields", List.of(Map.of("name", "id", "type", "integer"))),
                        Map.of("type", "addField", "collection", table, "field", Map.of("name", "region", "type", "string"))),
                "down", List.of(Map.of("type", "dropCollection", "name", table))));
        try {
            // The result map is keyed by migration tag, and each entry carries a "success" flag.
            Map<String, Object> run = zalravan.databases().runMigration(Map.of("product", product, "database", db, "env", ENV, "migrations", defs));
            assertEquals(true, ((Map<?, ?>) run.get("m1")).get("success"), () -> String.valueOf(run));
            List<?> columns = (List<?>) zalravan.databases().getTableSchema(Map.of("database", db, "table", table)).get("columns");
            // Four columns: id, region, and created_at and updated_at, which table creation adds.
            assertEquals(4, columns.size(), "id, region and the created_at/updated_at createTable adds");
        } finally {
            // Drops the table even when an assertion fails, so the live database keeps no test
            // tables.
            zalravan.databases().dropTable(Map.of("database", db, "table", table));
        }
    }

    @Test
    void liveErrorsAndTransactionRulesSurfaceAsDatabaseErrors() throws Exception {
        String db = liveDatabase("postgresql", "postgresql://postgres@127.0.0.1:5432/test");
        String table = "zdbe_" + Long.toHexString(System.nanoTime());
        DatabaseConnection conn = zalravan.databases().connectScoped(Map.of("product", product, "database", db, "env", ENV, "live", true));
        // The table declares its timestamp columns itself, next to an integer primary key.
        conn.schema().create(table, List.of(Map.of("name", "id", "type", "integer", "primaryKey", true),
                Map.of("name", "created_at", "type", "datetime"), Map.of("name", "updated_at", "type", "datetime")));
        try {
            conn.insert(Map.of("table", table, "data", Map.of("id", 1)));
            // A second row with id 1 breaks the primary key and must map to UNIQUE_VIOLATION, not
            // a generic error.
            DatabaseError duplicate = assertThrows(DatabaseError.class,
                    () -> conn.insert(Map.of("table", table, "data", Map.of("id", 1))));
            assertEquals(DatabaseTypes.DatabaseErrorType.UNIQUE_VIOLATION, duplicate.getType());
            // Counting still works after the failed statement and sees only the first row.
            assertEquals(1, conn.count(Map.of("table", table)).intValue(), "the failed insert did not break the connection");

            // An unknown isolation level is rejected with VALIDATION_ERROR when the transaction
            // begins.
            DatabaseError badIsolation = assertThrows(DatabaseError.class, () -> conn.beginTransaction(Map.of("isolationLevel", "sometimes")));
            assertEquals(DatabaseTypes.DatabaseErrorType.VALIDATION_ERROR, badIsolation.getType());
            // Deferrable together with read committed is refused as VALIDATION_ERROR. PostgreSQL's
            // DEFERRABLE only matters for SERIALIZABLE READ ONLY transactions.
            DatabaseError notDeferrable = assertThrows(DatabaseError.class,
                    () -> conn.beginTransaction(Map.of("deferrable", true, "isolationLevel", "read committed")));
            assertEquals(DatabaseTypes.DatabaseErrorType.VALIDATION_ERROR, notDeferrable.getType());
            // Serializable, read-only and deferrable is accepted. SHOW transaction_deferrable
            // inside the callback reads "on", and the callback's value is what transaction
            // returns.
            assertEquals("on", conn.transaction(Map.of("deferrable", true, "isolationLevel", "serializable", "readOnly", true),
                    tx -> ((List<Map<String, Object>>) conn.raw(Map.of("query", "SHOW transaction_deferrable")).get("rows"))
                            .get(0).get("transaction_deferrable")));
        } finally {
            // Dropped through the schema API in finally, so a failing assertion still leaves no
            // table behind.
            conn.schema().drop(table);
        }
    }

    @Test
    void missingDatabasesAndActionsAreReported() {
        // No "product" key and an unknown name: connect throws IllegalArgumentException, and its
        // message says the database was not found for the product.
        IllegalArgumentException noDb = assertThrows(IllegalArgumentException.class,
                () -> zalravan.databases().connect(Map.of("database", "nope-" + System.nanoTime())));
        assertTrue(noDb.getMessage().contains("not found for product"), noDb.getMessage());

        String db = "rl-act-" + Long.toHexString(System.nanoTime());
        // A database with no actions defined, so any action name is missing.
        zalravan.databases().create(Map.of("name", db, "tag", db, "type", "mysql", "product", product,
                "envs", List.of(Map.of("slug", ENV))));
        // Unlike connect, a missing action is a DatabaseError of type NOT_FOUND.
        DatabaseError noAction = assertThrows(DatabaseError.class, () -> zalravan.databases().executeAction(
                Map.of("product", product, "database", db, "action", "missing")));
        assertEquals(DatabaseTypes.DatabaseErrorType.NOT_FOUND, noAction.getType());
    }

    @Test
    void groupByWithAnOffsetAndTheLargestLimitReturnsTheRemainingGroups() {
        String db = memoryDatabase();
        zalravan.databases().insert(Map.of("database", db, "table", "sales", "data", List.of(
                Map.of("region", "eu", "amount", 10), Map.of("region", "us", "amount", 30), Map.of("region", "apac", "amount", 5))));
        // Three groups, and offset 1 skips one. Offset plus limit, 1 + 2147483647, is past int
        // range, yet the call must return the other 2 groups.
        assertEquals(2, zalravan.databases().groupBy(Map.of("database", db, "table", "sales", "groupBy", List.of("region"),
                "operations", Map.of("total", Map.of("$sum", "amount")), "offset", 1, "limit", Integer.MAX_VALUE)).size());
    }

    @Test
    void havingGreaterThanLeavesOutAGroupWhoseAggregateIsNull() {
        String db = memoryDatabase();
        // The us row has no discount, so its $min is null. eu's minimum is 3.
        zalravan.databases().insert(Map.of("database", db, "table", "sales", "data", List.of(
                Map.of("region", "eu", "discount", 3), Map.of("region", "us", "amount", 30))));
        // Having low > 0 keeps eu (3 > 0). The null aggregate of us counts as not greater, so us
        // is left out.
        assertEquals(List.of(Map.of("region", "eu")), zalravan.databases().groupBy(Map.of("database", db, "table", "sales",
                "groupBy", List.of("region"), "operations", Map.of("low", Map.of("$min", "discount")),
                "having", Map.of("low", Map.of("$gt", 0)))).stream().map(g -> g.get("group")).toList());
    }

    @Test
    void dropConstraintWithoutOptionsReturnsItsResult() {
        String db = memoryDatabase();
        // Only the table and constraint name are given, with no further options, yet the result
        // map is still returned with success true.
        assertEquals(true, zalravan.databases().dropConstraint(Map.of("database", db, "table", "orders",
                "constraintName", "orders_pk")).get("success"));
    }

    @Test
    void storedQueryActionWithoutWhereReadsTheWholeTable() {
        Zalravan z = TestPlatform.client(product, ENV);
        String db = memoryDatabase();
        // The database.query action config names only the table, with no "where"; reading the
        // whole orders table must succeed.
        z.databases().createTrigger(product, Map.of("tag", db + ":read", "events", List.of("afterInsert"), "tables", List.of("orders"),
                "actions", List.of(Map.of("type", "database.query", "config", Map.of("table", "orders")))));
        z.databases().loadTriggersFromBackend(product, db);
        List<TriggerTypes.TriggerResult> results = z.databases().executeTriggers(TriggerTypes.TriggerEvent.AFTER_INSERT,
                Map.of("product", product, "database", db, "env", ENV), Map.of("table", "orders", "record", Map.of("id", 1)));
        assertTrue(results.get(0).success(), () -> String.valueOf(results));
    }
}
