/*
 * Publishes and receives JSON-encoded map messages over Redis pub/sub through Lettuce. connect
 * builds one client and two pub/sub connections, one for publishing and one for subscriptions,
 * from host, port and password config. publish and subscribe each call connect first, so callers
 * need not call it themselves. Messages go out as JSON strings from a shared Jackson mapper, and
 * each subscribe adds a listener that filters by channel and parses the text back into a map for
 * its callback. disconnect closes both connections, shuts the client down and nulls every handle.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.sync.RedisPubSubCommands;

import java.time.Duration;
import java.util.Map;

public final class RedisService implements BrokerTypes.IMessageBrokerService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Object> config;
    private RedisClient client;
    private StatefulRedisPubSubConnection<String, String> publisher;
    private StatefulRedisPubSubConnection<String, String> subscriber;
    private RedisPubSubCommands<String, String> publishCommands;
    private RedisPubSubCommands<String, String> subscribeCommands;

    public RedisService(Map<String, Object> config) {
        // A null config becomes an empty map, so every lookup in connect falls back to its
        // default.
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public void connect() {
        if (!isServer()) {
            throw new IllegalStateException("RedisService can only be used in a server environment");
        }
        // Returns early once both command handles exist, so the repeated calls from publish and
        // subscribe reuse the same connections.
        if (publishCommands != null && subscribeCommands != null) {
            return;
        }

        String host = String.valueOf(config.getOrDefault("host", "127.0.0.1"));
        // A port of "6380" parses to 6380, while a missing or unparseable value such as "abc"
        // gives 6379.
        int port = intValue(config.get("port"), 6379);

        RedisURI.Builder builder = RedisURI.builder()
                .withHost(host)
                .withPort(port)
                .withTimeout(Duration.ofSeconds(15));

        Object password = config.get("password");
        // An absent or blank password sets no credentials on the URI.
        if (password != null && !String.valueOf(password).isBlank()) {
            builder.withPassword(String.valueOf(password).toCharArray());
        }

        client = RedisClient.create(builder.build());
        publisher = client.connectPubSub();
        // A second connection is opened because a Redis connection in subscribe mode accepts only
        // subscription commands, so publishing needs its own.
        subscriber = client.connectPubSub();
        publishCommands = publisher.sync();
        subscribeCommands = subscriber.sync();
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        connect();
        try {
            // A null message is sent as the empty JSON object "{}".
            publishCommands.publish(topic, MAPPER.writeValueAsString(message == null ? Map.of() : message));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish redis message", e);
        }
    }

    @Override
    public void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        connect();
        // Listeners attach to the one shared subscriber connection and hear every subscribed
        // channel, which is why each one checks its own topic.
        subscriber.addListener(new RedisPubSubAdapter<String, String>() {
            @Override
            public void message(String channel, String message) {
                if (!topic.equals(channel)) {
                    return;
                }
                try {
                    // The payload is read as a JSON object into a map; text that is not a JSON
                    // object throws here.
                    Map<String, Object> payload = MAPPER.readValue(message, new TypeReference<>() {
                    });
                    callback.onMessage(payload);
                } catch (Exception e) {
                    throw new IllegalStateException("Failed to process redis message", e);
                }
            }
        });
        subscribeCommands.subscribe(topic);
    }

    @Override
    public void disconnect() {
        if (publisher != null) {
            publisher.close();
        }
        if (subscriber != null) {
            subscriber.close();
        }
        if (client != null) {
            client.shutdown();
        }
        // Nulling the handles makes the early-return check in connect fail, so the next call
        // builds a fresh client and connections.
        publisher = null;
        subscriber = null;
        publishCommands = null;
        subscribeCommands = null;
        client = null;
    }

    private static boolean isServer() {
        return true;
    }

    /**
     * A Number is truncated by intValue (6379.9 gives 6379), null gives the fallback, and anything
     * else is parsed from its string form.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
