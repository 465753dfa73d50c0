/*
 * Runs agents end to end through the Zalravan facade. Models are created with a base URL pointing
 * at an LlmStandIn server, agents are defined or registered with a lookup tool, and run results
 * are checked for content, tool calls and usage. An agent whose model has no row falls back to the
 * echo provider. With a Redis client, dispatch queues a job whose JSON is read back from the
 * workspace's jobs map.
 */
package app.zalravan.sdk.agents;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.stubs.LlmStandIn;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/** The agents and models jobs as a user runs them: facade, platform stand-in, LLM stand-in, Redis. */
class AgentsJobsTest {

    /**
     * Shared with AgentsRulesTest: it returns "found " plus the query argument, so a tool call
     * with query "lookup order 42" yields "found lookup order 42".
     */
    static final Function<Map<String, Object>, Object> LOOKUP = args -> "found " + args.get("query");

    /**
     * Creates a fresh product and a model tagged "brain" whose dev env uses key-<provider> as the
     * API key and the LLM server's base URL; the server must be started with the same key, or the
     * provider gets HTTP 401 as in AgentsRulesTest.
     */
    static String productWithModel(Zalravan z, String provider, LlmStandIn llm) {
        String p = TestPlatform.newProduct(z, "dev");
        z.models().create(Map.of("product", p, "tag", "brain", "provider", provider, "model", provider + "-test",
                "envs", List.of(Map.of("slug", "dev", "apiKey", "key-" + provider, "baseUrl", llm.baseUrl()))));
        return p;
    }

    /**
     * The cast is unchecked, so a value of another shape fails later with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) { return (List<Map<String, Object>>) o; }

    @Test
    void definedAgentRunsOnOpenAiModelAndItsTool() {
        Zalravan z = TestPlatform.client(null, null);
        // try-with-resources stops the LLM server when the test ends.
        try (LlmStandIn llm = LlmStandIn.start("key-openai")) {
            String p = productWithModel(z, "openai", llm);
            z.agents().define(Map.of("tag", "helper", "name", "Helper", "model", "brain", "systemPrompt", "Be brief.",
                    "product", p, "tools", List.of(Map.of("tag", "lookup", "description", "Finds orders", "handler", LOOKUP))));
            Map<String, Object> out = z.agents().run(Map.of("agent", "helper", "product", p, "env", "dev",
                    "input", Map.of("prompt", "lookup order 42")));

            // The final content wraps the tool result, and the tool call shows the prompt passed
            // as the query.
            assertEquals(Map.of("content", "Tool result: found lookup order 42"), out.get("data"));
            assertEquals(List.of(Map.of("id", "call_1", "name", "lookup", "arguments", Map.of("query", "lookup order 42"))), out.get("tool_calls"));
            assertEquals("openai-test", ((Map<?, ?>) out.get("usage")).get("model"));
            // fetchAgent takes the product id, not the tag, hence resolveProductIdByTag.
            assertEquals("lookup", list(z.agents().fetchAgent(z.productsService().resolveProductIdByTag(p), "helper").get("tools")).get(0).get("tag"));
        }
    }

    @Test
    void registeredAgentRunsOnAnthropicModelAndIsListedWhileRunning() {
        Zalravan z = TestPlatform.client(null, null);
        try (LlmStandIn llm = LlmStandIn.start("key-anthropic")) {
            String p = productWithModel(z, "anthropic", llm);
            // register stores the agent under product p; its tool is added afterwards through
            // tools("clerk").
            z.agents().register(p, Map.of("tag", "clerk", "name", "Clerk", "model", "brain", "systemPrompt", "Be brief."));
            AtomicReference<Map<String, Object>> seen = new AtomicReference<>();
            // The handler runs in the middle of the run, so listing running executions from inside
            // it captures this run while it is still tracked.
            z.agents().tools("clerk").register(Map.of("tag", "lookup", "handler", (Function<Map<String, Object>, Object>) args -> {
                seen.set(z.agents().list(Map.of("agent", "clerk", "status", "running")));
                return LOOKUP.apply(args);
            }));
            Map<String, Object> out = z.agents().run(Map.of("tag", "clerk", "product", p, "env", "dev",
                    "input", Map.of("prompt", "lookup order 7")));

            assertEquals(Map.of("content", "Tool result: found lookup order 7"), out.get("data"));
            assertEquals("lookup", list(out.get("tool_calls")).get(0).get("name"));
            assertEquals("anthropic", ((Map<?, ?>) out.get("usage")).get("provider"));
            // One execution was running at tool time, and it has the same execution id that the
            // run returns.
            assertEquals(1, seen.get().get("total"));
            Object id = list(seen.get().get("executions")).get(0).get("execution_id");
            assertEquals(out.get("execution_id"), id);
            // Once run returns, status no longer finds the execution.
            assertNull(z.agents().status(Map.of("execution_id", id)), "a finished run is no longer tracked");
            assertNotNull(z.agents().fetchAgent(z.productsService().resolveProductIdByTag(p), "clerk"));
        }
    }

    @Test
    void agentWithoutModelRowRunsOnEchoProvider() {
        Zalravan z = TestPlatform.client(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        // No model row named "absent" exists, so the run is expected to use the echo provider,
        // which returns the prompt as content.
        z.agents().define(Map.of("tag", "parrot", "name", "Parrot", "model", "absent", "systemPrompt", "Repeat."));
        Map<String, Object> out = z.agents().run(Map.of("agent", "parrot", "product", p, "env", "dev", "input", Map.of("prompt", "hello")));
        assertEquals(Map.of("content", "hello"), out.get("data"));
        assertEquals(Map.of("provider", "echo"), out.get("usage"));
    }

    @Test
    void dispatchQueuesTheAgentJobInRedis() throws Exception {
        // Null product and env on the client; dispatch names both per call.
        Zalravan z = TestPlatform.redisClient(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient redis = Redisson.create(config);
        String jobId = null;
        try {
            Map<String, Object> out = z.agents().dispatch(Map.of("agent", "courier", "product", p, "env", "dev",
                    "input", Map.of("prompt", "deliver")));
            jobId = String.valueOf(out.get("job_id"));
            assertEquals("queued", out.get("status"));
            // The job is stored as a JSON string under its id in the workspace's
            // zalravan_jobs:jobs map; the check matches the serialized event and prompt by
            // substring.
            String queued = String.valueOf(redis.getMap("queue:" + TestPlatform.AUTH.workspaceId() + ":zalravan_jobs:jobs").get(jobId));
            assertTrue(queued.contains("\"event\":\"agent:courier\"") && queued.contains("\"prompt\":\"deliver\""), queued);
            // Dispatch also registers a platform job tagged agent:<agent tag> on the product.
            assertNotNull(z.productsService().fetchJob(z.productsService().resolveProductIdByTag(p), "agent:courier"));
        } finally {
            // The job is deleted only if dispatch returned an id.
            if (jobId != null) z.jobs().delete(jobId);
            redis.shutdown();
        }
    }
}
