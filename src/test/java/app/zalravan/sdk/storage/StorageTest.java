/*
 * Walks one file storage through upload, list, signed URL, download, dispatch and delete on a new
 * product whose "files" storage has a dev environment configuration. Each call takes the same
 * product, env and storage keys plus its own arguments, merged by with().
 */
package app.zalravan.sdk.storage;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Files through storage(), kept by the platform stand-in. */
class StorageTest {

    @SuppressWarnings("unchecked")
    @Test
    void uploadsListsSignsDownloadsAndDeletes() {
        Zalravan z = TestPlatform.client("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        z.productsService().createStorage(product, Map.of("tag", "files", "name", "files",
                "envs", List.of(Map.of("slug", "dev", "type", "aws_s3", "config", Map.of("bucket", "b1")))));
        Map<String, Object> at = Map.of("product", product, "env", "dev", "storage", "files");

        // The reported size is the byte count of the data, 5 for "hello".
        assertEquals(5, ((Number) z.storage().upload(with(at, "path", "docs/a.txt", "data", "hello")).get("size")).intValue());
        z.storage().upload(with(at, "path", "img/b.png", "data", "xy"));
        // The "docs/" prefix leaves out img/b.png.
        Map<String, Object> listed = z.storage().list(with(at, "prefix", "docs/"));
        assertEquals(List.of("docs/a.txt"), ((List<Map<String, Object>>) listed.get("files")).stream().map(f -> f.get("path")).toList());
        assertEquals("hello", z.storage().download(with(at, "path", "docs/a.txt")).get("data"));
        assertTrue(String.valueOf(z.storage().getSignedUrl(with(at, "path", "docs/a.txt")).get("url")).contains("signature="));
        Map<String, Object> dispatched = z.storage().dispatch(with(at, "event", "list"));
        // A dispatched "list" event with no prefix counts both uploaded files.
        assertEquals(2, ((Map<String, Object>) dispatched.get("result")).get("total"));

        assertEquals(true, z.storage().delete(with(at, "path", "docs/a.txt")).get("deleted"));
        // After delete, downloading the same path throws.
        assertThrows(RuntimeException.class, () -> z.storage().download(with(at, "path", "docs/a.txt")));
    }

    /**
     * Copies base into an insertion-ordered map and adds kv as alternating key and value pairs,
     * with keys turned to strings. A later pair overwrites an earlier key, and an odd number of kv
     * items throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> with(Map<String, Object> base, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>(base);
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }
}
