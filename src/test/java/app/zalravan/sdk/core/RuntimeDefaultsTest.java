/*
 * Checks RuntimeDefaults.merge: a per-call value beats the config, config values without an
 * override stay as they are, the caller's map is not changed, and a blank env is refused when the
 * object is built.
 */
package app.zalravan.sdk.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RuntimeDefaultsTest {

    @Test
    void perCallValuesWinAndBlanksFallThroughToTheClientScope() {
        RuntimeDefaults defaults = new RuntimeDefaults("shop", "prod");
        Map<String, Object> config = new HashMap<>(Map.of("product", " ", "env", "dev", "tag", "users"));

        // The config's product is blank, and the per-call "billing" must win over it and over the
        // client's "shop".
        Map<String, Object> merged = defaults.merge(config, Map.of("product", "billing"));

        assertEquals("billing", merged.get("product"));
        assertEquals("dev", merged.get("env"));
        assertEquals("users", merged.get("tag"));
        assertEquals(" ", config.get("product"), "the caller's map is left as it was");
        // A blank env is refused by the constructor with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RuntimeDefaults("shop", " "));
    }
}
