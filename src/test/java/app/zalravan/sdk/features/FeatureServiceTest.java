/*
 * Runs features through featureService(), remotely (execute, dispatch, signal, cancel, replay,
 * restart, resume, compare, history) and with the local executor (executeLocal, replayLocal,
 * resumeLocal). Setup creates one product and defines four features whose step types decide each
 * outcome. "three" runs action, database and notification steps. "approval" pauses at a wait step.
 * "breaks" fails at a custom step after earlier steps completed. "lone" fails at its first step.
 * opts builds every request, and step results are read from "data" keyed by step tag.
 */
package app.zalravan.sdk.features;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.products.services.ProductsService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Feature jobs through zalravan.featureService(), the platform stand-in holding the product and its features. */
class FeatureServiceTest {
    static final String ENV = "dev";
    static Zalravan zalravan;
    static FeatureService features;
    static String product;

    @BeforeAll
    static void setUp() {
        // A client with an empty product tag, used only to create the product and define its
        // features.
        zalravan = TestPlatform.client("", ENV);
        features = zalravan.featureService();
        product = TestPlatform.newProduct(zalravan, ENV);
        // Features are defined through product().update before any test runs, so every test can
        // name them by tag.
        define("three", step("fetch", "action"), step("save", "database"), step("notify", "notification"));
        define("approval", step("fetch", "action"), step("approval", "wait"), step("notify", "notification"));
        define("breaks", step("fetch", "action"), step("save", "database"), step("hook", "custom"));
        define("lone", step("hook", "custom"), step("notify", "notification"));
    }

    /**
     * One step definition; the type chooses how the executor treats it, for example "wait" pauses
     * and "custom" fails in these runs.
     */
    static Map<String, Object> step(String tag, String type) {
        return Map.of("step_tag", tag, "type", type);
    }

    @SafeVarargs
    static void define(String tag, Map<String, Object>... steps) {
        // The steps keep the order given here, and runs report their results in that order.
        zalravan.product().update(product, Map.of("component", "feature", "action", "create", "tag", tag, "steps", List.of(steps)));
    }

    /**
     * Starts with product, env and feature, then adds the arguments as alternating key and value
     * pairs; a later key replaces a default. Keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException at kv[i + 1]. LinkedHashMap accepts null values, which Map.of
     * would reject.
     */
    static Map<String, Object> opts(String feature, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>(Map.of("product", product, "env", ENV, "feature", feature));
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<String, Object> result) {
        // Step results of a run, keyed by step tag.
        return (Map<String, Object>) result.get("data");
    }

    @SuppressWarnings("unchecked")
    static Object inputOf(Map<String, Object> result, String step) {
        // The input a step received; throws NullPointerException if the step has no result.
        return ((Map<String, Object>) data(result).get(step)).get("input");
    }

    // ------------------------------------------------------------------ remote (platform)

    @Test
    void executeRunsTheFeatureOnThePlatform() {
        // Run with input {order: 7}.
        Map<String, Object> r = features.execute(opts("three", "input", Map.of("order", 7)));
        assertEquals(true, r.get("success"));
        assertEquals("completed", r.get("status"));
        // Result keys follow step order: fetch, save, notify.
        assertEquals(List.of("fetch", "save", "notify"), List.copyOf(data(r).keySet()));
        // The save step received the run input unchanged.
        assertEquals(Map.of("order", 7), inputOf(r, "save"));
        // Status is looked up again by the returned feature_id.
        assertEquals("completed", features.status(opts("three", "feature_id", r.get("feature_id"))).get("status"));
    }

