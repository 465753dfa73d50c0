/*
 * Sends and receives JSON maps over Azure Service Bus queues. connect reads connectionString and
 * an optional queueName from the config and keeps only a client builder. publish and subscribe
 * call connect first whenever that builder is null. A configured queueName overrides the topic
 * argument for both directions. Every subscribe starts one processor and records it, so disconnect
 * can close them all and clear the builder, which makes the next call reconnect.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.azure.messaging.servicebus.ServiceBusProcessorClient;
import com.azure.messaging.servicebus.ServiceBusSenderClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AzureServiceBusService implements BrokerTypes.IMessageBrokerService {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> config;
    /**
     * Processors started by subscribe; disconnect closes each one and empties the list.
     */
    private final List<ServiceBusProcessorClient> processors = new ArrayList<>();

    /**
     * Null until connect and again after disconnect; publish and subscribe test it to decide
     * whether to connect.
     */
    private ServiceBusClientBuilder clientBuilder;
    /**
     * An empty value means the topic argument names the queue.
     */
    private String queueName = "";

    public AzureServiceBusService(Map<String, Object> config) {
        // A null config becomes an empty map, so connect fails with its own message rather than a
        // NullPointerException.
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public void connect() {
        String connectionString = str(config.get("connectionString"), "");
        if (connectionString.isBlank()) {
            throw new IllegalStateException("Azure Service Bus requires connectionString");
        }

        queueName = str(config.get("queueName"), "");
        clientBuilder = new ServiceBusClientBuilder().connectionString(connectionString);
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        if (clientBuilder == null) {
            connect();
        }

        String queue = queueName.isBlank() ? topic : queueName;
        // A new sender is built for every publish and closed by try-with-resources after its
        // single send. Failures, serialization included, come out as IllegalStateException.
        try (ServiceBusSenderClient sender = clientBuilder.sender().queueName(queue).buildClient()) {
            String body = MAPPER.writeValueAsString(message == null ? Map.of() : message);
            sender.sendMessage(new ServiceBusMessage(body));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish Azure Service Bus message", e);
        }
    }

    @Override
    public void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        if (clientBuilder == null) {
            connect();
        }

        String queue = queueName.isBlank() ? topic : queueName;
        ServiceBusProcessorClient processor = clientBuilder.processor()
                .queueName(queue)
                .processMessage(context -> {
                    try {
                        // The body text is parsed as a JSON object. The message is completed only
                        // after the callback returns; a parse or callback failure abandons it
                        // instead, so the queue can deliver it again.
                        String body = context.getMessage().getBody().toString();
                        Map<String, Object> payload = MAPPER.readValue(body, new TypeReference<>() {
                        });
                        callback.onMessage(payload);
                        context.complete();
                    } catch (Exception e) {
                        context.abandon();
                    }
                })
                .processError(context -> {
                })
                .buildProcessorClient();

        processor.start();
        processors.add(processor);
    }

    @Override
    public void disconnect() {
        // Closing each processor stops its delivery; clearing the builder makes the next publish
        // or subscribe run connect again.
        for (ServiceBusProcessorClient processor : processors) {
            processor.close();
        }
        processors.clear();
        clientBuilder = null;
    }

    /**
     * Null or blank values fall back; anything else goes through String.valueOf, so a config value
     * of 42 becomes "42".
     */
    private static String str(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String s = String.valueOf(value);
        return s.isBlank() ? fallback : s;
    }
}
