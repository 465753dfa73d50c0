/*
 * Adapts one Lettuce connection to the CacheManager.RedisClient interface, forwarding each hash
 * read, single-field write and key delete to the connection's synchronous commands, so every call
 * blocks until Redis replies. Nothing here opens or closes the connection; its lifetime belongs to
 * the caller.
 */
package app.zalravan.sdk.cache;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.Map;
import java.util.Objects;

/** Lettuce-backed {@link CacheManager.RedisClient} for cache service. */
public final class LettuceRedisCacheClient implements CacheManager.RedisClient {
    private final StatefulRedisConnection<String, String> connection;

    public LettuceRedisCacheClient(StatefulRedisConnection<String, String> connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    private RedisCommands<String, String> sync() {
        return connection.sync();
    }

    @Override
    public Map<String, String> hgetall(String key) {
        return sync().hgetall(key);
    }

    @Override
    public void hset(String key, String field, String value) {
        sync().hset(key, field, value);
    }

    @Override
    public long del(String key) {
        return sync().del(key);
    }
}
