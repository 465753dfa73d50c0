/*
 * Exercises the Zalravan facade's app, log and account APIs against the platform. A helper builds
 * a product with a connected app that has one POST action. The tests run that action, read back
 * its action log, write and aggregate database logs, dispatch the action as a Redis job, and call
 * the user, workspace, webhook and pricing APIs. Each test makes its own product and app with
 * random names. Setup uses a client whose product is "unused", while run and dispatch use a client
 * scoped to the new product and "prod".
 */
package app.zalravan.sdk.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.jobs.RedissonJobQueueAdapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/** Through the facade on the platform stand-in: app actions, logs, account APIs. */
class ActionLogAccountJobsTest {

    /** A product holding a connected app with one action; returns {product, accessTag, appTag, appId}. */
    private static Map<String, String> productWithAction(Zalravan zalravan) {
        // The app is created, then connected to the product to get an access tag, and that access
        // tag is added to the product; run and dispatch address the app by the access tag, not by
        // the app tag.
        String product = TestPlatform.newProduct(zalravan, "prod");
        // The UUID in the app name avoids clashes between runs; the free tier's calls limit of 100
        // is read back in the pricing test.
        Map<String, Object> app = zalravan.app().create(Map.of("app_name", "Payments " + UUID.randomUUID(),
                "envs", List.of(Map.of("slug", "prod", "base_url", "https://payments.example")),
                "actions", List.of(Map.of("tag", "charge", "method", "POST", "resource", "/charges")),
                "pricing", List.of(Map.of("tag", "free", "limits", Map.of("calls", 100)))));
        String appTag = (String) app.get("tag");
        String accessTag = (String) zalravan.product().apps().connect(product, appTag).get("access_tag");
        zalravan.product().apps().add(product, Map.of("access_tag", accessTag));
        return Map.of("product", product, "accessTag", accessTag, "appTag", appTag, "appId", (String) app.get("_id"));
    }

    @Test
    void runTakesProductAndEnvFromTheClientAndLogsAreReadBack() {
        // This client only creates data; the calls below go through a client scoped to the new
        // product and "prod".
        Zalravan setup = TestPlatform.client("unused", "prod");
        Map<String, String> p = productWithAction(setup);
        Zalravan zalravan = TestPlatform.client(p.get("product"), "prod");

        Map<String, Object> result = zalravan.api().run(Map.of("app", p.get("accessTag"), "action", "charge",
                "input", Map.of("amount", 5)));
        // The test expects the input back as data, along with the env the action ran in.
        assertEquals(true, result.get("success"));
        assertEquals(Map.of("amount", 5), result.get("data"));
        assertEquals("prod", result.get("env"));

        // The harmless mistake: an unknown product named per call is reported as not found.
        IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> zalravan.actions().run(
                Map.of("product", "no-such-product", "app", p.get("accessTag"), "action", "charge")));
        // The message must name the unknown tag.
        assertTrue(unknown.getMessage().contains("no-such-product"), unknown.getMessage());

        // Initializes logs with the product and the products service before fetch is called.
        zalravan.logs().init(p.get("product"), zalravan.productsService());
        Map<?, ?> logs = (Map<?, ?>) zalravan.logs().fetch(Map.of("component", "product", "type", "actions"), TestPlatform.AUTH);
        List<?> rows = (List<?>) logs.get("logs");
        // Exactly one action log row, from the single successful run above; the unknown-product
        // call adds none.
        assertEquals(1, rows.size());
        assertEquals("charge", ((Map<?, ?>) rows.get(0)).get("child_tag"));

