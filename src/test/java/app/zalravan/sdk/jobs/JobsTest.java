/*
 * Exercises JobsService through a Zalravan client in four tests: a full job lifecycle run against
 * both the in-memory and the Redis-backed client, refused state transitions with retry backoff,
 * product-wide stats and bulk cancel, and cron month stepping. The lifecycle test starts a local
 * HttpServer on a free port to receive the job.paused webhook. It removes the webhook and stops
 * the server in a finally block, so a failed assertion leaves neither behind. Tests that count by
 * product use a random product tag, so jobs created by other tests do not change their counts.
 */
package app.zalravan.sdk.jobs;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import java.time.Instant;
import java.time.ZoneOffset;

/** The job lifecycle through jobs(), kept in memory or in Redis, with the webhook. */
class JobsTest {

    /**
     * The same body runs once for each value: true builds the client with TestPlatform.redisClient
     * and false with TestPlatform.client, so every assertion must hold for both backends.
     */
    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void runsTheJobLifecycle(boolean redis) throws Exception {
        Zalravan z = redis ? TestPlatform.redisClient("unused", "dev") : TestPlatform.client("unused", "dev");
        JobsService jobs = z.jobs();
        // Eight characters of a random UUID make the product tag unique per run, which the stats,
        // list and total checks below rely on.
        String product = "jobs-" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> hooks = new LinkedBlockingQueue<>();
        // Port 0 lets the OS pick a free port; the real port is read back from getAddress() when
        // the webhook url is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", ex -> {
            // Each delivery is queued as the signature header, one space, then the raw body, so
            // one string can be checked with both startsWith and contains.
            hooks.add(ex.getRequestHeaders().getFirst("X-Zalravan-Signature") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        try {
            // Only job.paused is subscribed, so pause is the one call below expected to deliver a
            // hook; the secret is given with the webhook config.
            jobs.setWebhook(Map.of("url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook",
                    "events", List.of("job.paused"), "secret", "s3"));

            Map<String, Object> rec = jobs.createJob(Map.of("type", "storage", "product", product, "env", "dev",
                    "every", 60_000, "recurring", true, "input", Map.of("n", 1)));
            String id = String.valueOf(rec.get("id"));
            // A one-shot job due now with zero retries, so a single markFailed leaves it failed
            // instead of scheduling a retry.
            Map<String, Object> once = jobs.createJob(Map.of("type", "storage", "product", product, "env", "dev",
                    "scheduled_at", System.currentTimeMillis(), "retries", 0));
            String onceId = String.valueOf(once.get("id"));

            assertEquals("paused", jobs.pause(id).get("status"));
            String hook; // the Redis webhook config is shared by the workspace: skip other tests' events
            // Each poll waits up to 5 seconds; hooks that do not mention this job's id are
            // dropped, and a null poll ends the loop so the next assertion fails.
            do hook = hooks.poll(5, TimeUnit.SECONDS); while (hook != null && !hook.contains(id));
            assertNotNull(hook, "webhook not received");
            assertTrue(hook.startsWith("sha256=") && hook.contains("\"job.paused\"") && hook.contains(id), hook);
            // reschedule returns the updated record with every changed from 60000 to 30000; the
            // Number cast accepts either Integer or Long.
            assertEquals(30_000L, ((Number) jobs.reschedule(id, Map.of("every", 30_000)).get("every")).longValue());
            assertEquals("scheduled", jobs.resume(id).get("status"));

            // Start, fail, retry, then complete: the history afterwards counts two executions, one
            // of them successful.
            jobs.markStarted(onceId);
            assertEquals("failed", ((Map<String, Object>) jobs.markFailed(onceId, "boom", null).get("job")).get("status"));
            assertEquals("scheduled", jobs.retry(onceId, null).get("status"));
            jobs.markCompleted(onceId, Map.of("ok", true));
            Map<String, Object> history = jobs.getHistory(onceId, null);
            assertEquals(2L, ((Number) history.get("total_executions")).longValue());
            assertEquals(1L, ((Number) history.get("successful_executions")).longValue());

            assertEquals("cancelled", jobs.cancel(id, Map.of("reason", "done")).get("status"));
            Map<String, Object> stats = jobs.getStats(Map.of("product", product));
            // assertEquals boxes 2 as Integer and 1L as Long, so these pass only if total is an
            // Integer and completed and cancelled are Longs.
            assertEquals(2, stats.get("total"));
            assertEquals(1L, stats.get("completed"));
            assertEquals(1L, stats.get("cancelled"));
            assertEquals(List.of(onceId), ((List<Map<String, Object>>) jobs.list(Map.of("product", product, "status", "completed"))
                    .get("jobs")).stream().map(j -> j.get("id")).toList());

            assertTrue(jobs.delete(id));
            assertTrue(jobs.delete(onceId));
            assertEquals(0, jobs.list(Map.of("product", product)).get("total"));
        } finally {
            // Runs even after a failed assertion, so the shared webhook config does not keep
            // pointing at a stopped server.
            jobs.removeWebhook();
            receiver.stop(0);
        }
    }

    @Test
    void refusesWrongTransitionsAndBacksOffRetries() {
        JobsService jobs = TestPlatform.client("unused", "dev").jobs();
        // Two retries with backoff starting at 100 ms and multiplied by 3 each time.
        String id = String.valueOf(jobs.createJob(Map.of("type", "storage", "retries", 2,
                "retry_config", Map.of("initialDelay", 100, "backoffMultiplier", 3))).get("id"));
        // A freshly created one-shot job can be neither paused nor retried; both calls throw.
        assertThrows(IllegalStateException.class, () -> jobs.pause(id));
        assertThrows(IllegalStateException.class, () -> jobs.retry(id, null));
        // Worked backoff: first failure waits 100, second waits 100 × 3 = 300, and the third
        // exceeds the two retries, so shouldRetry is false and the job stays failed.
        assertEquals(100L, jobs.markFailed(id, "e", null).get("retryDelay"));
        assertEquals(300L, jobs.markFailed(id, "e", null).get("retryDelay"));
        assertEquals(false, jobs.markFailed(id, "e", null).get("shouldRetry"));
        assertEquals("failed", jobs.get(id).get("status"));
        // A job that has failed for good cannot be cancelled either.
        assertThrows(IllegalStateException.class, () -> jobs.cancel(id, null));
    }

    @Test
    void statsAndCancelManyReachEveryJobOfAProduct() {
        JobsService jobs = TestPlatform.client("unused", "dev").jobs();
        String product = "jobs-" + UUID.randomUUID().toString().substring(0, 8);
        // 105 jobs, so both getStats and cancelMany must count every job of the product, not a
        // capped subset.
        for (int i = 0; i < 105; i++) jobs.createJob(Map.of("type", "storage", "product", product, "env", "dev"));
        assertEquals(105, jobs.getStats(Map.of("product", product)).get("total"));
        assertEquals(105, jobs.cancelMany(Map.of("product", product)).get("count"));
    }

    @Test
    void cronMonthStepCountsFromJanuary() {
        JobsService jobs = TestPlatform.client("unused", "dev").jobs();
        // Fires at 00:00 on day 1 of every second month in UTC.
        String id = String.valueOf(jobs.createJob(Map.of("type", "storage", "cron", "0 0 1 */2 *", "tz", "UTC",
                "recurring", true)).get("id"));
        // Pausing and then resuming returns a record with a freshly computed next_run_at.
        jobs.pause(id);
        long next = ((Number) jobs.resume(id).get("next_run_at")).longValue();
        assertEquals(1, Instant.ofEpochMilli(next).atZone(ZoneOffset.UTC).getMonthValue() % 2, "odd months: 1, 3, 5, ...");
    }
}
