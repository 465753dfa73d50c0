/*
 * Publishes and receives JSON maps over one NATS connection. connect builds that connection from
 * servers, token and user credentials in the config, and reuses it until it is closed. publish
 * sends serialized bytes with no reply awaited. subscribe adds each topic to one shared dispatcher
 * whose handlers decode the data and call the callback. disconnect drops the dispatcher, then
 * drains and closes the connection.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NatsService implements BrokerTypes.IMessageBrokerService {
    private static final Logger LOG = LoggerFactory.getLogger(NatsService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> config;
    /**
     * Null before connect and after disconnect.
     */
    private Connection connection;
    /**
     * Belongs to the current connection; reset whenever a new connection is built.
     */
    private Dispatcher dispatcher;

    public NatsService(Map<String, Object> config) {
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public void connect() {
        // An existing connection is reused until it is closed; while it reconnects, the library
        // keeps its subscriptions. A closed one is replaced together with its dispatcher.
        if (connection != null && connection.getStatus() != Connection.Status.CLOSED) {
            return;
        }
        try {
            // Cleared so subscribe creates a dispatcher on the new connection instead of reusing
            // one tied to the closed connection.
            dispatcher = null;
            Options.Builder builder = new Options.Builder();
            // Only a List is read; any other type, such as a comma-separated string, is ignored
            // and the library's default server applies.
            List<String> servers = toList(config.get("servers"));
            if (!servers.isEmpty()) {
                builder.servers(servers.toArray(new String[0]));
            }

            // The token is set only when non-blank and is not trimmed; token and user info can
            // both be set.
            String token = str(config.get("token"));
            if (!token.isBlank()) {
                builder.token(token.toCharArray());
            }

            String user = str(config.get("user"));
            String pass = str(config.get("pass"));
            // Either value being non-blank sets both, so a user with no pass sends an empty
            // password.
            if (!user.isBlank() || !pass.isBlank()) {
                builder.userInfo(user.toCharArray(), pass.toCharArray());
            }

            builder.connectionTimeout(Duration.ofSeconds(10));
            // Failures from option building or connecting come out as IllegalStateException.
            connection = Nats.connect(builder.build());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to connect NATS", e);
        }
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        connect();
        try {
            byte[] payload = MAPPER.writeValueAsBytes(message == null ? Map.of() : message);
            connection.publish(topic, payload);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish NATS message", e);
        }
    }

    @Override
    public void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        connect();
        // One dispatcher is shared by every topic; each topic is subscribed with its own callback.
        if (dispatcher == null) {
            // Created lazily on the first subscribe after each new connection.
            dispatcher = connection.createDispatcher();
        }
        dispatcher.subscribe(topic, msg -> {
                try {
                    // Decode and callback failures are logged at debug level and not rethrown.
                    Map<String, Object> payload = MAPPER.readValue(msg.getData(), new TypeReference<>() {
                    });
                    callback.onMessage(payload);
                } catch (Exception e) {
                    LOG.debug("NATS message callback failed: {}", e.toString(), e);
                }
            });
    }

    @Override
    public void disconnect() {
        try {
            // Only the reference is dropped; draining the connection below covers the
            // subscriptions it made.
            if (dispatcher != null) {
                dispatcher = null;
            }
            if (connection != null) {
                Connection current = connection;
                // The field is nulled before draining, so a failed drain or close still leaves the
                // next connect free to build a new connection.
                connection = null;
                try {
                    // Waits up to 2 seconds for pending work; close runs in finally even when
                    // drain throws.
                    current.drain(Duration.ofSeconds(2));
                } finally {
                    current.close();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to disconnect NATS", e);
        }
    }

    private static List<String> toList(Object value) {
        // List elements become strings through String.valueOf; any other value gives an empty
        // list.
        if (value instanceof List<?> l) {
            return l.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    /**
     * Null becomes an empty string; other values are not trimmed.
     */
    private static String str(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }
}