        // A random database tag makes the dashboard aggregate only the two entries written here.
        String database = "db-" + UUID.randomUUID();
        zalravan.logs().logData(List.of(
                Map.of("type", "database", "product_tag", p.get("product"), "parent_tag", database, "child_tag", "query",
                        "env", "prod", "status", "success", "latency", 12, "start", System.currentTimeMillis()),
                Map.of("type", "database", "product_tag", p.get("product"), "parent_tag", database, "child_tag", "insert",
                        "env", "prod", "status", "fail", "latency", 30, "start", System.currentTimeMillis())), TestPlatform.AUTH);
        // Expects totalOperations 2 and failedOperations 1, since the query entry has status
        // success and the insert entry has status fail.
        Map<String, Object> dashboard = zalravan.logs().fetchDatabaseDashboard(
                Map.of("product_tag", p.get("product"), "database_tag", database), TestPlatform.AUTH);
        assertEquals(2, dashboard.get("totalOperations"));
        assertEquals(1, dashboard.get("failedOperations"));
    }

    @Test
    void dispatchQueuesTheActionInRedisAndRegistersItsJob() throws Exception {
        Map<String, String> p = productWithAction(TestPlatform.client("unused", "prod"));
        // Redis-backed client; dispatch takes product and env from it.
        Zalravan scoped = TestPlatform.redisClient(p.get("product"), "prod");

        Map<String, Object> out = scoped.api().dispatch(Map.of("app", p.get("accessTag"), "action", "charge",
                "input", Map.of("amount", 7)));
        assertEquals("queued", out.get("status"));
        String jobId = (String) out.get("job_id");

        // Job tag format: action:<access tag>:<action tag>.
        String jobTag = "action:" + p.get("accessTag") + ":charge";
        String productId = scoped.productsService().resolveProductIdByTag(p.get("product"));
        assertEquals("action", scoped.productsService().fetchJob(productId, jobTag).get("type"));

        Config config = new Config();
        // A small connection pool suffices for this short-lived check client.
        config.useSingleServer().setAddress("redis://127.0.0.1:6379").setConnectionMinimumIdleSize(1).setConnectionPoolSize(2);
        RedissonClient redisson = Redisson.create(config);
        try {
            String queued = redisson.<String, String>getMap("queue:" + TestPlatform.AUTH.workspaceId() + ":zalravan_jobs:jobs").get(jobId);
            assertNotNull(queued, "the job is in the Redis queue");
            // The queued value is JSON holding the type and an input with product and event, where
            // event is the job tag.
            JsonNode job = new ObjectMapper().readTree(queued);
            assertEquals("action", job.get("type").asText());
            assertEquals(p.get("product"), job.get("input").get("product").asText());
            assertEquals(jobTag, job.get("input").get("event").asText());
            // Removes the queued job so it does not stay in the workspace's shared queue.
            new RedissonJobQueueAdapter(redisson, TestPlatform.AUTH.workspaceId()).remove(jobId);
        } finally {
            // Shutdown with no quiet period and a 5 s timeout.
            redisson.shutdown(0, 5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    void accountApisLoginWorkspaceWebhooksAndPricing() {
        Zalravan zalravan = TestPlatform.client("unused", "prod");
        Map<String, String> p = productWithAction(zalravan);

        Map<String, Object> user = zalravan.users().fetchUserByPrivateKey(Map.of("auth_key", "key-" + UUID.randomUUID()));
        // A user looked up by a new random auth key is expected to come back with a 24-character
        // _id.
        assertEquals(24, String.valueOf(user.get("_id")).length());

        // The test expects the workspace name to equal the workspace id from AUTH.
        assertEquals(TestPlatform.AUTH.workspaceId(), zalravan.workspaces().fetchWorkspaceById(TestPlatform.AUTH, false).get("name"));
        String privateKey = zalravan.workspaces().fetchPrivateKey(TestPlatform.AUTH, "test-access-key");
        assertFalse(privateKey.isBlank());

        // The random path keeps the URL unique, so anyMatch finds only this registration.
        String url = "http://127.0.0.1:9/hooks/" + UUID.randomUUID();
        zalravan.webhooks().registerWebhooks(List.of(Map.of("url", url, "event", "order.created")), TestPlatform.AUTH);
        List<?> hooks = (List<?>) ((Map<?, ?>) zalravan.webhooks().fetchWebhooks(Map.of(), TestPlatform.AUTH)).get("webhooks");
        assertTrue(hooks.stream().anyMatch(h -> url.equals(((Map<?, ?>) h).get("url"))));
        // generateLink is only checked to return an http URL.
        assertTrue(zalravan.webhooks().generateLink(Map.of("event", "order.created"), TestPlatform.AUTH).startsWith("http://"));

        // Takes the app id from the helper and the tier tag "free".
        Map<String, Object> pricing = zalravan.pricing().fetchPricingByTag(p.get("appId"), "free", TestPlatform.AUTH);
        assertEquals(Map.of("calls", 100), pricing.get("limits"));
    }
}
