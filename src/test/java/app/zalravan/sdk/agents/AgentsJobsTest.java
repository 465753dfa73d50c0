package app.zalravan.sdk.agents;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.stubs.LlmStandIn;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class AgentsJobsTest {

    @Test
    void runsWithOpenAiModel() {
        Zalravan z = TestPlatform.client(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        try (LlmStandIn llm = LlmStandIn.start("sk-test-1")) {
            z.models().create(Map.of("product", p, "tag", "gpt", "provider", "openai", "model", "gpt-test",
                    "envs", List.of(Map.of("slug", "dev", "apiKey", "sk-test-1", "baseUrl", llm.baseUrl()))));
            Function<Map<String, Object>, Object> lookup = args -> "order " + args.get("query") + " shipped";
            z.agents().define(Map.of("tag", "helper", "name", "Helper", "model", "gpt", "systemPrompt", "Be brief.",
                    "product", p, "tools", List.of(Map.of("tag", "lookup", "description", "Finds orders", "handler", lookup))));
            Map<String, Object> out = z.agents().run(Map.of("agent", "helper", "product", p, "env", "dev",
                    "input", Map.of("prompt", "please lookup order 42")));
            System.out.println(out);
        }
    }
}
