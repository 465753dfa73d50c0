/*
 * Runs the database jobs of the SDK through one shared client scoped to a product that is created
 * once for the whole class. Each test first registers its own database, whose tag carries a hex
 * timestamp, and then works only on that database: scoped CRUD and raw queries, upserts,
 * aggregation, schema changes and snapshots, migrations stored on the platform and run locally,
 * triggers that write to storage or back into the database, and stored actions and scheduled
 * dispatch. The static helper with copies a config map and adds one key. Nested calls build up
 * scopes step by step without changing shared maps.
 */
package app.zalravan.sdk.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The database jobs through {@code zalravan.databases()} on the in-memory adapters and the platform stand-in. */
class DatabaseJobsTest {

    static final String ENV = "dev";
    /**
     * Filled once by the BeforeAll method and shared by all tests, so tests must not depend on
     * each other's tables beyond their own database.
     */
    static String product;
    static Zalravan zalravan;

    @BeforeAll
    static void product() {
        // The product is created through a client scoped to a setup product, and the shared client
        // is then scoped to the new product and env.
        product = TestPlatform.newProduct(TestPlatform.client("setup", ENV), ENV);
        zalravan = TestPlatform.client(product, ENV);
    }

    /** Registers a database on the product (remote + local), as a user does before connecting. */
    static String database(String type) {
        // The type and a nanoTime hex value make the tag unique per call, for example db-mysql-
        // followed by hex digits.
        String tag = "db-" + type + "-" + Long.toHexString(System.nanoTime());
        zalravan.databases().create(Map.of("name", tag, "tag", tag, "type", type, "product", product,
                "envs", List.of(Map.of("slug", ENV))));
        return tag;
    }

    @Test
    void connectCrudAndRawThroughAScopedConnection() {
        String db = database("mysql");
        // A scoped connection is tied to one database, so its calls below name only the table.
        DatabaseConnection conn = zalravan.databases().connectScoped(Map.of("database", db));
        assertNotNull(conn.getAdapter(), "the scoped connection finds the service's adapter");

        conn.insert(Map.of("table", "users", "data", List.of(Map.of("id", 1, "name", "ann"), Map.of("id", 2, "name", "bob"))));
        // Renames bob, id 2, to ben, so exactly one row is updated.
        assertEquals(1, conn.update(Map.of("table", "users", "where", Map.of("id", 2), "data", Map.of("name", "ben"))).get("updated"));
        assertEquals(1, conn.delete(Map.of("table", "users", "where", Map.of("id", 1))).get("deleted"));
        // After id 1 is deleted, only ben is left, and the raw query on name finds that one row.
        Map<String, Object> raw = conn.raw(Map.of("table", "users", "query", Map.of("name", "ben")));
        assertEquals(1, raw.get("count"));

        // UpsertOptions takes its arguments by position: table, row, conflict columns, then env,
        // product and database among null defaults. Matching on id, this one replaces ben with
        // bea.
        zalravan.databases().upsert(new WriteTypes.UpsertOptions("users", Map.of("id", 2, "name", "bea"),
                List.of("id"), null, null, ENV, product, db, null, null, null));
        // No row has id 3 yet, so this upsert inserts cy.
        zalravan.databases().upsert(new WriteTypes.UpsertOptions("users", Map.of("id", 3, "name", "cy"),
                List.of("id"), null, null, ENV, product, db, null, null, null));
        List<?> rows = (List<?>) zalravan.databases().query(Map.of("database", db, "table", "users")).get("rows");
        // Two rows remain: bea, whose id 2 was upserted, and cy, whose id 3 was inserted.
        assertEquals(2, rows.size());
        assertEquals(1, conn.count(Map.of("table", "users", "where", Map.of("name", "bea"))).intValue());
    }

    @Test
    void aggregationOverTheConnectedDatabase() {
        String db = database("postgresql");
        Map<String, Object> scope = Map.of("database", db, "table", "orders");
        zalravan.databases().insert(Map.of("database", db, "table", "orders", "data", List.of(
                Map.of("region", "eu", "amount", 10), Map.of("region", "eu", "amount", 30), Map.of("region", "us", "amount", 5))));

        // Sum 10 + 30 + 5 = 45; average 45 / 3 = 15; minimum 5.
        assertEquals(45.0, zalravan.databases().sum(with(scope, "field", "amount")).doubleValue());
        assertEquals(15.0, zalravan.databases().avg(with(scope, "field", "amount")).doubleValue());
        assertEquals(5, zalravan.databases().min(with(scope, "field", "amount")));
        // Each key of operations names one result: $count over "*" gives 3 rows, and $max over
        // amount gives 30.
        assertEquals(Map.of("n", 3, "top", 30), zalravan.databases().aggregate(with(scope, "operations",
                Map.of("n", Map.of("$count", "*"), "top", Map.of("$max", "amount")))));
        List<Map<String, Object>> groups = zalravan.databases().groupBy(with(with(scope, "groupBy", List.of("region")),
                "operations", Map.of("total", Map.of("$sum", "amount"))));
        // Two regions give two groups; the test expects eu first, with total 10 + 30 = 40.
        assertEquals(2, groups.size());
        assertEquals(Map.of("region", "eu"), groups.get(0).get("group"));
        assertEquals(40.0, ((Number) ((Map<?, ?>) groups.get(0).get("aggregates")).get("total")).doubleValue());
        // queryStats counts the three amount values.
        assertEquals(3, zalravan.databases().queryStats(with(scope, "field", "amount")).get("count"));
    }

