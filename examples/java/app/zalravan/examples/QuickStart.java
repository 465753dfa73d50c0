package app.zalravan.examples;

import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.cache.CacheTypes;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.HttpRateLimitConfig;

import io.lettuce.core.RedisClient;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import java.util.List;
import java.util.Map;

/**
 * The README's example: builds the client as an application does (API env from ZALRAVAN_LOCAL,
 * product and env on the constructor, Redis clients), then uses a database and the cache.
 */
public final class QuickStart {

    public static void main(String[] args) {
        RequestContext auth = new RequestContext(
                "65e0000000000000000000e1", "65e0000000000000000000e2", "example-public-key", "example-token", "example-access-key");
        Config redissonConfig = new Config();
        redissonConfig.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient redisson = Redisson.create(redissonConfig);
        Zalravan zalravan = new Zalravan(EnvType.fromSystem(), auth, "example-shop", "prod",
                RedisClient.create("redis://127.0.0.1:6379").connect(), redisson, HttpRateLimitConfig.defaults());

        zalravan.product().create(Map.of("name", "Example shop", "tag", "example-shop",
                "envs", List.of(Map.of("slug", "prod", "name", "Production"))));
        zalravan.productsService().createDatabase("example-shop", Map.of("tag", "customers", "type", "postgresql",
                "envs", List.of(Map.of("slug", "prod"))));
        System.out.println("product: " + zalravan.product().fetch("example-shop").get("tag"));

        zalravan.databases().insert(Map.of("database", "customers", "table", "customers",
                "data", List.of(Map.of("name", "Ada", "city", "London"), Map.of("name", "Alan", "city", "Wilmslow"))));
        System.out.println("rows in London: " + zalravan.databases().query(Map.of("database", "customers",
                "table", "customers", "where", Map.of("city", "London"))));

        zalravan.cache().connectRedis("redis://127.0.0.1:6379");
        zalravan.cache().set(new CacheTypes.SetValueOptions("example-shop", "sessions", "greeting", "hello", null, null, null, "prod"));
        System.out.println("cached greeting: " + zalravan.cache().get(new CacheTypes.GetValueOptions("greeting", "prod")).value());
        zalravan.cache().disconnectRedis();
        redisson.shutdown();
    }
}
