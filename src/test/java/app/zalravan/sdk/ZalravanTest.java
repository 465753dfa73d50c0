/*
 * Checks both public constructors of Zalravan against the platform. The three-argument form
 * creates and fetches a product but cannot start the monitor without Redisson. The seven-argument
 * form with Redis runs a database insert and query without naming a product or env per call.
 */
package app.zalravan.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.zalravan.stubs.PlatformStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ZalravanTest {

    @Test
    void threeArgumentClientTakesTheApiEnvFromTheSystemAndReachesThePlatform() {
        PlatformStandIn.ensureStarted();
        Zalravan zalravan = new Zalravan(TestPlatform.AUTH, "shop", "prod");

        String tag = TestPlatform.newProduct(zalravan, "prod");

        assertEquals(tag, zalravan.product().fetch(tag).get("tag"));
        assertThrows(IllegalStateException.class, zalravan::monitor, "the workers need a Redisson client");
    }

    @Test
    void sevenArgumentClientWithRedisUsesTheConstructorsProductAndEnv() {
        String product = TestPlatform.newProduct(TestPlatform.client(null, null), "prod");
        Zalravan zalravan = TestPlatform.redisClient(product, "prod");
        zalravan.productsService().createDatabase(product, Map.of("tag", "orders", "type", "mysql",
                "envs", List.of(Map.of("slug", "prod"))));

        // No product or env in the call; the constructor's product and "prod" select the database.
        zalravan.databases().insert(Map.of("database", "orders", "table", "orders", "data", Map.of("sku", "A1")));

        Map<String, Object> found = zalravan.databases().query(Map.of("database", "orders", "table", "orders"));
        // Exactly the one inserted row is expected, since the product is new.
        assertEquals(1, ((List<?>) found.get("rows")).size());
    }
}