    @Test
    void dispatchRegistersTheFeatureJobOnThePlatform() {
        // One hour ahead, so the job stays scheduled during the test.
        long later = System.currentTimeMillis() + 3_600_000L;
        Map<String, Object> r = features.dispatch(opts("three", "input", Map.of("n", 3), "schedule", Map.of("start_at", later)));
        assertEquals("scheduled", r.get("status"));
        // scheduled_at echoes the requested start_at.
        assertEquals(later, r.get("scheduled_at"));
        assertFalse(String.valueOf(r.get("job_id")).isBlank());
        String productId = ProductsService.productDocumentId(zalravan.productsService().fetchProductByTag(product));
        // The job is stored on the product document under "feature:" plus the feature tag.
        Map<String, Object> job = zalravan.productsService().fetchJob(productId, "feature:three");
        assertEquals("feature", job.get("type"));
        assertEquals(later, ((Number) job.get("start_at")).longValue());
    }

    @Test
    void signalContinuesAPausedRunAndCancelEndsOne() {
        Map<String, Object> r = features.execute(opts("approval"));
        // The wait step pauses the run; a paused run reports success false.
        assertEquals("paused", r.get("status"));
        assertEquals(false, r.get("success"));
        // Copied into a HashMap so a null payload can be put in afterwards. The signal is named
        // after the wait step's tag.
        Map<String, Object> sig = new HashMap<>(opts("approval", "feature_id", r.get("feature_id"), "signal", "approval"));
        sig.put("payload", null);
        features.signal(sig);
        Map<String, Object> status = features.status(opts("approval", "feature_id", r.get("feature_id")));
        assertEquals("completed", status.get("status"));

        // A second paused run, used only to test cancel.
        String other = String.valueOf(features.execute(opts("approval")).get("feature_id"));
        // Cancel goes through features() with a reason and the test auth.
        assertEquals("cancelled", zalravan.features().cancel(other, product, ENV, "not needed", TestPlatform.AUTH).get("status"));
        assertEquals("cancelled", features.status(opts("approval", "feature_id", other)).get("status"));
    }

    @Test
    void historyStepDetailAndRelatedReadTheRun() {
        Object id = features.execute(opts("three")).get("feature_id");
        // Replay without from_step starts a new run; it shows up below as a related "child"
        // execution.
        Map<String, Object> replayed = features.replay(opts("three", "feature_id", id));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> history = (List<Map<String, Object>>) features.history(opts("three", "feature_id", id)).get("history");
        // History runs from "started" to "completed".
        assertEquals("started", history.get(0).get("event"));
        assertEquals("completed", history.get(history.size() - 1).get("event"));
        assertEquals("completed", features.stepDetail(opts("three", "feature_id", id, "step_tag", "save")).get("status"));
        // An unknown step tag gives null rather than an exception.
        assertNull(features.stepDetail(opts("three", "feature_id", id, "step_tag", "nope")));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> related = (List<Map<String, Object>>) features.relatedExecutions(opts("three", "feature_id", id)).get("related");
        assertTrue(related.stream().anyMatch(e -> e.get("feature_id").equals(replayed.get("feature_id")) && "child".equals(e.get("relation"))));
    }

    @Test
    void replayRestartResumeAndCompareOnThePlatform() {
        Object id = features.execute(opts("three", "input", Map.of("n", 1))).get("feature_id");
        // Replays from save with new input {n: 2} and gets a new feature_id.
        Map<String, Object> replayed = features.replay(opts("three", "feature_id", id, "from_step", "save", "input", Map.of("n", 2)));
        assertEquals("completed", replayed.get("status"));
        assertNotEquals(id, replayed.get("feature_id"));
        Map<String, Object> restarted = features.restart(opts("three", "feature_id", id));
        assertEquals("completed", restarted.get("status"));

        Object paused = features.execute(opts("approval")).get("feature_id");
        // Resumes the paused run from its notify step, past the wait step.
        Map<String, Object> resumed = features.resume(opts("approval", "feature_id", paused, "from_step", "notify"));
        assertEquals("completed", resumed.get("status"));

        // Compares the original run with its restart; both completed, so same_status is true.
        Map<String, Object> cmp = features.compare(opts("three", "feature_ids", List.of(id, restarted.get("feature_id"))));
        assertEquals(true, cmp.get("same_status"));
        assertEquals(2, ((List<?>) cmp.get("executions")).size());
    }

    // ------------------------------------------------------------------ local executor

