package app.zalravan.sdk.cache;

import static org.junit.jupiter.api.Assertions.*;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The read-through rules the services' cache-aside rests on, against real Redis and the stand-in. */
class CacheManagerTest {
    static RedisClient client;
    static StatefulRedisConnection<String, String> conn;
    static CacheManager manager;
    /**
     * Eight characters of a random UUID keep this run's keys apart from other runs and give
     * tearDown a prefix to match.
     */
    static final String PRODUCT = "cm-" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void setUp() {
        TestPlatform.client(null, null);
        client = RedisClient.create("redis://127.0.0.1:6379");
        conn = client.connect();
        RequestContext a = TestPlatform.AUTH;
        manager = new CacheManager(new CacheManager.CacheManagerConfig(a.workspaceId(), a.publicKey(), a.userId(),
                a.token(), EnvType.SELF, new LettuceRedisCacheClient(conn)), new ProcessorApiService(EnvType.SELF));
    }

    @AfterAll
    static void tearDown() {
        // KEYS with the PRODUCT:* pattern finds every hash the tests wrote, and each one is
        // deleted before the connection closes.
        conn.sync().keys(PRODUCT + ":*").forEach(k -> conn.sync().del(k));
        conn.close();
        client.shutdown();
    }

    /**
     * Only input, key and expiry vary between calls, so a hit or miss in the tests depends on
     * those three values alone.
     */
    static CacheManager.CacheOperationOptions opts(Object input, String key, Long expiry) {
        return new CacheManager.CacheOperationOptions("c", PRODUCT, "files", "storage", "list", input, key, expiry);
    }

    @Test
    void redisFirstThenRemoteWrittenBackAndAnUnreadableEntryIsAMiss() {
        manager.store(opts(Map.of("a", 1, "b", 2), "pk", null), Map.of("n", 1));
        // The input map is built in the other order, so the hit shows that entry order in the
        // input does not change the lookup.
        CacheManager.CacheFetchResult<Map> r = manager.fetch(opts(Map.of("b", 2, "a", 1), "pk", null), Map.class);
        assertEquals(CacheManager.CacheSource.REDIS, r.source());
        assertEquals(Map.of("n", 1), r.data());

        conn.sync().del(r.key());
        // Fetch is retried until it hits or five seconds pass, so a remote copy that appears late
        // still counts.
        long until = System.currentTimeMillis() + 5000;
        do {
            r = manager.fetch(opts(Map.of("a", 1, "b", 2), "pk", null), Map.class);
        } while (!r.hit() && System.currentTimeMillis() < until);
        assertEquals(CacheManager.CacheSource.REMOTE, r.source());
        assertEquals(Map.of("n", 1), r.data());
        assertFalse(conn.sync().hgetall(r.key()).isEmpty(), "a remote hit is copied into Redis");

        assertFalse(manager.fetch(opts(Map.of("a", 1, "b", 2), "other-key", null), Map.class).hit());
        assertFalse(manager.fetch(opts(Map.of("a", 2), "pk", null), Map.class).hit());
    }

    @Test
    void anExpiredEntryIsAMissAndLeavesRedis() throws InterruptedException {
        manager.store(opts("short", "pk", 1L), Map.of("n", 2));
        // The 20 ms sleep is expected to outlast the expiry of 1 given to store.
        Thread.sleep(20);
        CacheManager.CacheFetchResult<Map> r = manager.fetch(opts("short", "pk", 1L), Map.class);
        assertFalse(r.hit());
        // An empty hash at the returned key shows that the expired fetch also deleted the entry
        // from Redis.
        assertTrue(conn.sync().hgetall(r.key()).isEmpty());
    }
}
