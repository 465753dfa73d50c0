/*
 * Builds an immutable database definition for a ProductBuilder. Scalar settings go into def.
 * Triggers, migrations and actions are each made by a nested builder filled by a caller's Consumer
 * and stored by tag, and the schema is set as one copied map. build layers those four parts over
 * def, so they cannot be set through with, and register files the result under the chain's tag and
 * returns the root. Its ActionBuilder is a separate type from AppChain's and records type, query
 * and table.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Fluent database definition. */
public final class DatabaseChain {
  private final ProductBuilder root;
  private final String tag;
  private final Map<String, Object> def = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> triggers = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> migrations = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
  /**
   * Empty until withSchema, so build always emits a schema key.
   */
  private Map<String, Object> schema = Map.of();

  DatabaseChain(ProductBuilder root, String tag) {
    this.root = Objects.requireNonNull(root);
    this.tag = Objects.requireNonNull(tag);
    def.put("tag", tag);
  }

  public DatabaseChain withType(String type) {
    def.put("type", type);
    return this;
  }

  public DatabaseChain withTrigger(String triggerTag, Consumer<TriggerBuilder> body) {
    var b = new TriggerBuilder(triggerTag);
    if (body != null) {
      body.accept(b);
    }
    // A repeated trigger tag replaces the earlier one; with a null body the trigger holds only its
    // tag.
    triggers.put(triggerTag, b.toMap());
    return this;
  }

  public DatabaseChain withMigration(String migrationTag, Consumer<MigrationBuilder> body) {
    var b = new MigrationBuilder(migrationTag);
    if (body != null) {
      body.accept(b);
    }
    // build copies these with Map.copyOf, whose iteration order is unspecified, so the order in
    // which migrations were added is not carried into the result.
    migrations.put(migrationTag, b.toMap());
    return this;
  }

  public DatabaseChain withAction(String actionTag, Consumer<ActionBuilder> body) {
    var b = new ActionBuilder(actionTag);
    if (body != null) {
      body.accept(b);
    }
    actions.put(actionTag, b.toMap());
    return this;
  }

  public DatabaseChain withSchema(Map<String, Object> schema) {
    // A shallow copy: nested maps inside the schema stay shared with the caller, and a null value
    // throws.
    this.schema = schema == null ? Map.of() : Map.copyOf(schema);
    return this;
  }

  public DatabaseChain with(String key, Object value) {
    def.put(key, value);
    return this;
  }

  public ProductBuilder register() {
    root.putDatabase(tag, build());
    return root;
  }

  public Map<String, Object> build() {
    Map<String, Object> out = new LinkedHashMap<>(def);
    out.put("triggers", Map.copyOf(triggers));
    out.put("migrations", Map.copyOf(migrations));
    out.put("actions", Map.copyOf(actions));
    out.put("schema", schema);
    return Map.copyOf(out);
  }

  public static final class TriggerBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    TriggerBuilder(String tag) {
      data.put("tag", tag);
    }

    public TriggerBuilder withTable(String table) {
      data.put("table", table);
      return this;
    }

    public TriggerBuilder withEvent(String event) {
      data.put("event", event);
      return this;
    }

    public TriggerBuilder withCondition(String condition) {
      data.put("condition", condition);
      return this;
    }

    public TriggerBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }

  public static final class MigrationBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    MigrationBuilder(String tag) {
      data.put("tag", tag);
    }

    public MigrationBuilder withDescription(String description) {
      data.put("description", description);
      return this;
    }

    public MigrationBuilder withUp(Object payload) {
      // Up and down take any object; a null payload makes toMap throw.
      data.put("up", payload);
      return this;
    }

    public MigrationBuilder withDown(Object payload) {
      data.put("down", payload);
      return this;
    }

    public MigrationBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }

  public static final class ActionBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    ActionBuilder(String tag) {
      data.put("tag", tag);
    }

    public ActionBuilder withType(String type) {
      data.put("type", type);
      return this;
    }

    public ActionBuilder withQuery(String query) {
      data.put("query", query);
      return this;
    }

    public ActionBuilder withTable(String table) {
      data.put("table", table);
      return this;
    }

    public ActionBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }
}
