/*
 * Creates a new broker service for each call, choosing the class by broker type and passing the
 * config map through unchanged. The constructors only store the config, so nothing connects until
 * the service's own methods run. A null type throws NullPointerException from the switch.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import java.util.Map;

public final class ProviderFactory {
    private ProviderFactory() {
    }

    public static BrokerTypes.IMessageBrokerService create(BrokerTypes.MessageBrokerType type,
            Map<String, Object> config) {
        return switch (type) {
            case RABBITMQ -> new RabbitMQService(config);
            case KAFKA -> new KafkaService(config);
            case AWS_SQS -> new SQSService(config);
            case REDIS -> new RedisService(config);
            case GOOGLE_PUBSUB -> new GooglePubSubService(config);
            case AZURE_SERVICE_BUS -> new AzureServiceBusService(config);
            case NATS -> new NatsService(config);
        };
    }
}