    @Test
    void schemaTablesAndSnapshot() {
        String db = database("mariadb");
        Map<String, Object> scope = Map.of("database", db);
        zalravan.databases().createTable(with(with(scope, "table", "items"), "columns",
                List.of(Map.of("name", "id", "type", "integer"), Map.of("name", "sku", "type", "string"))));
        // One alteration adds a price field to the table just created.
        zalravan.databases().alterTable(with(with(scope, "table", "items"), "alterations",
                List.of(Map.of("type", "addField", "field", Map.of("name", "price", "type", "number")))));

        assertEquals(List.of("items"), zalravan.databases().listTables(scope));
        assertTrue(zalravan.databases().tableExists(with(scope, "table", "items")));
        // The schema snapshot is read by product, env and database and must hold the one table.
        Map<String, Object> snapshot = zalravan.databases().getSchemaSnapshot(product, ENV, db);
        assertEquals(1, ((List<?>) snapshot.get("tables")).size());
        zalravan.databases().dropTable(with(scope, "table", "items"));
        assertEquals(List.of(), zalravan.databases().listTables(scope));
    }

    @Test
    void migrationsLocalAndStored() {
        String db = database("postgresql");
        Map<String, Object> up = Map.of("type", "createCollection", "name", "audit",
                "fields", List.of(Map.of("name", "id", "type", "integer")));
        Map<String, Object> down = Map.of("type", "dropCollection", "name", "audit");
        // The migration's tag is the database tag plus ":m1", which ties it to that database for
        // fetchMigrations.
        zalravan.databases().createMigration(product, Map.of("tag", db + ":m1", "name", "audit table",
                "value", Map.of("up", List.of(up), "down", List.of(down))));
        // updateMigration finds the migration by tag and sets only the description.
        zalravan.databases().updateMigration(product, Map.of("tag", db + ":m1", "description", "adds audit"));
        Map<String, Object> stored = zalravan.databases().fetchMigration(product, db + ":m1");
        assertEquals("adds audit", stored.get("description"));
        assertEquals(1, zalravan.databases().fetchMigrations(product, db).size());

        // The stored value comes back as Object, so its up and down lists are read through an
        // unchecked cast.
        Map<String, Object> value = (Map<String, Object>) stored.get("value");
        // Local runs use the short tag m1, and the run result below is keyed by it.
        List<Map<String, Object>> defs = List.of(Map.of("tag", "m1", "up", value.get("up"), "down", value.get("down")));
        Map<String, Object> run = zalravan.databases().runMigration(Map.of("product", product, "database", db, "env", ENV, "migrations", defs));
        assertEquals(true, ((Map<?, ?>) run.get("m1")).get("success"));
        assertTrue(zalravan.databases().tableExists(Map.of("database", db, "table", "audit")));
        // After a successful run nothing is pending for the same definitions.
        assertEquals(0, zalravan.databases().getMigrationStatus(Map.of("product", product, "database", db, "env", ENV,
                "migrations", defs)).get("pending"));

        // Rollback applies the down steps, which drop the audit table again.
        zalravan.databases().rollbackMigration(Map.of("product", product, "database", db, "env", ENV, "migrations", defs));
        assertTrue(!zalravan.databases().tableExists(Map.of("database", db, "table", "audit")));
        zalravan.databases().deleteMigration(product, db + ":m1");
        assertEquals(0, zalravan.databases().fetchMigrations(product, db).size());
    }

