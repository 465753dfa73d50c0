/*
 * Builds an immutable graph definition for a ProductBuilder from scalar settings, tagged actions
 * made by GraphActionBuilder through a caller's Consumer, and one schema map. build lays actions
 * and schema over def, so those keys cannot be set through with. register files the result under
 * the chain's tag and returns the root.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class GraphChain {
  private final ProductBuilder root;
  private final String tag;
  private final Map<String, Object> def = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
  private Map<String, Object> schema = Map.of();

  GraphChain(ProductBuilder root, String tag) {
    this.root = Objects.requireNonNull(root);
    this.tag = Objects.requireNonNull(tag);
    def.put("tag", tag);
  }

  public GraphChain withType(String type) {
    def.put("type", type);
    return this;
  }

  public GraphChain withAction(String actionTag, Consumer<GraphActionBuilder> body) {
    var b = new GraphActionBuilder(actionTag);
    if (body != null) {
      body.accept(b);
    }
    // A repeated action tag replaces the earlier one; a null body leaves an action with just its
    // tag.
    actions.put(actionTag, b.toMap());
    return this;
  }

  public GraphChain withSchema(Map<String, Object> schema) {
    // Null resets to empty; the copy is shallow and throws on null values.
    this.schema = schema == null ? Map.of() : Map.copyOf(schema);
    return this;
  }

  public GraphChain with(String key, Object value) {
    def.put(key, value);
    return this;
  }

  public ProductBuilder register() {
    root.putGraph(tag, build());
    return root;
  }

  public Map<String, Object> build() {
    Map<String, Object> out = new LinkedHashMap<>(def);
    out.put("actions", Map.copyOf(actions));
    out.put("schema", schema);
    return Map.copyOf(out);
  }

  public static final class GraphActionBuilder {
    private final Map<String, Object> data = new LinkedHashMap<>();

    GraphActionBuilder(String tag) {
      data.put("tag", tag);
    }

    public GraphActionBuilder withOperation(String operation) {
      data.put("operation", operation);
      return this;
    }

    public GraphActionBuilder withCypher(String cypher) {
      data.put("cypher", cypher);
      return this;
    }

    public GraphActionBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    Map<String, Object> toMap() {
      return Map.copyOf(data);
    }
  }
}
