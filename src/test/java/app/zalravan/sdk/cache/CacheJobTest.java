package app.zalravan.sdk.cache;

import static org.junit.jupiter.api.Assertions.*;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.HttpRateLimitConfig;
import app.zalravan.sdk.vector.VectorDatabaseService;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheJobTest {
    static Zalravan z;
    static String product;

    @BeforeAll
    static void setUp() {
        product = TestPlatform.newProduct(TestPlatform.client(null, null), "dev");
        z = TestPlatform.redisClient(product, "dev");
    }

    @AfterAll
    static void tearDown() {
        io.lettuce.core.RedisClient client = io.lettuce.core.RedisClient.create("redis://127.0.0.1:6379");
        var redis = client.connect().sync();
        redis.keys(product + ":*").forEach(redis::del);
        client.shutdown();
    }

    @Test
    void setGetValuesAndDeleteThroughCache() {
        CacheService cache = z.cache();
        cache.connectRedis("redis://127.0.0.1:6379");
        try {
            String key = product + ":greeting";
            assertTrue(cache.set(new CacheTypes.SetValueOptions(null, "main", key, "hello", null, null,
                    Instant.now().plusSeconds(60), null)));
            assertEquals("hello", cache.get(new CacheTypes.GetValueOptions(key, null)).value());

            CacheTypes.FetchValuesResult values = waitForValues(cache, "main", 1);
            assertEquals(key, values.values().get(0).key());
            assertEquals(1, cache.fetchDashboard(new CacheTypes.DashboardOptions(null, "main", null)).activeValues());

            assertTrue(cache.delete(new CacheTypes.ClearKeyOptions(key)));
            assertNull(cache.get(new CacheTypes.GetValueOptions(key, null)));

            cache.set(new CacheTypes.SetValueOptions(null, "main", key + "2", "bye", null, null, null, null));
            waitForValues(cache, "main", 1);
            assertEquals(1, cache.clearAll(new CacheTypes.ClearAllOptions(null, "main", null)).cleared());
            assertEquals(0, cache.fetchValues(new CacheTypes.FetchValuesOptions(null, "main")).total());
            assertNull(cache.get(new CacheTypes.GetValueOptions(key + "2", null)), "clearAll removes the Redis copy");
        } finally {
            cache.disconnectRedis();
        }
    }

    @Test
    void anUnknownProductFailsWithACacheCode() {
        CacheError e = assertThrows(CacheError.class,
                () -> z.cache().fetchDashboard(new CacheTypes.DashboardOptions("no-such-product", "main", "dev")));
        assertEquals("CACHE_PRODUCT_INIT_FAILED", e.code());
    }

    @Test
    void storageListIsServedFromTheSharedCacheManager() throws InterruptedException {
        z.product().update(product, Map.of("component", "cache", "action", "create", "tag", "aside", "expiry", 1500));
        z.productsService().createStorage(product, Map.of("tag", "files", "name", "files"));
        Map<String, Object> list = Map.of("product", product, "env", "dev", "storage", "files", "cache", "aside", "prefix", "");
        z.storage().upload(Map.of("product", product, "env", "dev", "storage", "files", "path", "a.txt", "data", "A"));
        assertEquals(1, ((List<?>) z.storage().list(list).get("files")).size());

        z.storage().upload(Map.of("product", product, "env", "dev", "storage", "files", "path", "b.txt", "data", "B"));
        assertEquals(1, ((List<?>) z.storage().list(list).get("files")).size(), "second list is the cached result");
        CacheTypes.CacheValue stored = waitForValues(z.cache(), "aside", 1).values().get(0);
        assertNotEquals("", stored.value());
        assertFalse(stored.value().contains("a.txt"), "the remote copy is encrypted");
        // The vector service caches under the workspace private key, which TestPlatform.AUTH leaves unset.
        VectorDatabaseService vectors = new Zalravan(EnvType.SELF, new RequestContext(TestPlatform.AUTH.workspaceId(),
                TestPlatform.AUTH.userId(), "test-public-key", "test-token", "test-access-key", "workspace-key"), product, "dev",
                io.lettuce.core.RedisClient.create("redis://127.0.0.1:6379").connect(), null, HttpRateLimitConfig.unbounded()).vectors();
        vectors.create(Map.of("product", product, "tag", "vec", "name", "vec", "dimensions", 3, "envs", List.of(Map.of("slug", "dev"))));
        vectors.upsert(Map.of("tag", "vec", "vectors", List.of(Map.of("id", "a", "values", List.of(1.0, 0.0, 0.0)))));
        Map<String, Object> fetch = Map.of("tag", "vec", "ids", List.of("a"), "cache", "aside");
        Map<String, Object> first = vectors.fetchVectors(fetch);
        vectors.upsert(Map.of("tag", "vec", "vectors", List.of(Map.of("id", "a", "values", List.of(0.0, 1.0, 0.0)))));
        assertEquals(first, vectors.fetchVectors(fetch), "second fetch is the cached result");
        Thread.sleep(1800);
        assertEquals(2, ((List<?>) z.storage().list(list).get("files")).size(), "the cache component's expiry has passed");
        assertNotEquals(first, vectors.fetchVectors(fetch), "a cached vector fetch expires too");
    }

    static CacheTypes.FetchValuesResult waitForValues(CacheService cache, String tag, int n) {
        long until = System.currentTimeMillis() + 5000;
        CacheTypes.FetchValuesResult r;
        do {
            r = cache.fetchValues(new CacheTypes.FetchValuesOptions(null, tag));
        } while (r.total() < n && System.currentTimeMillis() < until);
        return r;
    }

    @Test
    void setWithoutAProductOnAClientWithoutDefaultsSucceeds() {
        assertTrue(TestPlatform.client(null, null).cache().set(new CacheTypes.SetValueOptions(null, "main",
                product + ":no-product", "v", null, null, null, null)));
    }
}