    @Test
    void triggersRunDatabaseActionsAndActionsOfOtherServices() {
        String db = database("mysql");
        // Storage tag made unique with nanoTime hex, like the database tags.
        String storage = "st-" + Long.toHexString(System.nanoTime());
        zalravan.productsService().createStorage(product, Map.of("name", storage, "tag", storage, "type", "aws",
                "envs", List.of(Map.of("slug", ENV))));
        zalravan.databases().connect(Map.of("database", db));
        // Stored trigger, loaded from the platform; its action writes to another service.
        zalravan.databases().createTrigger(product, Map.of("tag", db + ":archive", "events", List.of("afterInsert"),
                "tables", List.of("orders"), "actions", List.of(Map.of("type", "storage.upload", "config",
                        Map.of("storage", storage, "path", "orders/{{record.id}}.json", "data", "{{record.item}}", "mimeType", "text/plain")))));
        // fetchTriggers finds the stored trigger through the db prefix of its tag.
        assertEquals(1, zalravan.databases().fetchTriggers(product, db).size());
        // Loading from the platform registers the stored trigger locally, so that executeTriggers
        // below can run it.
        zalravan.databases().loadTriggersFromBackend(product, db);

        List<TriggerTypes.TriggerResult> results = zalravan.databases().executeTriggers(TriggerTypes.TriggerEvent.AFTER_INSERT,
                Map.of("product", product, "database", db, "env", ENV), Map.of("table", "orders", "record", Map.of("id", 7, "item", "pen")));
        assertTrue(results.get(0).success(), () -> String.valueOf(results));
        Map<String, Object> file = zalravan.storage().download(Map.of("storage", storage, "path", "orders/7.json"));
        assertEquals("pen", file.get("data"));

        // A trigger registered in code, with the database runner installed, writes through the service.
        zalravan.databases().installDatabaseTriggerActionRunner();
        // TriggerDefinition is positional: name, events, tables, the action list, and true among
        // null defaults. Its database.insert action needs the runner installed just above.
        zalravan.databases().registerTrigger("orders", new TriggerTypes.TriggerDefinition("copy", null,
                List.of(TriggerTypes.TriggerEvent.AFTER_UPDATE), List.of("orders"), null,
                List.of(Map.of("type", "database.insert", "table", "order_log", "data", Map.of("order", "{{record.id}}"))),
                true, null, null));
        zalravan.databases().executeTriggers(TriggerTypes.TriggerEvent.AFTER_UPDATE,
                Map.of("product", product, "database", db, "env", ENV), Map.of("table", "orders", "record", Map.of("id", 7)));
        List<?> log = (List<?>) zalravan.databases().query(Map.of("database", db, "table", "order_log")).get("rows");
        // The update event for record 7 wrote exactly one row into order_log.
        assertEquals(1, log.size());
    }

    @Test
    void storedActionsCreateFetchAndExecute() {
        String db = database("postgresql");
        // Stored action tags are product:database:name, and fetchActions lists them by the
        // product:database prefix.
        String tag = product + ":" + db + ":by-email";
        zalravan.databases().createAction(Map.of("tag", tag, "name", "by email", "tableName", "users", "operation", "QUERY",
                "template", Map.of("where", Map.of("email", "{{email}}"))));
        assertEquals("by email", zalravan.databases().fetchAction(tag).get("name"));
        assertEquals(1, zalravan.databases().fetchActions(product + ":" + db).size());

        // executeAction names the action by its short name, by-email, together with product and
        // database.
        Map<String, Object> out = zalravan.databases().executeAction(Map.of("product", product, "database", db,
                "action", "by-email", "input", Map.of("email", "a@b.c")));
        // The {{email}} placeholder in the template is filled from input.
        assertEquals(Map.of("where", Map.of("email", "a@b.c")), out.get("resolvedTemplate"));
        // The start is one minute ahead. With every set to 1000 ms, the job is expected to be
        // scheduled, recurring, and next due at start + 1000.
        long later = System.currentTimeMillis() + 60_000;
        Map<String, Object> job = zalravan.databases().dispatchAction(Map.of("schedule", Map.of("start_at", later, "every", 1000)));
        assertEquals(List.of("scheduled", true, later + 1000), List.of(job.get("status"), job.get("recurring"), job.get("next_run_at")));
        zalravan.databases().deleteAction(tag);
        // After deletion, fetchAction gives null rather than throwing.
        assertEquals(null, zalravan.databases().fetchAction(tag));
    }

    /**
     * A new HashMap each time, because the base maps are often immutable Map.of values that must
     * not be changed.
     */
    static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        Map<String, Object> out = new java.util.HashMap<>(base);
        out.put(key, value);
        return out;
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "cassandra", "mariadb", "postgresql", "mongodb", "dynamodb"})
    void aQueryWithTheLargestLimitAndAnOffsetReturnsTheRemainingRows(String type) {
        String db = database(type);
        zalravan.databases().insert(Map.of("database", db, "table", "users", "data", List.of(Map.of("id", 1), Map.of("id", 2))));
        List<?> rows = (List<?>) zalravan.databases().query(Map.of("database", db, "table", "users",
                "limit", Integer.MAX_VALUE, "offset", 1)).get("rows");
        assertEquals(List.of(2), rows.stream().map(r -> ((Map<?, ?>) r).get("id")).toList());
    }
}
