/*
 * Builds an immutable message broker definition for a ProductBuilder. Scalar settings go into def,
 * topics and consumers are made by nested builders that a Consumer fills, and an idempotency map
 * is set as a whole. build merges these into one snapshot, writing topics, consumers and
 * idempotency last so they override same-named keys set through with. register files the snapshot
 * under the chain's tag and returns the root.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class BrokerChain {
  private final ProductBuilder root;
  private final String tag;
  private final Map<String, Object> def = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> topics = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> consumers = new LinkedHashMap<>();
  /**
   * Empty until set, so build always includes an idempotency key.
   */
  private Map<String, Object> idempotency = Map.of();

  BrokerChain(ProductBuilder root, String tag) {
    this.root = Objects.requireNonNull(root);
    this.tag = Objects.requireNonNull(tag);
    def.put("tag", tag);
  }

  public BrokerChain withType(String type) {
    def.put("type", type);
    return this;
  }

  public BrokerChain withTopic(String topicTag, Consumer<TopicBuilder> body) {
    var b = new TopicBuilder(topicTag);
    if (body != null) {
      body.accept(b);
    }
    // A repeated topic tag replaces the earlier topic; a null body still records one with just its
    // tag.
    topics.put(topicTag, b.toMap());
    return this;
  }

  public BrokerChain withConsumer(String consumerTag, Consumer<ConsumerBuilder> body) {
    var b = new ConsumerBuilder(consumerTag);
    if (body != null) {
      body.accept(b);
    }
    // Same rules as topics: the last consumer defined under a tag wins.
    consumers.put(consumerTag, b.toMap());
    return this;
  }

  public BrokerChain withIdempotency(Map<String, Object> idempotency) {
    // Copied on set, so later changes to the caller's map are not seen; null resets to empty, and
    // a map holding a null value throws here.
    this.idempotency = idempotency == null ? Map.of() : Map.copyOf(idempotency);
    return this;
  }

  public BrokerChain with(String key, Object value) {
    def.put(key, value);
    return this;
  }

  public ProductBuilder register() {
    root.putBroker(tag, build());
    return root;
  }

  public Map<String, Object> build() {
    Map<String, Object> out = new LinkedHashMap<>(def);
    out.put("topics", Map.copyOf(topics));
    out.put("consumers", Map.copyOf(consumers));
    out.put("idempotency", idempotency);
    return Map.copyOf(out);
  }

  public static final class TopicBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    TopicBuilder(String tag) {
      data.put("tag", tag);
    }

    public TopicBuilder withName(String name) {
      data.put("name", name);
      return this;
    }

    public TopicBuilder withPartitions(int partitions) {
      // Stored boxed as an Integer with no range check, so zero or negative counts pass through.
      data.put("partitions", partitions);
      return this;
    }

    public TopicBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }

  public static final class ConsumerBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    ConsumerBuilder(String tag) {
      data.put("tag", tag);
    }

    public ConsumerBuilder withTopic(String topic) {
      data.put("topic", topic);
      return this;
    }

    public ConsumerBuilder withGroupId(String groupId) {
      data.put("groupId", groupId);
      return this;
    }

    public ConsumerBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }
}
