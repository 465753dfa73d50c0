/*
 * Gathers the broker SDK's data types as nested members of a holder class that cannot be
 * instantiated. It has enums for broker kinds and for event, message and health states, a callback
 * and a service interface for connect, publish, subscribe and disconnect, and immutable records
 * for options, results, events, messages, producers, consumers, dead letters and dashboard
 * figures. Option records hold numbers and flags as boxed types (Integer, Boolean) so they can be
 * null, while the result records use primitive int and boolean. Paged results share total, page,
 * limit and hasMore. None of the types carry logic beyond what records generate.
 */
package app.zalravan.sdk.brokers.types;

import java.util.Date;
import java.util.List;
import java.util.Map;

public final class BrokerTypes {
  private BrokerTypes() {}

  public enum MessageBrokerType {
    RABBITMQ,
    KAFKA,
    AWS_SQS,
    REDIS,
    GOOGLE_PUBSUB,
    AZURE_SERVICE_BUS,
    NATS
  }

  /**
   * Usable as a lambda, and onMessage declares Exception, so a callback may throw checked
   * exceptions without wrapping them.
   */
  @FunctionalInterface
  public interface MessageCallback {
    void onMessage(Map<String, Object> message) throws Exception;
  }

  /**
   * None of these methods declare checked exceptions, so failures can only surface as unchecked
   * ones.
   */
  public interface IMessageBrokerService {
    void connect();

    void publish(String topic, Map<String, Object> message);

    void subscribe(String topic, MessageCallback callback);

    void disconnect();
  }

  public record ProducerOptions(String tag, String name, String description) {}

  public record ConsumerOptions(String tag, String name, String description) {}

  /**
   * Record components keep the references given, so map fields such as message and session are not
   * copied and later changes by the caller show through.
   */
  public record PublishOptions(
      String product,
      String env,
      String event,
      Map<String, Object> message,
      String cache,
      Map<String, Object> session,
      ProducerOptions producer
  ) {}

  public record SubscribeOptions(
      String product,
      String env,
      String event,
      MessageCallback callback,
      ConsumerOptions consumer
  ) {}

  /**
   * success, processId and error are independent components; nothing in the record ties which of
   * them are set.
   */
  public record PublishResult(boolean success, String processId, String error) {}

  public record SubscribeResult(boolean success, String processId, String error) {}

  public record QueueUrl(String envSlug, String url) {}

  /**
   * Each QueueUrl pairs an environment slug with a URL, so a topic can list one queue per
   * environment.
   */
  public record BrokerTopic(String name, String tag, List<QueueUrl> queueUrls) {}

  /**
   * redisClient and preInitializedProductBuilder are typed Object, so any instance fits and users
   * must cast them.
   */
  public record BrokerServiceConfig(
      String workspaceId,
      String publicKey,
      String userId,
      String token,
      String envType,
      Object redisClient,
      String accessKey,
      Object preInitializedProductBuilder,
      String workspacePrivateKey
  ) {}

  public enum BrokerEventCategory { CONSUMER, PRODUCER, DEAD_LETTER, MESSAGE, ERROR }

  public enum BrokerEventStatus { SUCCESS, FAILED, PENDING, DUPLICATE, RETRYING }

  /**
   * Boxed Integer and Long let retryCount, partition and offset be null when they do not apply.
   */
  public record BrokerEventMetadata(
      String consumerId, String producerId, String errorMessage, Integer retryCount,
      String messageId, String idempotencyKey, Integer partition, Long offset) {}

  /**
   * message is a String while requestData and responseData are maps, and idempotent is a
   * primitive, so it is never null.
   */
  public record BrokerEvent(
      String id, String eventType, BrokerEventCategory category, String topic, String brokerTag,
      String message, Date timestamp, BrokerEventStatus status, boolean idempotent,
      Map<String, Object> requestData, Map<String, Object> responseData, BrokerEventMetadata metadata,
      String productTag, String env, String processId) {}

  public record GetBrokerEventsOptions(
      String product, String env, String brokerTag, String topic,
      BrokerEventCategory category, BrokerEventStatus status,
      Boolean idempotent, Date startDate, Date endDate, Integer page, Integer limit) {}

  public record GetBrokerEventsResult(
      List<BrokerEvent> events, int total, int page, int limit, boolean hasMore) {}

  public record GetBrokerEventOptions(String product, String eventId) {}

  public record ReplayEventOptions(String product, String env, String eventId, Boolean force) {}

  public record ReplayEventResult(
      boolean success, String newEventId, String processId, String error) {}

  /**
   * Repeats the seven components of PublishOptions in the same order, then adds idempotencyKey and
   * a nullable idempotencyTtl.
   */
  public record IdempotentPublishOptions(
      String product,
      String env,
      String event,
      Map<String, Object> message,
      String cache,
      Map<String, Object> session,
      ProducerOptions producer,
      String idempotencyKey,
      Integer idempotencyTtl
  ) {}

