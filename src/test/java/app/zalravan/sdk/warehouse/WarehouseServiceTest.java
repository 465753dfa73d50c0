/*
 * Exercises the warehouse facade over the database, graph and vector sources registered on one
 * product. setUp creates the components and the users table, registers every source, and seeds
 * users, orders and catalog products that most tests read. Tests that change those rows put them
 * back, and tests needing their own tables use shop() names carrying the per-run suffix. The tests
 * cover single-source selects, joins across sources, validation errors, writes, and saga
 * transactions with commit, compensation and resume from persisted state.
 */
package app.zalravan.sdk.warehouse;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.warehouse.parser.QueryValidationError;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Warehouse jobs through zalravan.warehouse(): a live MariaDB table (127.0.0.1:3306, db test), an
 * in-memory PostgreSQL database, an in-memory graph and an in-memory vector index, all reached
 * through the facade's database, graph and vector services.
 */
class WarehouseServiceTest {
    static final String ENV = "dev";
    /**
     * A random 8-character suffix keeps the users table name unique per run, and the shop tables
     * built by shop() reuse it.
     */
    static final String USERS = "wh_users_" + UUID.randomUUID().toString().substring(0, 8);
    static Zalravan zalravan;
    static WarehouseService warehouse;
    static String product;

    @BeforeAll
    static void setUp() {
        product = TestPlatform.newProduct(TestPlatform.client("", ENV), ENV);
        zalravan = TestPlatform.client(product, ENV);
        warehouse = zalravan.warehouse();
        // Each component() call adds a component to the product through a product update. The
        // pairs after the tag add fields such as the database type or the vector environments.
        component("database", "crm", "type", "mariadb");
        component("database", "shop", "type", "postgresql");
        component("graph", "catalog");
        component("vector", "docs", "envs", List.of(Map.of("slug", ENV)));

        // crm is connected live with a connection string, and the users table is created on it
        // with raw SQL before any warehouse call touches it.
        zalravan.databases().connect(Map.of("database", "crm", "live", true,
                "connectionString", "mariadb://root@127.0.0.1:3306/test"));
        zalravan.databases().raw(Map.of("database", "crm",
                "query", "CREATE TABLE " + USERS + " (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40), created_at VARCHAR(40), updated_at VARCHAR(40))"));
        // Each source is registered before use. A query naming an unregistered tag fails
        // validation, as invalidQueryListsItsErrors shows.
        warehouse.registerDatabase("crm", null, null);
        warehouse.registerDatabase("shop", null, null);
        warehouse.registerGraph("catalog", null, null);
        warehouse.registerVector("docs", null, null);

        // Seed data: Ada and Cy live in Oslo and Bo in Rome. Ada has orders 10 (p1) and 11 (p2),
        // Bo has order 12 (p1), and the catalog holds p1 Lamp and p2 Desk.
        warehouse.insert(users(), List.of(row("id", 1, "name", "Ada", "city", "Oslo"), row("id", 2, "name", "Bo", "city", "Rome"),
                row("id", 3, "name", "Cy", "city", "Oslo")), null);
        warehouse.insert(orders(), List.of(row("id", 10, "user_id", 1, "product_id", "p1"), row("id", 11, "user_id", 1, "product_id", "p2"),
                row("id", 12, "user_id", 2, "product_id", "p1")), null);
        warehouse.insert(Map.of("type", "graph", "tag", "catalog", "entity", "Product"),
                List.of(row("id", "p1", "title", "Lamp"), row("id", "p2", "title", "Desk")), null);
    }

    @AfterAll
    static void tearDown() {
        // IF EXISTS lets teardown pass even when the table was never created.
        zalravan.databases().raw(Map.of("database", "crm", "query", "DROP TABLE IF EXISTS " + USERS));
    }

