/*
 * RabbitMQ client that keeps one connection and one channel, rebuilt by connect whenever either of
 * them is closed. publish and subscribe each call connect, declare the topic as a durable queue
 * and then use the default exchange, so the topic is also the routing key. Messages are JSON, and
 * consumers ack by hand after the callback succeeds. disconnect closes both and nulls them. The
 * AMQP URL comes from a url setting or is put together from separate parts.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

public final class RabbitMQService implements BrokerTypes.IMessageBrokerService {
    private static final Logger LOG = LoggerFactory.getLogger(RabbitMQService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> config;

    /**
     * Shared by publish and every consumer started by subscribe.
     */
    private Connection connection;
    private Channel channel;

    public RabbitMQService(Map<String, Object> config) {
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public void connect() {
        // Both must be open to reuse them; otherwise a new pair is built.
        if (connection != null && connection.isOpen() && channel != null && channel.isOpen()) {
            return;
        }

        try {
            ConnectionFactory factory = new ConnectionFactory();
            String url = buildAmqpUrl(config);
            factory.setUri(url);
            // A connection that is still open but whose channel has closed is aborted, not reused,
            // before the new connection and channel are made.
            if (connection != null && connection.isOpen()) {
                connection.abort();
            }
            connection = factory.newConnection();
            channel = connection.createChannel();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to connect RabbitMQ", e);
        }
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        connect();
        try {
            // Durable, not exclusive, not auto-deleted. Declaring an existing queue with the same
            // flags changes nothing; different flags give a channel error, and the next connect
            // then builds a new channel.
            channel.queueDeclare(topic, true, false, false, null);
            byte[] body = MAPPER.writeValueAsBytes(message == null ? Map.of() : message);
            // The empty exchange name routes straight to the queue named topic; no message
            // properties are set.
            channel.basicPublish("", topic, null, body);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish RabbitMQ message", e);
        }
    }

    @Override
    public void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        connect();
        try {
            channel.queueDeclare(topic, true, false, false, null);
            DeliverCallback deliverCallback = (consumerTag, delivery) -> {
                try {
                    String content = new String(delivery.getBody(), StandardCharsets.UTF_8);
                    Map<String, Object> payload = MAPPER.readValue(content, new TypeReference<>() {
                    });
                    callback.onMessage(payload);
                    // The message is acked only after the callback returns. Auto-ack is off, so a
                    // failure is nacked below.
                    channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                } catch (Exception e) {
                    // A failed message goes back on the queue once; failing on its redelivery too,
                    // it is dropped, so one bad message cannot come round without end.
                    LOG.debug("RabbitMQ message handling failed: {}", e.toString(), e);
                    channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, !delivery.getEnvelope().isRedeliver());
                }
            };
            // Auto-ack is off, which makes the explicit ack and nack above required; the cancel
            // callback does nothing.
            channel.basicConsume(topic, false, deliverCallback, consumerTag -> {
            });
        } catch (Exception e) {
            throw new IllegalStateException("Failed to subscribe RabbitMQ queue", e);
        }
    }

    @Override
    public void disconnect() {
        try {
            // The channel is closed before its connection; finally nulls both even when closing
            // fails, so the next connect starts fresh.
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (IOException | TimeoutException e) {
            throw new IllegalStateException("Failed to disconnect RabbitMQ", e);
        } finally {
            channel = null;
            connection = null;
        }
    }

    private static String buildAmqpUrl(Map<String, Object> config) {
        Object rawUrl = config.get("url");
        if (rawUrl != null) {
            String u = String.valueOf(rawUrl).trim();
            if (!u.isEmpty()) {
                if (u.startsWith("amqp://") || u.startsWith("amqps://")) {
                    return u;
                }
                // A scheme with no slashes, such as "amqp:rest", is returned as is.
                if (u.startsWith("amqp:") || u.startsWith("amqps:")) {
                    return u;
                }
                return "amqp://" + (u.startsWith("//") ? u.substring(2) : u);
            }
        }

        // Only the exact string "amqps" selects TLS; a missing protocol becomes "null" and selects
        // amqp.
        String protocol = Objects.equals(String.valueOf(config.get("protocol")), "amqps") ? "amqps" : "amqp";
        String host = String.valueOf(config.getOrDefault("host", "localhost"));
        // The default port follows the protocol: 5671 for amqps, 5672 otherwise.
        int port = intValue(config.get("port"), "amqps".equals(protocol) ? 5671 : 5672);
        String username = str(config.get("username"));
        String password = str(config.get("password"));
        String vhost = str(config.get("vhost"));

        String auth = (!username.isBlank() || !password.isBlank()) ? (encode(username) + ":" + encode(password) + "@") : "";
        return protocol + "://" + auth + host + ":" + port + (vhost.isBlank() ? "" : "/" + vhost);
    }

    private static int intValue(Object value, int fallback) {
        // Numbers are truncated to int; strings are parsed, so "5673" gives 5673, and "abc" gives
        // the fallback.
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String encode(String value) {
        // URLEncoder encodes a literal plus as %2B first, so this replace only turns the "+" it
        // wrote for spaces into %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