  /**
   * messageIds and limit may be null, since both are reference types.
   */
  public record ReprocessDLQOptions(
      String product,
      String env,
      String brokerTag,
      String topicTag,
      List<String> messageIds,
      Integer limit
  ) {}

  public record ReprocessDLQResult(
      boolean success,
      int reprocessedCount,
      int failedCount,
      List<String> eventIds,
      List<String> errors
  ) {}

  /**
   * eventsByCategory is keyed by the enum, while eventsByTopic is keyed by topic name.
   */
  public record BrokerEventStats(
      int totalEvents, int successCount, int failedCount, int pendingCount, int duplicateCount,
      int deadLetterCount, int idempotentCount, Map<String, Integer> eventsByTopic,
      Map<BrokerEventCategory, Integer> eventsByCategory) {}

  public enum BrokerMessageStatus { PENDING, SUCCESS, FAILED, PARTIAL }

  public record BrokerMessageConsumerDelivery(
      String consumerTag, BrokerMessageStatus status, Date consumedAt,
      String error, Integer retryCount, String responseData) {}

  /**
   * Holds both the encrypted message text and a decrypted map, plus one delivery entry per
   * consumer.
   */
  public record BrokerMessage(
      String id, String messageId, String idempotencyKey, String workspaceId, String productId,
      String productTag, String env, String brokerTag, String topicTag, String event,
      String producerTag, String messageEncrypted, Map<String, Object> messageDecrypted,
      BrokerMessageStatus status, Date producedAt, List<BrokerMessageConsumerDelivery> consumerDeliveries,
      String processId, String sessionTag, Map<String, Object> metadata, Date createdAt, Date updatedAt) {}

  public record GetBrokerMessagesOptions(
      String product, String env, String brokerTag, String topicTag,
      String producerTag, String consumerTag, BrokerMessageStatus status, Date startDate, Date endDate,
      Integer page, Integer limit) {}

  public record GetBrokerMessagesResult(
      List<BrokerMessage> messages, int total, int page, int limit, boolean hasMore) {}

  public enum ProducerConsumerHealthStatus { ACTIVE, INACTIVE, ERROR }

  public record BrokerProducer(
      String tag, String name, String description, String topic, String brokerTag,
      int messageCount, int successCount, int failedCount, int pendingCount,
      Date lastActivity, ProducerConsumerHealthStatus status, Date createdAt) {}

  public record BrokerConsumer(
      String tag, String name, String description, String topic, String brokerTag,
      int messageCount, int successCount, int failedCount, int pendingCount,
      Double avgProcessingTime, Date lastActivity, ProducerConsumerHealthStatus status,
      Date createdAt) {}

  /**
   * originalMessage nests the whole BrokerMessage, and canRetry is a primitive flag.
   */
  public record BrokerDeadLetter(
      String messageId, BrokerMessage originalMessage, String error, Date failedAt,
      int retryCount, String consumerTag, boolean canRetry) {}

  public record GetBrokerProducersOptions(
      String product, String env, String brokerTag, String topicTag, Integer page, Integer limit) {}

  public record GetBrokerProducersResult(
      List<BrokerProducer> producers, int total, int page, int limit, boolean hasMore) {}

  public record GetBrokerConsumersOptions(
      String product, String env, String brokerTag, String topicTag, Integer page, Integer limit) {}

  public record GetBrokerConsumersResult(
      List<BrokerConsumer> consumers, int total, int page, int limit, boolean hasMore) {}

  public record GetBrokerDeadLettersOptions(
      String product, String env, String brokerTag, String topicTag,
      String consumerTag, Date startDate, Date endDate, Integer page, Integer limit) {}

  public record GetBrokerDeadLettersResult(
      List<BrokerDeadLetter> deadLetters, int total, int page, int limit, boolean hasMore) {}

  /**
   * avgProcessingTime is a Double, so it may be null where no average is known.
   */
  public record BrokerMessageStats(
      int total, int pending, int success, int failed, int partial,
      int producerCount, int consumerCount, int deadLetterCount,
      Map<String, Integer> messagesByTopic, Map<String, Integer> messagesByProducer,
      Double avgProcessingTime) {}

  /**
   * date is a String here, unlike the Date fields used elsewhere in these records.
   */
  public record BrokerDailyActivity(
      String date, int published, int consumed, int failed) {}

  /**
   * hour is a plain int; no range is enforced by the record.
   */
  public record BrokerHourlyDistribution(int hour, int count) {}

  /**
   * Bundles the stats with recent messages, top producers and consumers, and daily and hourly
   * series for one dashboard view.
   */
  public record BrokerOverviewDashboard(
      BrokerMessageStats stats,
      List<BrokerMessage> recentMessages,
      List<BrokerProducer> topProducers,
      List<BrokerConsumer> topConsumers,
      List<BrokerDailyActivity> dailyActivity,
      List<BrokerHourlyDistribution> hourlyDistribution) {}
}