    static void component(String type, String tag, Object... kv) {
        // row() builds the base, and putAll then merges the extra pairs, which can override
        // component, action or tag.
        Map<String, Object> m = row("component", type, "action", "create", "tag", tag);
        m.putAll(row(kv));
        zalravan.product().update(product, m);
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys must be Strings, or the cast throws ClassCastException, and an odd number of
        // arguments throws ArrayIndexOutOfBoundsException. Insertion order is kept, so maps
        // compare in the field order given.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The aliases u and o are what qualified names such as u.city and o.user_id refer to.
     */
    static Map<String, Object> users() { return row("type", "database", "tag", "crm", "entity", USERS, "alias", "u"); }
    static Map<String, Object> orders() { return row("type", "database", "tag", "shop", "entity", "orders", "alias", "o"); }
    /**
     * Shop tables get the per-run suffix, so repeated runs do not meet leftover rows.
     */
    static Map<String, Object> shop(String entity, String alias) { return row("type", "database", "tag", "shop", "entity", entity + "_" + USERS, "alias", alias); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> data(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    static List<Object> names(List<Map<String, Object>> rows, String field) {
        return rows.stream().map(x -> x.get(field)).toList();
    }

    @SuppressWarnings("unchecked")
    static List<Object> stepStatuses(Map<String, Object> state) {
        // Maps each step in a saga state to its status, in step order.
        return ((List<Map<String, Object>>) state.get("steps")).stream().map(x -> x.get("status")).toList();
    }

    @Test
    void queryReadsOneSource() {
        // The where key uses the alias-qualified column. Ada and Cy come back in seed order, and
        // count equals the number of rows.
        Map<String, Object> r = warehouse.query(row("operation", "select", "from", users(), "where", Map.of("u.city", "Oslo")));
        assertEquals(List.of("Ada", "Cy"), names(data(r), "name"));
        assertEquals(2, r.get("count"));
    }

    @Test
    void queryJoinsTwoSources() {
        // The inner join yields Ada-10, Ada-11 and Bo-12. Offset 1 with limit 1 keeps only Ada-11,
        // and the selected fields come back under their bare names.
        Map<String, Object> r = warehouse.query(row("operation", "select", "from", users(),
                "join", List.of(row("type", "inner", "source", orders(), "on", Map.of("left", "u.id", "right", "o.user_id"))),
                "fields", List.of("u.name", "o.id"), "offset", 1, "limit", 1));
        assertEquals(List.of(Map.of("name", "Ada", "id", 11)), data(r));
    }

    @Test
    void queryJoinsThreeSources() {
        // The second join matches each order's product_id to a Product id in the graph. Orders 10,
        // 11 and 12 give Ada:Lamp, Ada:Desk and Bo:Lamp, and metadata reports all three sources
        // queried.
        Map<String, Object> r = warehouse.query(row("operation", "select", "from", users(),
                "join", List.of(
                        row("type", "inner", "source", orders(), "on", Map.of("left", "u.id", "right", "o.user_id")),
                        row("type", "inner", "source", row("type", "graph", "tag", "catalog", "entity", "Product", "alias", "p"),
                                "on", Map.of("left", "o.product_id", "right", "p.id"))),
                "fields", List.of("u.name", "p.title")));
        assertEquals(List.of("Ada:Lamp", "Ada:Desk", "Bo:Lamp"),
                data(r).stream().map(x -> x.get("name") + ":" + x.get("title")).toList());
        assertEquals(3, ((Map<?, ?>) r.get("metadata")).get("sourcesQueried"));
    }

    @Test
    void invalidQueryListsItsErrors() {
        // All three problems are reported together and in this order: the unknown source, the
        // missing data and the missing where clause.
        QueryValidationError e = assertThrows(QueryValidationError.class,
                () -> warehouse.query(row("operation", "update", "from", row("type", "database", "tag", "nowhere", "entity", "x"))));
        assertEquals(List.of("from: data source 'nowhere' is not registered", "Update operation requires data",
                "Update operation requires where clause (use { } for all rows)"), e.errors());
    }

    @Test
    void vectorSourceIsWrittenAndSearched() {
        Map<String, Object> docs = row("type", "vector", "tag", "docs", "entity", "notes");
        // Two 2-value vectors are inserted under entity notes. Searching with (0.1, 0.9) and limit
        // 1 returns b, the nearer one.
        warehouse.insert(docs, List.of(row("id", "a", "values", List.of(1.0, 0.0)), row("id", "b", "values", List.of(0.0, 1.0))), null);
        List<Map<String, Object>> hits = warehouse.select(docs, row("where", Map.of("vector", List.of(0.1, 0.9)), "limit", 1));
        assertEquals(List.of("b"), names(hits, "id"));
    }

    @Test
    void selectInsertUpdateUpsertDeleteOnTheLiveDatabase() {
        Map<String, Object> lima = Map.of("city", "Lima");
        // Rows 7 and 8 are new and both in Lima, so the insert affects 2.
        assertEquals(2, warehouse.insert(users(), List.of(row("id", 7, "name", "Di", "city", "Lima"), row("id", 8, "name", "Ed", "city", "Lima")), null).get("affectedRows"));
        assertEquals(1, warehouse.update(users(), Map.of("name", "Dee"), Map.of("u.id", 7), null).get("affectedRows"));
        // Upsert with id as the conflict key updates row 8 to Eddy and inserts row 9 as Flo, so
        // Lima then holds Dee, Eddy and Flo.
        warehouse.query(row("operation", "upsert", "from", users(), "data", row("id", 8, "name", "Eddy", "city", "Lima"), "conflictKeys", List.of("id")));
        warehouse.query(row("operation", "upsert", "from", users(), "data", row("id", 9, "name", "Flo", "city", "Lima"), "conflictKeys", List.of("id")));
        assertEquals(List.of("Dee", "Eddy", "Flo"), names(warehouse.select(users(), Map.of("where", lima)), "name"));
        // Deleting by city removes all three Lima rows, leaving only the three seed users for the
        // other tests.
        assertEquals(3, warehouse.delete(users(), lima, null).get("affectedRows"));
        assertEquals(List.of(), warehouse.select(users(), Map.of("where", lima)));
        assertEquals(List.of("Ada", "Bo", "Cy"), names(warehouse.select(users(), null), "name"));
    }

    @Test
    void transactionCommitsEveryOperation() {
        // The two operations hit different sources: an order insert on shop and a user update on
        // crm.
        Map<String, Object> r = warehouse.transaction(List.of(
                row("operation", "insert", "from", orders(), "data", row("id", 30, "user_id", 3, "product_id", "p2")),
                row("operation", "update", "from", users(), "data", Map.of("city", "Bergen"), "where", Map.of("id", 3))), null);
        assertEquals("committed", r.get("status"));
        // Step results are keyed "main" for the first operation and step_1 for the second, in that
        // order.
        assertEquals(List.of("main", "step_1"), List.copyOf(((Map<?, ?>) r.get("stepResults")).keySet()));
        assertEquals(List.of("Cy"), names(warehouse.select(users(), Map.of("where", Map.of("city", "Bergen"))), "name"));
        String sagaId = String.valueOf(r.get("sagaId"));
        // Resuming an already committed saga reports committed without running the insert again,
        // so order 30 still appears once.
        assertEquals("committed", warehouse.resumeSaga(sagaId).get("status"));
        assertEquals(1, warehouse.select(orders(), Map.of("where", Map.of("id", 30))).size());
        assertEquals(List.of("completed", "completed"), stepStatuses(warehouse.getSagaState(sagaId)));
        // Undoes the changes, so Cy is back in Oslo and order 30 is gone for the other tests.
        warehouse.transaction(List.of(row("operation", "delete", "from", orders(), "where", Map.of("id", 30)),
                row("operation", "update", "from", users(), "data", Map.of("city", "Oslo"), "where", Map.of("id", 3))), null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void failedTransactionCompensatesTheCompletedOperations() {
        // The third insert reuses user id 1, a primary key Ada already holds, so it fails. With
        // maxAttempts 2 it is tried twice, then the two completed steps run their compensations,
        // deleting order 40 and user 5.
        Map<String, Object> r = warehouse.transaction(List.of(
                row("operation", "insert", "from", orders(), "data", row("id", 40, "user_id", 2, "product_id", "p2"),
                        "compensation", row("operation", "delete", "from", orders(), "where", Map.of("id", 40))),
                row("operation", "insert", "from", users(), "data", row("id", 5, "name", "Gus", "city", "Nice"),
                        "compensation", row("operation", "delete", "from", users(), "where", Map.of("id", 5))),
                row("operation", "insert", "from", users(), "data", row("id", 1, "name", "Dup", "city", "Nice"))),
                Map.of("retry", Map.of("maxAttempts", 2)));
        assertEquals("rolled_back", r.get("status"));
        // The error names step_2, the failing third operation.
        assertTrue(String.valueOf(r.get("error")).contains("step_2"), String.valueOf(r.get("error")));
        Map<String, Object> state = warehouse.getSagaState(String.valueOf(r.get("sagaId")));
        assertEquals(List.of("compensated", "compensated", "failed"), stepStatuses(state));
        assertEquals(2, ((List<Map<String, Object>>) state.get("steps")).get(2).get("attempts"));
        assertEquals(List.of(), warehouse.select(orders(), Map.of("where", Map.of("id", 40))));
        assertEquals(List.of(), warehouse.select(users(), Map.of("where", Map.of("city", "Nice"))));
        // An unknown saga id gives null state here, whereas resumeSaga throws for such an id.
        assertNull(warehouse.getSagaState("saga_unknown"));
    }

    @Test
    void resumeSagaContinuesASagaCutShortFromItsPersistedState() {
        // The hooks keep saga states in this map: the save hook stores each state by its sagaId,
        // and the load hook is store::get.
        Map<String, Map<String, Object>> store = new HashMap<>();
        // A one-element array lets the lambda change the flag while capturing only an effectively
        // final local. The flag makes the Error happen once, so the saves during resume go
        // through.
        boolean[] crashed = {false};
        WarehouseTypes.SagaStateHooks hooks = new WarehouseTypes.SagaStateHooks(state -> {
            store.put(String.valueOf(state.get("sagaId")), state);
            // When the first step has completed and the second is executing, the save hook throws
            // an Error. The transaction stops there, with that state already stored.
            if (!crashed[0] && stepStatuses(state).equals(List.of("completed", "executing"))) {
                crashed[0] = true;
                throw new Error("process died");
            }
        }, store::get);
        // A separate WarehouseService is built with the hooks in its config, and only shop needs
        // registering for these two inserts.
        WarehouseService ws = new WarehouseService(zalravan.databases(), zalravan.graphs(), zalravan.vectors(),
                WarehouseTypes.WarehouseContext.of(ENV, product),
                new WarehouseTypes.WarehouseConfig(null, null, null, null, null, null, null, null, hooks, null));
        ws.registerDatabase("shop", null, null);
        assertThrows(Error.class, () -> ws.transaction(List.of(
                row("operation", "insert", "from", orders(), "data", row("id", 50, "user_id", 3, "product_id", "p1")),
                row("operation", "insert", "from", orders(), "data", row("id", 51, "user_id", 3, "product_id", "p2"))), null));
        String sagaId = store.keySet().iterator().next();
        // The state read back through the load hook still says executing.
        assertEquals("executing", ws.getSagaState(sagaId).get("status"));

        // resumeSaga picks up from the stored state and completes the second insert, so orders 50
        // and 51 both exist. They are deleted afterwards for the other tests.
        assertEquals("committed", ws.resumeSaga(sagaId).get("status"));
        assertEquals(List.of(50, 51), names(ws.select(orders(), Map.of("where", Map.of("user_id", 3))), "id"));
        ws.delete(orders(), Map.of("user_id", 3), null);
        // Unlike getSagaState, resumeSaga refuses an unknown id with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ws.resumeSaga("saga_unknown"));
    }

    @Test
    void oneSourceSelectReturnsOnlyTheFields() {
        // With fields set, a one-source select returns only name, with the u. prefix dropped.
        assertEquals(List.of(Map.of("name", "Bo")), warehouse.select(users(), row("fields", List.of("u.name"), "where", Map.of("u.city", "Rome"))));
    }

    @Test
    void nestedLoopJoinMatchesKeysAsTheHashJoinDoes() {
        Map<String, Object> regions = shop("regions", "r");
        // The uid values are Long while user ids are Integer, and one region has a null city.
        warehouse.insert(regions, List.of(row("uid", 1L, "city", "Oslo"), row("uid", 2L, "city", null)), null);
        // r.uid matches u.id for 1 and 2 despite the differing number types, giving Ada and Bo.
        assertEquals(List.of("Ada", "Bo"), names(data(warehouse.query(row("operation", "select", "from", users(),
                "join", List.of(row("type", "inner", "source", regions, "on", Map.of("left", "r.uid", "right", "u.id")))))), "name"));
        // A self-join on city matches only Oslo, because the null city does not match the other
        // null.
        assertEquals(List.of("Oslo"), names(data(warehouse.query(row("operation", "select", "from", regions,
                "join", List.of(row("type", "inner", "source", shop("regions", "s"), "on", Map.of("left", "r.city", "right", "s.city")))))), "city"));
        List<Map<String, Object>> unequal = data(warehouse.query(row("operation", "select", "from", regions,
                "join", List.of(row("type", "inner", "source", users(), "on", Map.of("left", "r.uid", "right", "u.id", "operator", "!="))))));
        // With "!=", every joined row has to pair unequal keys. They are compared as strings, so
        // 1L and 1 count as equal.
        assertTrue(unequal.stream().noneMatch(x -> String.valueOf(x.get("r.uid")).equals(String.valueOf(x.get("u.id")))), unequal.toString());
    }

    @Test
    void joinInputsAreReadInFull() {
        Map<String, Object> visits = shop("visits", "v");
        // All 130 visits belong to user 1, so the join yields 130 rows and limit 120 still returns
        // 120. Reading either input only in part could return fewer.
        warehouse.insert(visits, IntStream.range(0, 130).mapToObj(i -> row("id", i, "user_id", 1)).toList(), null);
        assertEquals(120, data(warehouse.query(row("operation", "select", "from", visits, "limit", 120,
                "join", List.of(row("type", "inner", "source", users(), "on", Map.of("left", "v.user_id", "right", "u.id")))))).size());
    }

    @Test
    void graphSourceKeepsLabelsDepthAndWhereIds() {
        // A separate graph named stock leaves the catalog graph that other tests join on
        // untouched.
        component("graph", "stock");
        warehouse.registerGraph("stock", null, null);
        Map<String, Object> sku = row("type", "graph", "tag", "stock", "entity", "Sku", "alias", "s");
        warehouse.insert(sku, List.of(row("id", "p1", "price", 30), row("id", "p2", "price", 40)), null);
        Map<String, Object> maker = row("type", "graph", "tag", "stock", "entity", "Maker", "alias", "m");
        warehouse.insert(maker, List.of(row("id", "M1")), null);
        // Only p1 gets a MADE_BY edge, pointing to M1.
        zalravan.graphs().createRelationship(Map.of("graph", "stock", "relationship", Map.of("type", "MADE_BY", "startNodeId", "p1", "endNodeId", "M1")));
        assertEquals(List.of("p1", "p2"), names(warehouse.select(sku, null), "id"));
        assertEquals(1, warehouse.update(sku, Map.of("price", 35), Map.of("s.id", "p1"), null).get("affectedRows"));
        // The graph join follows MADE_BY from each order's product_id. Orders 10 and 12 are p1 and
        // reach M1, while order 11 is p2, has no edge and drops out, giving M1 twice.
        assertEquals(List.of("M1", "M1"), names(data(warehouse.query(row("operation", "select", "from", orders(), "join", List.of(row("type", "graph",
                "source", maker, "on", Map.of("left", "o.product_id"), "graph", Map.of("relationship", "MADE_BY")))))), "m.id"));
    }

    @Test
    void vectorUpdateAndDeleteReachTheIndex() {
        Map<String, Object> drafts = row("type", "vector", "tag", "docs", "entity", "drafts");
        // insert takes a single row map here, not only a list.
        assertEquals(1, warehouse.insert(drafts, row("id", "d1", "values", List.of(1.0, 0.0)), null).get("affectedRows"));
        // Update and delete by id each report one affected row.
        assertEquals(List.of(1, 1), List.of(warehouse.update(drafts, row("id", "d1", "values", List.of(0.0, 1.0)), Map.of("id", "d1"), null).get("affectedRows"),
                warehouse.delete(drafts, Map.of("id", "d1"), null).get("affectedRows")));
    }

    @Test
    void upsertWithoutKeysPicksTheRowById() {
        Map<String, Object> colors = shop("colors", "c");
        warehouse.insert(colors, List.of(row("id", 1, "label", "red"), row("id", 2, "label", "blue")), null);
        // Without conflict keys the row is matched on id, so id 2 becomes navy while id 1 keeps
        // red.
        warehouse.upsert(colors, row("id", 2, "label", "navy"), null);
        assertEquals(List.of("red", "navy"), names(warehouse.select(colors, null), "label"));
    }

    @Test
    void rolledBackTransactionQueryReportsItsStatus() {
        Map<String, Object> ledger = shop("ledger", "l");
        // The insert carries a compensation and a transaction whose operations include a delete on
        // the unregistered source nowhere. That delete fails, and the query reports rolled_back.
        Map<String, Object> r = warehouse.query(row("operation", "insert", "from", ledger, "data", row("id", 1),
                "compensation", row("operation", "delete", "from", ledger, "where", Map.of("id", 1)), "transaction", Map.of("operations",
                        List.of(Map.of("operation", row("operation", "delete", "from", row("type", "database", "tag", "nowhere", "entity", "x"), "where", Map.of()))))));
        assertEquals("rolled_back", r.get("status"));
    }

    @Test
    void fullJoinAfterAnotherJoinKeepsUnmatchedRowsOfBothSides() {
        Map<String, Object> a = shop("fa", "a");
        Map<String, Object> b = shop("fb", "b");
        Map<String, Object> c = shop("fc", "c");
        warehouse.insert(a, List.of(row("id", 1), row("id", 2)), null);
        warehouse.insert(b, List.of(row("aid", 1), row("aid", 2)), null);
        // The row with bid 9 has no match in b.
        warehouse.insert(c, List.of(row("bid", 1), row("bid", 9)), null);
        // a and b inner-join to (1,1) and (2,2). The full join with c matches bid 1, keeps (2,2)
        // with no c row, and adds c's row 9 with no a or b: 3 rows in all.
        assertEquals(3, data(warehouse.query(row("operation", "select", "from", a, "join", List.of(
                row("type", "inner", "source", b, "on", Map.of("left", "a.id", "right", "b.aid")),
                row("type", "full", "source", c, "on", Map.of("left", "b.aid", "right", "c.bid")))))).size());
    }
}
