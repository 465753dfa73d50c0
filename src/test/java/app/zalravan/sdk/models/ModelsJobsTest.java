/*
 * Runs one model component through create, update, fetch, fetchAll and delete on a new product.
 * Each env apiKey must be stored as something other than the given text, which
 * PlatformStandIn.decrypt turns back into the plain key using the product's private_key.
 */
package app.zalravan.sdk.models;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.stubs.PlatformStandIn;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Model components through zalravan.models(): per-env keys stored encrypted with the product key. */
class ModelsJobsTest {

    /**
     * Returns entry i of the row's envs list; the unchecked cast is needed because rows come back
     * as untyped maps.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> env(Map<String, Object> row, int i) { return ((List<Map<String, Object>>) row.get("envs")).get(i); }

    @Test
    void createUpdateFetchFetchAllDelete() {
        Zalravan z = TestPlatform.client(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        String pk = String.valueOf(z.productsService().fetchProductByTag(p).get("private_key"));
        Map<String, Object> created = z.models().create(Map.of("product", p, "tag", "gpt", "provider", "openai", "model", "gpt-a",
                "envs", List.of(Map.of("slug", "dev", "apiKey", "sk-plain", "baseUrl", "http://a"))));
        // Index 0 is the single dev env given at create.
        String stored = String.valueOf(env(created, 0).get("apiKey"));
        assertNotEquals("sk-plain", stored);
        assertEquals("sk-plain", PlatformStandIn.decrypt(stored, pk));

        // An env patch without apiKey keeps the stored key as it was (not encrypted a second time).
        z.models().update(Map.of("product", p, "tag", "gpt", "model", "gpt-b", "envs", List.of(Map.of("slug", "dev", "baseUrl", "http://b"))));
        Map<String, Object> row = z.models().fetch(Map.of("product", p, "tag", "gpt"));
        assertEquals("gpt-b", row.get("model"));
        assertEquals("http://b", env(row, 0).get("baseUrl"));
        assertEquals("sk-plain", PlatformStandIn.decrypt(String.valueOf(env(row, 0).get("apiKey")), pk));
        // A patch that does carry apiKey replaces the stored key, and the fetched value decrypts
        // to the new one.
        z.models().update(Map.of("product", p, "tag", "gpt", "envs", List.of(Map.of("slug", "dev", "apiKey", "sk-new"))));
        assertEquals("sk-new", PlatformStandIn.decrypt(String.valueOf(env(z.models().fetch(Map.of("product", p, "tag", "gpt")), 0).get("apiKey")), pk));

        assertEquals(List.of("gpt"), z.models().fetchAll(Map.of("product", p)).stream().map(m -> m.get("tag")).toList());
        // After delete, fetch returns null rather than throwing, and fetchAll returns an empty
        // list.
        z.models().delete(Map.of("product", p, "tag", "gpt"));
        assertNull(z.models().fetch(Map.of("product", p, "tag", "gpt")));
        assertEquals(List.of(), z.models().fetchAll(Map.of("product", p)));
    }
}
