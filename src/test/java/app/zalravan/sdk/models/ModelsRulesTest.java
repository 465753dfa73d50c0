/*
 * Checks that models create, update and delete refuse bad input with IllegalStateException and
 * leave the stored rows unchanged. It also checks three storage rules: keys in the $secret{...}
 * form are stored as given, envs named in an update but absent from the row are appended, and tags
 * are trimmed before storing.
 */
package app.zalravan.sdk.models;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.stubs.PlatformStandIn;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** What create, update and delete refuse, and which keys are stored as given. */
class ModelsRulesTest {

    @Test
    void refusalsLeaveNothingWritten() {
        Zalravan z = TestPlatform.client(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        // The product now has dev and prod envs, so a create that lists only dev is refused, and
        // the message names the missing prod.
        z.product().createEnv(p, Map.of("slug", "prod", "name", "prod"));
        Map<String, Object> dev = Map.of("slug", "dev", "apiKey", "sk-dev");
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> z.models().create(Map.of("product", p, "tag", "m", "envs", List.of(dev))));
        assertTrue(missing.getMessage().contains("'prod' is not defined"), missing.getMessage());
        // Listing an env the product lacks (qa) is refused even when both required envs are
        // present.
        assertThrows(IllegalStateException.class, () -> z.models().create(Map.of("product", p, "tag", "m",
                "envs", List.of(dev, Map.of("slug", "prod"), Map.of("slug", "qa")))));
        // Neither refused create left a row behind.
        assertNull(z.models().fetch(Map.of("product", p, "tag", "m")));

        z.models().create(Map.of("product", p, "tag", "m", "envs", List.of(dev, Map.of("slug", "prod"))));
        // A second create with the same tag fails, and so do update and delete of an unknown tag;
        // the one row created above is still the only one.
        assertThrows(IllegalStateException.class, () -> z.models().create(Map.of("product", p, "tag", "m", "envs", List.of(dev, Map.of("slug", "prod")))));
        assertThrows(IllegalStateException.class, () -> z.models().update(Map.of("product", p, "tag", "other", "model", "x")));
        assertThrows(IllegalStateException.class, () -> z.models().delete(Map.of("product", p, "tag", "other")));
        assertEquals(1, z.models().fetchAll(Map.of("product", p)).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void secretReferencesAreStoredVerbatimAndNewEnvsAreAppended() {
        Zalravan z = TestPlatform.client(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        // A key in the $secret{...} form; prod is added to the product only afterwards, so the
        // model starts with dev alone.
        z.models().create(Map.of("product", p, "tag", "m", "envs", List.of(Map.of("slug", "dev", "apiKey", "$secret{OPENAI_KEY}"))));
        z.product().createEnv(p, Map.of("slug", "prod", "name", "prod"));
        // Updating with an env slug the row lacks appends it after the existing envs instead of
        // replacing the list.
        Map<String, Object> row = z.models().update(Map.of("product", p, "tag", "m", "envs", List.of(Map.of("slug", "prod", "apiKey", "sk-prod"))));
        List<Map<String, Object>> envs = (List<Map<String, Object>>) row.get("envs");
        assertEquals(List.of("dev", "prod"), envs.stream().map(e -> e.get("slug")).toList());
        assertEquals("$secret{OPENAI_KEY}", envs.get(0).get("apiKey"));
        String pk = String.valueOf(z.productsService().fetchProductByTag(p).get("private_key"));
        assertEquals("sk-prod", PlatformStandIn.decrypt(String.valueOf(envs.get(1).get("apiKey")), pk));
    }

    @Test
    void aTagIsStoredTrimmed() {
        Zalravan z = TestPlatform.client(null, null);
        String p = TestPlatform.newProduct(z, "dev");
        // Created with spaces around the tag and fetched by the bare tag.
        z.models().create(Map.of("product", p, "tag", " m ", "envs", List.of(Map.of("slug", "dev", "apiKey", "sk-dev"))));
        assertNotNull(z.models().fetch(Map.of("product", p, "tag", "m")));
    }
}
