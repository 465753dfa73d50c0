/*
 * Checks the rules of a single agent run, using a DefaultAgentExecutor set as the local executor.
 * An approval callback gates each tool call: rejected calls are reported and kept out of memory,
 * while approved ones are stored under tool:<name>. A one-iteration limit leaves empty content,
 * and a provider 401 fails the run with EXECUTION_ERROR. It also checks that invalid define,
 * register, run and dispatch calls throw before anything is stored, and that a dispatch with a
 * future start is reported as scheduled and recurring.
 */
package app.zalravan.sdk.agents;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.agents.executor.AgentCallbacks;
import app.zalravan.sdk.agents.executor.AgentToolCall;
import app.zalravan.sdk.agents.executor.AnthropicLlmProvider;
import app.zalravan.sdk.agents.executor.DefaultAgentExecutor;
import app.zalravan.sdk.agents.executor.MemoryManager;
import app.zalravan.sdk.agents.executor.OpenAiLlmProvider;
import app.zalravan.stubs.LlmStandIn;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The tool, callback and memory rules of a run, and the errors define/register/run/dispatch raise. */
class AgentsRulesTest {

    /**
     * Definition with tag, name, model, systemPrompt and the shared lookup tool; a map holding
     * only tag, name and model is rejected with VALIDATION_ERROR (see invalidCallsAreRejected).
     */
    static Map<String, Object> agent(String tag) {
        return Map.of("tag", tag, "name", tag, "model", "none", "systemPrompt", "Be brief.",
                "tools", List.of(Map.of("tag", "lookup", "handler", AgentsJobsTest.LOOKUP)));
    }

    /**
     * No product or env is passed, and the clients in these tests are built with null for both.
     */
    static Map<String, Object> run(Zalravan z, String tag, String prompt) {
        return z.agents().run(Map.of("agent", tag, "input", Map.of("prompt", prompt)));
    }

    @Test
    void callbacksDecideWhichToolCallsRunAndAreRemembered() {
        Zalravan z = TestPlatform.client(null, null);
        try (LlmStandIn llm = LlmStandIn.start("k")) {
            List<String> rejected = new ArrayList<>();
            // A one-element array lets the anonymous callbacks read a flag that the test flips
            // between runs.
            boolean[] approve = {false};
            AgentCallbacks callbacks = new AgentCallbacks() {
                @Override public boolean onApprove(AgentToolCall call) { return approve[0]; }
                @Override public void onReject(AgentToolCall call, String reason) { rejected.add(call.name() + ": " + reason); }
            };
            // The test holds the memory so it can inspect what the executor stored.
            MemoryManager memory = new MemoryManager();
            z.agents().setLocalExecutor(new DefaultAgentExecutor(new AnthropicLlmProvider("k", llm.baseUrl()), memory, callbacks));
            z.agents().define(agent("a1"));

            Map<String, Object> out = run(z, "a1", "lookup 1");
            // With approval false, the call is left out of tool_calls and reported once to
            // onReject with reason "not approved". The reply carries that reason as the tool
            // result, and nothing enters short-term memory.
            assertEquals(List.of(), out.get("tool_calls"));
            assertEquals(List.of("lookup: not approved"), rejected);
            assertEquals(Map.of("content", "Tool result: not approved"), out.get("data"));
            assertEquals(List.of(), memory.snapshot().get("short_term"));

            approve[0] = true;
            out = run(z, "a1", "lookup 2");
            assertEquals(Map.of("content", "Tool result: found lookup 2"), out.get("data"));
            // After approval the call is remembered under tool:lookup, with its arguments as
            // metadata.
            assertEquals(Map.of("query", "lookup 2"), memory.retrieve("tool:lookup", 1).get(0).get("metadata"));
        }
    }

    @Test
    void lastReplyHoldingOnlyToolCallsGivesEmptyContent() {
        Zalravan z = TestPlatform.client(null, null);
        try (LlmStandIn llm = LlmStandIn.start("k")) {
            // OpenAI provider on the base URL plus "/v1/"; maxIterations(1) ends the loop after
            // the first reply, which holds a tool call and no text.
            z.agents().setLocalExecutor(new DefaultAgentExecutor(new OpenAiLlmProvider("k", llm.baseUrl() + "/v1/"), null, null).maxIterations(1));
            z.agents().define(agent("a2"));
            Map<String, Object> out = run(z, "a2", "lookup 3");
            // Content is the empty string rather than absent, and the one tool call is still
            // returned.
            assertEquals(Map.of("content", ""), out.get("data"));
            assertEquals(1, ((List<?>) out.get("tool_calls")).size());
        }
    }

    @Test
    void providerRejectionFailsTheRun() {
        Zalravan z = TestPlatform.client(null, null);
        try (LlmStandIn llm = LlmStandIn.start("right")) {
            // Key "wrong" against a server started with "right", so the provider call is refused.
            z.agents().setLocalExecutor(new DefaultAgentExecutor(new OpenAiLlmProvider("wrong", llm.baseUrl()), null, null));
            z.agents().define(agent("a3"));
            AgentError e = assertThrows(AgentError.class, () -> run(z, "a3", "hi"));
            assertEquals("EXECUTION_ERROR", e.code());
            assertTrue(e.getMessage().contains("HTTP 401: invalid api key"), e.getMessage());
            // list(null) covers all tracked runs; zero means the failed run was not left behind.
            assertEquals(0, z.agents().list(null).get("total"), "a failed run is not left tracked");
        }
    }

    @Test
    void invalidCallsAreRejectedBeforeAnythingIsStoredOrQueued() {
        Zalravan z = TestPlatform.client(null, null);
        AgentError invalid = assertThrows(AgentError.class, () -> z.agents().define(Map.of("tag", "x", "name", "X", "model", "m")));
        assertEquals("VALIDATION_ERROR", invalid.code());
        assertNull(z.agents().getAgent("x"));
        // The product tag is made unique with nanoTime so it cannot exist.
        assertThrows(AgentError.class, () -> z.agents().register("no-such-product-" + System.nanoTime(), agent("y")));
        assertNull(z.agents().getAgent("y"));
        assertThrows(AgentError.class, () -> run(z, "undefined", "hi"));
        // Dispatch without an agent throws IllegalArgumentException, not AgentError.
        assertThrows(IllegalArgumentException.class, () -> z.agents().dispatch(Map.of("product", "p")));
    }

    @Test
    void dispatchWithFutureStartAndIntervalIsScheduledAndRecurring() {
        Zalravan z = TestPlatform.client(null, null);
        // Start one minute ahead, which the test expects to yield status "scheduled" rather than
        // "queued".
        long start = System.currentTimeMillis() + 60_000;
        Map<String, Object> out = z.agents().dispatch(Map.of("agent", "later", "schedule", Map.of("start_at", start, "every", 500)));
        assertEquals("scheduled", out.get("status"));
        assertEquals(true, out.get("recurring"));
        assertEquals(start + 1000, out.get("next_run_at"));
    }
}
