/*
 * Exercises the resilience service end to end on a product made for each test instance. One test
 * defines a bundle holding a healthcheck, a quota and a fallback, registers it, then updates,
 * reads, runs, dispatches and deletes each item. The other test shows that quota and fallback runs
 * also accept their tag under their own kind name. A local HTTP server started before each test
 * and stopped after it gives the healthcheck a URL that answers 200.
 */
package app.zalravan.sdk.resilience;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ResilienceJobTest {

    private static final String ENV = "dev";
    /**
     * JUnit builds a new instance for each test method, so each test gets its own product, created
     * through the admin client, and a client bound to that product.
     */
    private final String product = TestPlatform.newProduct(TestPlatform.client(null, null), ENV);
    private final Zalravan z = TestPlatform.client(product, ENV);
    private HttpServer service;

    /** The service the healthcheck watches: answers 200 on /health. */
    @BeforeEach
    void startService() throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back from getAddress() to
        // build the healthcheck URL.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/health", ex -> {
            // A response length of -1 sends the 200 with no body, which is all the healthcheck
            // reads.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        service.start();
    }

    @AfterEach
    void stopService() {
        service.stop(0);
    }

    @Test
    void defineRegisterAndRunHealthchecksQuotasAndFallbacks() {
        ResilienceService r = z.resiliences();
        String url = "http://127.0.0.1:" + service.getAddress().getPort() + "/health";
        // define builds the bundle through a callback that adds each item to its context, and
        // register stores it under the product. The healthcheck is limited to the dev environment
        // through its envs list.
        r.register(product, r.define("core", "Core", "core resilience", ctx -> {
            ctx.addHealthcheck(Map.of("tag", "api", "name", "api", "url", url, "interval", 60, "envs", List.of(Map.of("slug", ENV))));
            ctx.addQuota(Map.of("tag", "calls", "name", "calls", "limit", 5, "window_seconds", 60));
            ctx.addFallback(Map.of("tag", "pay", "name", "pay", "steps", List.of(Map.of("tag", "cached", "type", "action"))));
        }));

        assertEquals(List.of("api"), r.healthcheck.list(product).stream().map(h -> h.get("tag")).toList());
        assertEquals(30, r.healthcheck.update(product, "api", Map.of("interval", 30)).get("interval"));
        assertEquals(30, r.healthcheck.get(product, "api").get("interval"));
        assertEquals(true, r.healthcheck.run(product, "api", ENV).get("healthy"));
        assertEquals("healthy", r.healthcheck.status(product, "api", ENV).get("status"));
        assertEquals("healthy", z.resilience().runHealthcheck(product, "api", ENV).get("status"));

        // With the limit cut from 5 to 1, the first run of the same input is allowed and the
        // second, inside the 60-second window, is refused.
        assertEquals(1, r.quota.update(product, "calls", Map.of("limit", 1)).get("limit"));
        assertEquals(1, r.quota.get(product, "calls").get("limit"));
        assertEquals(1, r.quota.list(product).size());
        Map<String, Object> use = Map.of("product", product, "env", ENV, "tag", "calls", "input", Map.of("n", 1));
        assertEquals(true, ((Map<?, ?>) r.quota.run(use)).get("allowed"));
        assertEquals(false, ((Map<?, ?>) r.quota.run(use)).get("allowed"));
        assertEquals("completed", r.quota.dispatch(use).get("status"));

        assertEquals("ordered", r.fallback.update(product, "pay", Map.of("strategy", "ordered")).get("strategy"));
        assertEquals("ordered", r.fallback.get(product, "pay").get("strategy"));
        assertEquals(1, r.fallback.list(product).size());
        Map<String, Object> fb = Map.of("product", product, "env", ENV, "tag", "pay", "input", Map.of("order", 7));
        // The fallback has only the "cached" step, so that is the step reported as used.
        assertEquals("cached", ((Map<?, ?>) r.fallback.run(fb)).get("used_step"));
        // A start_at one hour ahead (3,600,000 ms) makes dispatch report the run as scheduled
        // instead of completed.
        assertEquals("scheduled", r.fallback.dispatch(Map.of("product", product, "env", ENV, "tag", "pay",
                "schedule", Map.of("start_at", System.currentTimeMillis() + 3_600_000))).get("status"));

        r.healthcheck.delete(product, "api");
        r.quota.delete(product, "calls");
        r.fallback.delete(product, "pay");
        // After deletion, each kind lists as empty for the product.
        assertTrue(r.healthcheck.list(product).isEmpty());
        assertTrue(r.quota.list(product).isEmpty());
        assertTrue(r.fallback.list(product).isEmpty());
    }

    @Test
    void quotaAndFallbackRunAndDispatchTakeTheTagUnderTheirKindName() {
        ResilienceService r = z.resiliences();
        r.quota.create(product, Map.of("tag", "q", "name", "q", "limit", 10));
        r.fallback.create(product, Map.of("tag", "f", "name", "f", "steps", List.of(Map.of("tag", "s"))));

        // The tag is given under "quota" or "fallback" instead of "tag", and every run and
        // dispatch result still reports it as "tag".
        assertEquals("q", ((Map<?, ?>) r.quota.run(Map.of("product", product, "env", ENV, "quota", "q"))).get("tag"));
        assertEquals("q", r.quota.dispatch(Map.of("product", product, "env", ENV, "quota", "q")).get("tag"));
        assertEquals("f", ((Map<?, ?>) r.fallback.run(Map.of("product", product, "env", ENV, "fallback", "f"))).get("tag"));
        assertEquals("f", r.fallback.dispatch(Map.of("product", product, "env", ENV, "fallback", "f")).get("tag"));
    }
}
