/*
 * Drives product-level calls through a Zalravan client created for the prod env, in three tests.
 * The first runs a product through create, update, env creation and delete. The second connects an
 * app from the catalog and adds it to a product. The third creates each kind of component,
 * bootstraps several of them, builds the product and generates an executable payload. Each test
 * creates its own product with TestPlatform.newProduct, so the tests do not depend on one
 * another's rows.
 */
package app.zalravan.sdk.products;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.products.builder.ProductBuilder;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Through the facade on the platform stand-in: products and envs, apps on a product, components. */
class ProductJobsTest {

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own client.
     */
    private final Zalravan zalravan = TestPlatform.client("unused", "prod");

    /**
     * Collects each row's slug in list order, for order-sensitive comparisons.
     */
    private static List<Object> slugs(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.get("slug")).toList();
    }

    @Test
    void productsAndEnvsLiveThroughCreateUpdateEnvAndDelete() {
        String tag = TestPlatform.newProduct(zalravan, "prod");

        zalravan.product().init(tag);
        Map<String, Object> row = zalravan.product().fetch(tag);
        assertEquals(tag, row.get("tag"));
        // prod exists already because newProduct created the product with it.
        assertTrue(zalravan.product().hasEnvSlug(tag, "prod"));

        zalravan.product().update(tag, Map.of("description", "the shop"));
        zalravan.product().createEnv(tag, Map.of("slug", "staging", "name", "Staging"));
        assertEquals("the shop", zalravan.product().fetch(tag).get("description"));
        assertTrue(zalravan.product().hasEnvSlug(tag, "staging"));
        // Envs are listed in creation order: prod, then the staging env added above.
        assertEquals(List.of("prod", "staging"), slugs(zalravan.product().environments().list(tag)));
        assertTrue(zalravan.products().fetchWorkspaceProducts("all", TestPlatform.AUTH).stream()
                .anyMatch(p -> tag.equals(p.get("tag"))));

        zalravan.product().delete(tag);
        // After delete, fetchProductByTag returns null, while product().fetch throws instead.
        assertNull(zalravan.products().fetchProductByTag(tag, TestPlatform.AUTH));
        // The harmless mistake: an unknown product tag is reported, not a NullPointerException.
        IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> zalravan.product().fetch(tag));
        assertTrue(unknown.getMessage().contains("not found"), unknown.getMessage());
    }

    @Test
    void anAppFromTheCatalogConnectsAndIsAddedToAProduct() {
        String product = TestPlatform.newProduct(zalravan, "prod");
        // The UUID in the name keeps each run's app distinct.
        String appTag = (String) zalravan.app().create(Map.of("app_name", "Billing " + UUID.randomUUID())).get("tag");

        Map<String, Object> connected = zalravan.product().apps().connect(product, appTag);
        String accessTag = (String) connected.get("access_tag");
        // The access tag is the app tag, a colon, then a suffix.
        assertTrue(accessTag.startsWith(appTag + ":"), accessTag);
        assertEquals(accessTag, zalravan.product().apps().connect(product, appTag).get("access_tag"), "connect again reuses the access");

        zalravan.product().apps().add(product, Map.of("access_tag", accessTag, "name", "Billing",
                "envs", List.of(Map.of("product_env_slug", "prod", "app_env_slug", "prod"))));
        // Adding the same access tag again does not make a second entry; list still returns one
        // app.
        zalravan.product().apps().add(product, Map.of("access_tag", accessTag));

        List<Map<String, Object>> apps = zalravan.product().apps().list(product);
        assertEquals(1, apps.size());
        Map<String, Object> row = zalravan.product().apps().fetch(product, accessTag);
        assertEquals(appTag, row.get("app_tag"));
        // With no pricing given, the pricing tag is the app tag followed by ":free".
        assertEquals(appTag + ":free", row.get("pricing_tag"));
        assertNull(row.get("name"));
    }

    @Test
    void componentsBuilderBootstrapAndExecutablePayload() {
        String product = TestPlatform.newProduct(zalravan, "prod");
        ProductsService products = zalravan.productsService();

        // Each component is given a prod env only, matching the env this product was created with.
        products.createStorage(product, Map.of("tag", "files", "name", "Files",
                "envs", List.of(Map.of("slug", "prod", "type", "aws_s3", "config", Map.of("bucket", "b1")))));
        products.createDatabase(product, Map.of("tag", "users", "type", "postgresql",
                "envs", List.of(Map.of("slug", "prod", "connection_url", "postgresql://u:secret@db/users"))));
        products.createMessageBroker(product, Map.of("tag", "orders", "name", "Orders",
                "envs", List.of(Map.of("slug", "prod", "type", "redis", "config", Map.of("host", "127.0.0.1", "port", 6379)))));
        // The topic tag is the broker tag, a colon, then the topic's own tag; bootstrapBroker
        // below takes them as two separate arguments.
        products.createMessageBrokerTopic(product, Map.of("tag", "orders:created", "name", "Created"));
        products.createGraph(product, Map.of("tag", "social", "envs", List.of(Map.of("slug", "prod", "type", "neo4j"))));
        products.createVector(product, Map.of("tag", "docs", "envs", List.of(Map.of("slug", "prod", "type", "memory"))));
        // Creating storage with a tag that already exists throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> products.createStorage(product, Map.of("tag", "files"), true));
        products.updateStorage(product, "files", Map.of("name", "Files v2"));

        String productId = products.resolveProductIdByTag(product);
        assertEquals("Files v2", products.fetchProductComponentByTag(productId, "storage", "files").get("name"));
        // The unchecked cast reads the first env's connection_url as stored, which differs from
        // the url given.
        String storedUrl = (String) ((List<Map<String, Object>>) products.fetchProductComponentByTag(productId, "database", "users")
                .get("envs")).get(0).get("connection_url");
        assertNotEquals("postgresql://u:secret@db/users", storedUrl, "the connection url is stored encrypted");

        BootstrapModels.BootstrapDatabaseResponse db = products.bootstrapDatabase(
                new BootstrapModels.BootstrapDatabaseParams(product, "prod", "users"));
        assertEquals(productId, db.product_id());
        // bootstrapDatabase returns the original connection url, not the stored form.
        assertEquals("postgresql://u:secret@db/users", db.database_env().get("connection_url"));
        BootstrapModels.BootstrapBrokerResponse broker = products.bootstrapBroker(
                new BootstrapModels.BootstrapBrokerParams(product, "prod", "orders", "created"));
        assertEquals("created", broker.topic().get("tag"));
        assertEquals("prod", products.bootstrapStorage(new BootstrapModels.BootstrapStorageParams(product, "prod", "files"))
                .storage_env().get("slug"));
        // An unknown graph tag yields a response whose graph is null, not an exception.
        assertNull(products.bootstrapGraph(new BootstrapModels.BootstrapGraphParams(product, "prod", "missing")).graph());

        ProductBuilder builder = products.builder(product);
        builder.app("billing").withName("Billing").withAccessTag("billing:ws").register();
        // build returns a map that holds product_tag and the registered apps keyed by app tag.
        Map<String, Object> built = builder.build();
        assertEquals(product, built.get("product_tag"));
        assertTrue(((Map<?, ?>) built.get("apps")).containsKey("billing"));

        // The inputs come back as the payload's message, and meta.targets_found marks the event
        // true, since the orders:created topic exists.
        BootstrapModels.GenerateExecutablePayloadResponse payload = builder.executable().payload()
                .withEnvSlug("prod").with("operation_family", "broker").with("targets", Map.of("event", "orders:created"))
                .withInputs(Map.of("id", 1)).generate();
        assertEquals(product, payload.payload().get("product"));
        assertEquals(Map.of("id", 1), payload.payload().get("message"));
        assertEquals(Map.of("event", true), payload.meta().get("targets_found"));
        assertFalse(products.fetchProductComponents(productId, "storage").isEmpty());
        // Only checks that an exists key comes back, not its value.
        assertNotNull(products.checkProductNameExists(product).get("exists"));
    }
}