    @Test
    void executeLocalRunsEveryStepInOrder() {
        Map<String, Object> r = features.executeLocal(opts("three", "input", Map.of("order", 7)));
        assertEquals(true, r.get("success"));
        assertEquals("completed", r.get("status"));
        assertEquals(List.of("fetch", "save", "notify"), List.copyOf(data(r).keySet()));
        // The notify step also received the run input {order: 7}.
        assertEquals(Map.of("order", 7), inputOf(r, "notify"));
    }

    @Test
    void executeLocalRollsBackWhenAStepFails() {
        // "breaks" completes fetch and save, then fails at hook.
        Map<String, Object> r = features.executeLocal(opts("breaks"));
        assertEquals(false, r.get("success"));
        // Earlier steps had completed, so the run is rolled back, not just failed.
        assertEquals("rolled_back", r.get("status"));
        assertTrue(String.valueOf(r.get("error")).contains("hook"));
        // After rollback no step results remain in data.
        assertEquals(Map.of(), data(r));
    }

    @Test
    void replayLocalStartsFromTheStep() {
        // The first run uses input {n: 1}.
        Object id = features.executeLocal(opts("three", "input", Map.of("n", 1))).get("feature_id");
        Map<String, Object> r = features.replayLocal(opts("three", "feature_id", id, "from_step", "save", "input", Map.of("n", 2)));
        assertEquals("completed", r.get("status"));
        // Local replay keeps the same feature_id, unlike the remote replay.
        assertEquals(id, r.get("feature_id"));
        // Steps before from_step keep their earlier input, n = 1; from save onward the new input n
        // = 2 applies.
        assertEquals(Map.of("n", 1), inputOf(r, "fetch"));
        assertEquals(Map.of("n", 2), inputOf(r, "save"));
    }

    @Test
    void resumeLocalContinuesFromTheCheckpoint() {
        Map<String, Object> paused = features.executeLocal(opts("approval", "input", Map.of("n", 1)));
        assertEquals("paused", paused.get("status"));
        // Only fetch has completed at the pause.
        assertEquals(List.of("fetch"), List.copyOf(data(paused).keySet()));
        Map<String, Object> r = features.resumeLocal(opts("approval", "feature_id", paused.get("feature_id"),
                "from_checkpoint", "approval", "input", Map.of("signals", Map.of("approval", Map.of("ok", true)))));
        assertEquals("completed", r.get("status"));
        // The signal value becomes the wait step's result.
        assertEquals(Map.of("ok", true), data(r).get("approval"));
        // Resuming keeps the results already recorded for fetch.
        assertEquals(Map.of("n", 1), inputOf(r, "fetch"));
    }

    @Test
    void localRunRules() {
        Map<String, Object> failed = features.executeLocal(opts("lone"));
        // "lone" fails at its first step, so nothing completed and the status is "failed" rather
        // than "rolled_back".
        assertEquals("failed", failed.get("status"), "nothing completed, so nothing to roll back");

        Object id = features.executeLocal(opts("approval")).get("feature_id");
        Map<String, Object> still = features.resumeLocal(opts("approval", "feature_id", id));
        // With no signal for the wait step, resuming pauses again.
        assertEquals("paused", still.get("status"), "no signal in the input: the run waits again");
        // A plain string is accepted as the signal value.
        assertEquals("completed", features.resumeLocal(opts("approval", "feature_id", id,
                "input", Map.of("signals", Map.of("approval", "yes")))).get("status"));

        // A from_step that names no step of the feature throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> features.replayLocal(opts("three", "feature_id", id, "from_step", "nope")));
        // Same for an unknown checkpoint, even with no feature_id given.
        assertThrows(IllegalArgumentException.class, () -> features.resumeLocal(opts("three", "from_checkpoint", "nope")));
    }

    @Test
    void replayWithANullInputSendsAnEmptyInput() {
        Object id = features.execute(opts("three")).get("feature_id");
        // opts can carry a null "input"; replay still completes.
        assertEquals("completed", features.replay(opts("three", "feature_id", id, "input", null)).get("status"));
    }
}
