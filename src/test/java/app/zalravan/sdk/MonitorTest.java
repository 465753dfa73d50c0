/*
 * Drives the client's monitor against the local Redis and the platform. It creates a product with
 * one S3-typed storage, a local HTTP target and a healthcheck on that target, queues three storage
 * jobs, starts the monitor, and waits on event callbacks. The callbacks append "event id" strings
 * to one shared list, which await polls until each expected completion or failure has appeared.
 * The test then pauses the recurring job and checks that no further active event arrives for it.
 * Next it restarts the monitor and waits for the healthcheck row to carry a health flag. The
 * finally block stops the monitor and removes the Redis entries and jobs this run created.
 */
package app.zalravan.sdk;

import app.zalravan.sdk.jobs.RedissonJobQueueAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The monitor's Redis workers. Queues are shared with other developers' tests under the
 * same workspace, so only this test's job ids and product are asserted on.
 */
class MonitorTest {

    @SuppressWarnings("unchecked")
    @Test
    void runsQueuedJobsAndHealthchecksAndSendsTheAggregateBack() throws Exception {
        // Redis clients are needed because monitor throws IllegalStateException without Redisson
        // (see needsRedisson); the calls below each pass the product tag themselves.
        Zalravan z = TestPlatform.redisClient("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        z.productsService().createStorage(product, Map.of("tag", "files", "name", "files",
                "envs", List.of(Map.of("slug", "dev", "type", "aws_s3", "config", Map.of("bucket", "b1")))));
        // Port 0 lets the OS pick a free port, which is read back through getAddress to build the
        // healthcheck URL; backlog 0 takes the system default.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets status 200 with no body (length -1), so every probe of the target
        // succeeds.
        target.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        target.start();
        // The random 8-character suffix keeps the tag unique among tests that share the workspace.
        String hc = "hc-" + UUID.randomUUID().toString().substring(0, 8);
        z.resiliences().healthcheck.create(product, Map.of("tag", hc, "name", hc, "interval", 1000,
                "url", "http://127.0.0.1:" + target.getAddress().getPort() + "/", "envs", List.of(Map.of("slug", "dev"))));

        // Copy-on-write because callbacks append to the list while await and the stream counts
        // read it.
        List<String> seen = new CopyOnWriteArrayList<>();
        for (String e : List.of("jobs.active", "jobs.completed", "jobs.failed", "healthchecks.completed")) {
            // Each entry is the event name plus the payload id, e.g. "jobs.completed 123", which
            // the await predicates match as exact strings.
            z.onMonitorEvent(e, (payload, err) -> seen.add(e + " " + payload.get("id")));
        }
        Map<String, Object> input = Map.of("product", product, "env", "dev", "storage", "files", "event", "list");
        String ok = String.valueOf(z.jobs().createJob(Map.of("type", "storage", "product", product, "input", input)).get("id"));
        // Same job, but it names storage "missing", which the product lacks, so it is expected to
        // end in jobs.failed.
        String bad = String.valueOf(z.jobs().createJob(Map.of("type", "storage", "product", product,
                "input", Map.of("product", product, "env", "dev", "storage", "missing", "event", "list"))).get("id"));
        // Recurring every 1000 ms, so it keeps producing jobs.active events until it is paused.
        String every = String.valueOf(z.jobs().createJob(Map.of("type", "storage", "product", product, "every", 1000,
                "recurring", true, "input", input)).get("id"));
        // The id the healthcheck job is expected to carry, built from the healthcheck tag and env;
        // the cleanup uses it too.
        String hcJob = "healthcheck-exec-" + hc + "-dev";
        try {
            z.monitor();
            // Blocks for up to 15 s until all four outcomes are seen; on timeout the failure
            // message prints the list.
            await(() -> seen.contains("jobs.completed " + ok) && seen.contains("jobs.failed " + bad)
                    && seen.contains("jobs.completed " + every) && seen.contains("healthchecks.completed " + hcJob), seen);
            assertEquals("completed", z.jobs().get(ok).get("status"));
            assertEquals("failed", z.jobs().get(bad).get("status"));

            assertEquals("paused", z.jobs().pause(every).get("status"));
            // Active runs counted at the moment of pausing; after 2.5 s, more than two 1000 ms
            // intervals, the count must be unchanged.
            long runs = seen.stream().filter(("jobs.active " + every)::equals).count();
            Thread.sleep(2500);
            assertEquals(runs, seen.stream().filter(("jobs.active " + every)::equals).count(), "a paused job ran again");

            // The updater runs when the monitor starts; on a restart it sends what the first run stored.
            z.stopMonitor();
            z.monitor();
            await(() -> {
                Map<String, Object> row = z.resiliences().healthcheck.get(product, hc);
                // The first env's healthy field is non-null once a health result has been written
                // back to the healthcheck row.
                return row != null && ((List<Map<String, Object>>) row.get("envs")).get(0).get("healthy") != null;
            }, seen);
        } finally {
            // Cleanup runs even when an assertion fails, and the monitor is stopped before any
            // keys are removed.
            z.stopMonitor();
            target.stop(0);
            Config config = new Config();
            config.useSingleServer().setAddress("redis://127.0.0.1:6379");
            // A short-lived Redisson client used only to remove keys directly; it is shut down
            // below.
            RedissonClient redisson = Redisson.create(config);
            new RedissonJobQueueAdapter(redisson, TestPlatform.AUTH.workspaceId(), "zalravan_healthchecks").remove(hcJob);
            var repeatables = redisson.<String, String>getMap("queue:" + TestPlatform.AUTH.workspaceId() + ":zalravan_healthchecks:repeatables");
            // Repeatable keys are matched by substring because they contain the job id among other
            // parts; toList copies the matches before the map is changed.
            repeatables.keySet().stream().filter(k -> k.contains(hcJob)).toList().forEach(repeatables::remove);
            new RedissonJobQueueAdapter(redisson, TestPlatform.AUTH.workspaceId()).remove(every);
            redisson.getMap("queue:" + TestPlatform.AUTH.workspaceId() + ":zalravan_jobs:failed").remove(bad);
            // Deletes the bucket keyed by product, healthcheck tag and env.
            redisson.getBucket("healthcheck:" + product + ":" + hc + ":dev").delete();
            redisson.shutdown();
            for (String id : List.of(ok, bad, every)) z.jobs().delete(id);
        }
    }

    @Test
    void needsRedisson() {
        // TestPlatform.client passes null Redis connections, so the monitor must refuse to start.
        assertThrows(IllegalStateException.class, () -> TestPlatform.client("unused", "dev").monitor());
    }

    /**
     * Polls done every 100 ms for up to 15 s; state only feeds the failure message, so pass
     * whatever the condition reads.
     */
    private static void await(BooleanSupplier done, Object state) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; seen " + state);
            Thread.sleep(100);
        }
    }
}
