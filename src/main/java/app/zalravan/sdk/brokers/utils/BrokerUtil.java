/*
 * Static helpers for the broker layer, none of which keep state beyond one compiled pattern. They
 * check that a string has the shape of an Amazon SQS queue URL, build a broker service through
 * ProviderFactory, split an event string of the form broker_tag:topic_tag, and choose a topic's
 * queue URL for one environment slug. The URL check is reused when the queue URL is chosen, so a
 * URL of the wrong shape fails there with its own message.
 */
package app.zalravan.sdk.brokers.utils;

import app.zalravan.sdk.brokers.types.BrokerTypes;
import app.zalravan.sdk.brokers.utils.providers.ProviderFactory;

import java.util.Map;
import java.util.regex.Pattern;

public final class BrokerUtil {
    private static final Pattern SQS_URL_PATTERN = Pattern.compile(
            "^https://sqs\\.[a-z0-9-]+\\.amazonaws\\.com/\\d+/[\\w-]+$");

    private BrokerUtil() {
    }

    /**
     * Always false in this code.
     */
    public static boolean isBrowser() {
        return false;
    }

    public static boolean isValidSqsUrl(String url) {
        if (url == null) {
            return false;
        }
        return SQS_URL_PATTERN.matcher(url).matches();
    }

    public static BrokerTypes.IMessageBrokerService loadBrokerService(
            BrokerTypes.MessageBrokerType type,
            Map<String, Object> config) {
        // Any RuntimeException from the factory or a provider constructor becomes null, including
        // the NullPointerException a null type raises in the switch, so callers must check for
        // null.
        try {
            return ProviderFactory.create(type, config);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static ParsedEvent parseEventString(String event) {
        if (event == null) {
            throw new IllegalArgumentException(
                    "Message broker events should be in the format broker_tag:topic_tag. Received: null");
        }
        // The limit of 2 splits only at the first colon, so "redis:orders:created" gives brokerTag
        // "redis" and topicTag "orders:created", while ":orders" or "redis:" fail the blank check
        // below.
        String[] parts = event.split(":", 2);
        if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) {
            throw new IllegalArgumentException(
                    "Message broker events should be in the format broker_tag:topic_tag. Received: " + event);
        }
        return new ParsedEvent(parts[0], parts[1]);
    }

    public static String getSqsQueueUrl(BrokerTypes.BrokerTopic topic, String envSlug) {
        if (topic == null || topic.queueUrls() == null || topic.queueUrls().isEmpty()) {
            throw new IllegalArgumentException("AWS SQS topic requires queue URLs to be defined");
        }
        // Only the first entry whose envSlug equals the argument is used. A null envSlug matches
        // no entry and ends in the not-found error. An entry with a badly shaped URL throws the
        // format error and does not fall through to a later entry.
        return topic.queueUrls().stream()
                .filter(u -> envSlug != null && envSlug.equals(u.envSlug()))
                .findFirst()
                .map(u -> {
                    if (!isValidSqsUrl(u.url())) {
                        throw new IllegalArgumentException(
                                "AWS SQS queueUrl must be in format \"https://sqs.<region>.amazonaws.com/<account-id>/<queue-name>\"");
                    }
                    return u.url();
                })
                .orElseThrow(() -> new IllegalArgumentException(
                        "AWS SQS queue URL not found for environment " + envSlug));
    }

    public record ParsedEvent(String brokerTag, String topicTag) {
    }
}
