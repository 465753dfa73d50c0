package app.zalravan.sdk;

import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.HttpRateLimitConfig;
import app.zalravan.stubs.PlatformStandIn;

import io.lettuce.core.RedisClient;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Test fixture: the platform stand-in from stubs/, clients on it, and products to work in. */
public final class TestPlatform {

    public static final RequestContext AUTH = new RequestContext(
            "65a0000000000000000000a1", "65b0000000000000000000b1", "test-public-key", "test-token", "test-access-key");

    private TestPlatform() {}

    /** A client on the stand-in, product and env on the constructor, no Redis. */
    public static Zalravan client(String product, String env) {
        PlatformStandIn.ensureStarted();
        return new Zalravan(EnvType.SELF, AUTH, product, env, null, null, HttpRateLimitConfig.unbounded());
    }

    /** A client on the stand-in and on the local Redis (127.0.0.1:6379) through Lettuce and Redisson. */
    public static Zalravan redisClient(String product, String env) {
        PlatformStandIn.ensureStarted();
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient redisson = Redisson.create(config);
        return new Zalravan(EnvType.SELF, AUTH, product, env,
                RedisClient.create("redis://127.0.0.1:6379").connect(), redisson, HttpRateLimitConfig.unbounded());
    }

    /** Creates a product with a unique tag and one env, through the SDK, and returns its tag. */
    public static String newProduct(Zalravan zalravan, String env) {
        String tag = "p-" + UUID.randomUUID().toString().substring(0, 8);
        zalravan.product().create(Map.of("name", tag, "tag", tag,
                "envs", List.of(Map.of("slug", env, "name", env))));
        return tag;
    }
}
