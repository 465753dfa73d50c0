/*
 * Sends and receives JSON maps through Google Cloud Pub/Sub. Every publish and subscribe first
 * reruns connect, which only reads and checks projectId and creates no client. publish builds a
 * Publisher for one message, waits up to 30 seconds for the send, then shuts it down. subscribe
 * treats its topic argument as a subscription name, starts a Subscriber and records it. disconnect
 * stops each recorded subscriber with a bounded wait.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.pubsub.v1.MessageReceiver;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.Subscriber;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.ProjectTopicName;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.TopicName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GooglePubSubService implements BrokerTypes.IMessageBrokerService {
    private static final Logger LOG = LoggerFactory.getLogger(GooglePubSubService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> config;
    /**
     * Subscribers started by subscribe; disconnect stops them and empties the list.
     */
    private final List<Subscriber> subscribers = new ArrayList<>();

    /**
     * Read again from the config on every publish and subscribe through connect.
     */
    private String projectId;

    public GooglePubSubService(Map<String, Object> config) {
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public void connect() {
        projectId = str(config.get("projectId"), "");
        if (projectId.isBlank()) {
            throw new IllegalStateException("Google PubSub requires projectId");
        }
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        connect();
        Publisher publisher = null;
        try {
            // Here the topic argument is a topic id inside projectId.
            TopicName topicName = ProjectTopicName.of(projectId, topic);
            publisher = Publisher.newBuilder(topicName).build();

            String content = MAPPER.writeValueAsString(message == null ? Map.of() : message);
            PubsubMessage msg = PubsubMessage.newBuilder()
                    .setData(ByteString.copyFromUtf8(content))
                    .build();
            // Blocks until the send future completes or 30 seconds pass; a timeout or send failure
            // is wrapped below.
            publisher.publish(msg).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish Google PubSub message", e);
        } finally {
            if (publisher != null) {
                // Runs in finally, so the per-message publisher is shut down even when building
                // the message or sending fails.
                publisher.shutdown();
            }
        }
    }

    @Override
    public void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        connect();
        try {
            // The topic argument is used as a subscription id, not a topic id.
            ProjectSubscriptionName subscriptionName = ProjectSubscriptionName.of(projectId, topic);
            MessageReceiver receiver = (message, consumer) -> {
                try {
                    // The data is decoded as UTF-8 JSON into a map. It is acked only after the
                    // callback returns; any parse or callback failure nacks it instead.
                    Map<String, Object> payload = MAPPER.readValue(message.getData().toStringUtf8(),
                            new TypeReference<>() {
                            });
                    callback.onMessage(payload);
                    consumer.ack();
                } catch (Exception e) {
                    consumer.nack();
                }
            };

            Subscriber subscriber = Subscriber.newBuilder(subscriptionName, receiver).build();
            // Blocks until the subscriber is running; it is recorded only after that, and a start
            // failure is wrapped below.
            subscriber.startAsync().awaitRunning();
            subscribers.add(subscriber);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to subscribe Google PubSub", e);
        }
    }

    @Override
    public void disconnect() {
        for (Subscriber subscriber : subscribers) {
            try {
                // Each stop waits up to 5 seconds. A failure is logged at debug level and the loop
                // goes on, so the remaining subscribers are still stopped and the list is cleared.
                subscriber.stopAsync().awaitTerminated(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.debug("Google PubSub subscriber stop failed: {}", e.toString(), e);
            }
        }
        subscribers.clear();
    }

    /**
     * Null or blank values fall back to the given default.
     */
    private static String str(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String s = String.valueOf(value);
        return s.isBlank() ? fallback : s;
    }
}
