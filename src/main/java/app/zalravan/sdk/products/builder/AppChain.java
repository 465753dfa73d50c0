/*
 * Collects one application definition in mutable maps and lists, then turns it into an immutable
 * snapshot. register hands that snapshot to the parent ProductBuilder under the chain's tag.
 * Scalar fields go into def. Actions, notifications and storages are each made by a nested builder
 * that a caller-supplied Consumer fills before it is frozen and stored under its own tag. build
 * merges the parts, and register returns the root so chaining can continue. Because results come
 * from Map.copyOf, any null key or value makes the build step throw, and insertion order is not
 * kept.
 */
package app.zalravan.sdk.products.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Fluent application definition. */
public final class AppChain {
  private final ProductBuilder root;
  private final String tag;
  /**
   * Starts with the tag; with can overwrite it, but register still files the app under the tag
   * field.
   */
  private final Map<String, Object> def = new LinkedHashMap<>();
  /**
   * A list, so repeated access tags are kept as duplicates.
   */
  private final List<String> accessTags = new ArrayList<>();
  private final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> notifications = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> storages = new LinkedHashMap<>();

  AppChain(ProductBuilder root, String tag) {
    this.root = Objects.requireNonNull(root);
    this.tag = Objects.requireNonNull(tag);
    def.put("tag", tag);
  }

  public AppChain withName(String name) {
    def.put("name", name);
    return this;
  }

  public AppChain withDescription(String description) {
    def.put("description", description);
    return this;
  }

  public AppChain withAccessTag(String accessTag) {
    accessTags.add(Objects.requireNonNull(accessTag));
    return this;
  }

  public AppChain withAccessTags(List<String> tags) {
    if (tags != null) {
      // Null elements are accepted here but make build throw in List.copyOf.
      accessTags.addAll(tags);
    }
    return this;
  }

  public AppChain withAction(String actionTag, Consumer<ActionBuilder> body) {
    var b = new ActionBuilder(actionTag);
    if (body != null) {
      // With a null body the action is still recorded, holding only its tag.
      body.accept(b);
    }
    // A second action with the same tag replaces the first.
    actions.put(actionTag, b.toMap());
    return this;
  }

  public AppChain withNotification(String notificationTag, Consumer<NotificationBuilder> body) {
    var b = new NotificationBuilder(notificationTag);
    if (body != null) {
      body.accept(b);
    }
    notifications.put(notificationTag, b.toMap());
    return this;
  }

  public AppChain withStorage(String storageTag, Consumer<StorageBuilder> body) {
    var b = new StorageBuilder(storageTag);
    if (body != null) {
      body.accept(b);
    }
    storages.put(storageTag, b.toMap());
    return this;
  }

  public AppChain with(String key, Object value) {
    def.put(key, value);
    return this;
  }

  public ProductBuilder register() {
    // The snapshot is taken now; later changes to the chain reach the root only if register is
    // called again.
    Map<String, Object> snapshot = build();
    root.putApp(tag, snapshot);
    return root;
  }

  public Map<String, Object> build() {
    Map<String, Object> out = new LinkedHashMap<>(def);
    // These puts come after copying def, so a with call keyed access_tags, actions, notifications
    // or storages is overwritten.
    out.put("access_tags", List.copyOf(accessTags));
    out.put("actions", Map.copyOf(actions));
    out.put("notifications", Map.copyOf(notifications));
    out.put("storages", Map.copyOf(storages));
    return Map.copyOf(out);
  }

  public static final class ActionBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    ActionBuilder(String tag) {
      data.put("tag", tag);
    }

    public ActionBuilder withMethod(String method) {
      data.put("method", method);
      return this;
    }

    public ActionBuilder withPath(String path) {
      data.put("path", path);
      return this;
    }

    public ActionBuilder withDescription(String description) {
      data.put("description", description);
      return this;
    }

    public ActionBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      // Freezes the nested data at this point, so the stored entry no longer follows changes to
      // this builder.
      return Map.copyOf(data);
    }
  }

  public static final class NotificationBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    NotificationBuilder(String tag) {
      data.put("tag", tag);
    }

    public NotificationBuilder withChannel(String channel) {
      data.put("channel", channel);
      return this;
    }

    public NotificationBuilder withTemplate(String template) {
      data.put("template", template);
      return this;
    }

    public NotificationBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }

  public static final class StorageBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    StorageBuilder(String tag) {
      data.put("tag", tag);
    }

    public StorageBuilder withProvider(String provider) {
      data.put("provider", provider);
      return this;
    }

    public StorageBuilder withBucket(String bucket) {
      data.put("bucket", bucket);
      return this;
    }

    public StorageBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }
}
