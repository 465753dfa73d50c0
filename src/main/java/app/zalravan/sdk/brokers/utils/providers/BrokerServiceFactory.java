package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;

import java.util.Map;

/**
 * Takes a broker type and a config map and returns a service; ProviderFactory::create has this
 * shape.
 */
@FunctionalInterface
public interface BrokerServiceFactory {
    BrokerTypes.IMessageBrokerService create(BrokerTypes.MessageBrokerType type, Map<String, Object> config);
}
