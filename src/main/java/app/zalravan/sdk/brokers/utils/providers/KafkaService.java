/*
 * Kafka producer and consumer behind the broker service interface. connect creates one producer
 * and reuses it; publish sends JSON text without waiting for acknowledgement. subscribe records a
 * callback per topic, creates the consumer on its first use and starts a single daemon polling
 * thread. That thread keeps the consumer's subscription equal to the callback topics and
 * dispatches each record by topic. consumeLoop is the state shared by subscribe, the thread and
 * disconnect. disconnect stops and joins the thread, then closes both clients. Callbacks stay
 * registered after disconnect, so a later subscribe resumes every topic.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;
import app.zalravan.sdk.core.concurrency.ZalravanThreadFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KafkaService implements BrokerTypes.IMessageBrokerService {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> config;

    /**
     * Created once by connect and nulled by disconnect.
     */
    private KafkaProducer<String, String> producer;
    /**
     * Created in subscribe before the polling thread starts; after that only the polling thread
     * uses it until disconnect has joined that thread.
     */
    private KafkaConsumer<String, String> consumer;
    /**
     * True while the polling thread should keep looping; it also stops a second subscribe from
     * starting another thread.
     */
    private final AtomicBoolean consumeLoop = new AtomicBoolean(false);
    /**
     * Maps topic to callback; subscribing the same topic again replaces its callback. The key set
     * drives the consumer subscription.
     */
    private final Map<String, BrokerTypes.MessageCallback> callbacks = new ConcurrentHashMap<>();
    private Thread consumeThread;

    public KafkaService(Map<String, Object> config) {
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public void connect() {
        // An existing producer is reused, so repeated publishes share one client.
        if (producer != null) {
            return;
        }
        producer = new KafkaProducer<>(producerProps());
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        connect();
        try {
            // The record has no key. send returns at once and its future is not awaited, so only
            // failures raised at call time, such as serialization, reach the catch.
            producer.send(new ProducerRecord<>(topic,
                    MAPPER.writeValueAsString(message == null ? Map.of() : message)));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish Kafka message", e);
        }
    }

    @Override
    public void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        // The consumer is created on the first call. Later calls add their topic, and the polling
        // thread re-subscribes to every topic with a callback.
        callbacks.put(topic, callback);
        if (consumer == null) {
            consumer = new KafkaConsumer<>(consumerProps());
            consumer.subscribe(List.of(topic));
        }

        if (consumeLoop.get()) {
            return;
        }

        // Set before the thread starts, so the loop condition holds on its first check.
        consumeLoop.set(true);
        consumeThread = ZalravanThreadFactory.daemon("zalravan-broker-kafka").newThread(() -> {
            while (consumeLoop.get()) {
                try {
                    // Set equality decides whether to resubscribe: after subscribe("a") and then
                    // subscribe("b"), the next iteration subscribes the consumer to both a and b.
                    if (!consumer.subscription().equals(callbacks.keySet())) consumer.subscribe(List.copyOf(callbacks.keySet()));
                    // The 500 ms poll bounds how long the loop runs before it sees a cleared flag,
                    // apart from time spent in callbacks.
                    ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(500));
                    for (ConsumerRecord<String, String> record : records) {
                        try {
                            if (record.value() == null) {
                                // Records with a null value are skipped without calling any
                                // callback.
                                continue;
                            }
                            Map<String, Object> payload = MAPPER.readValue(record.value(), new TypeReference<>() {
                            });
                            // A failure on one record is logged and the loop moves on to the next
                            // record in the batch.
                            callbacks.get(record.topic()).onMessage(payload);
                        } catch (Exception e) {
                            LOG.debug("Kafka record handling failed: {}", e.toString(), e);
                        }
                    }
                } catch (Exception e) {
                    // A failure while polling ends the current iteration, and polling continues.
                    LOG.debug("Kafka consume loop iteration failed: {}", e.toString(), e);
                }
            }
        });
        consumeThread.start();
    }

    @Override
    public void disconnect() {
        // Clearing the flag first lets the polling loop end after its current poll.
        consumeLoop.set(false);
        if (consumeThread != null) {
            try {
                // Waits for the polling thread to finish before the consumer is closed, unless a
                // callback on that thread is the caller.
                if (consumeThread != Thread.currentThread()) consumeThread.join();
            } catch (InterruptedException e) {
                LOG.debug("Interrupted while waiting for Kafka consumer thread to stop: {}", e.toString(), e);
                Thread.currentThread().interrupt();
            }
            consumeThread = null;
        }

        if (consumer != null) {
            // Closed only after the join, so the polling thread no longer uses it, except when a
            // callback on that thread called disconnect.
            consumer.close();
            consumer = null;
        }

        if (producer != null) {
            producer.close();
            producer = null;
        }
    }

    private Properties producerProps() {
        Properties props = baseProps();
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        return props;
    }

    private Properties consumerProps() {
        Properties props = baseProps();
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        props.put("group.id", str(config.get("groupId"), "default-group"));
        // When the group has no committed offset, reading starts at the oldest retained record.
        props.put("auto.offset.reset", "earliest");
        return props;
    }

    private Properties baseProps() {
        Properties props = new Properties();
        props.put("bootstrap.servers", str(config.get("brokers"), "localhost:9092"));
        // Without a configured clientId, each properties build draws a new UUID, so the producer
        // and consumer get different ids.
        props.put("client.id", str(config.get("clientId"), "zalravan-" + UUID.randomUUID()));

        Object ssl = config.get("ssl");
        // Only a Boolean true turns on SSL; the string "true" does not.
        if (ssl instanceof Boolean b && b) {
            props.put("security.protocol", "SSL");
        }
        return props;
    }

    private static String str(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        // A list is joined with commas, so ["a:9092", "b:9092"] becomes "a:9092,b:9092"; an empty
        // list gives the fallback.
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse(fallback);
        }
        String s = String.valueOf(value);
        return s.isBlank() ? fallback : s;
    }
}
