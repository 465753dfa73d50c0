/*
 * Collects vector action options into a string-keyed map through chained setters, each of which
 * returns the same builder, and build() checks that product, vector, name, actionTag, operation
 * and template are all set before returning an unmodifiable copy. Description and parameters are
 * optional. Calling a setter twice keeps the last value.
 */
package app.zalravan.sdk.vector.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for vector action options.
 */
class VectorActionBuilder {

  /**
   * Key names are the ones VectorActionManager.create reads, so the built map can be passed to it
   * directly.
   */
  private final Map<String, Object> options = new HashMap<>();

  public VectorActionBuilder product(String product) {
    this.options.put("product", product);
    return this;
  }

  public VectorActionBuilder vector(String vector) {
    this.options.put("vector", vector);
    return this;
  }

  public VectorActionBuilder name(String name) {
    this.options.put("name", name);
    return this;
  }

  /**
   * Stored under "actionTag", which build checks and the manager joins with the vector as
   * "vector:actionTag".
   */
  public VectorActionBuilder tag(String actionTag) {
    this.options.put("actionTag", actionTag);
    return this;
  }

  public VectorActionBuilder operation(String operation) {
    this.options.put("operation", operation);
    return this;
  }

  public VectorActionBuilder description(String description) {
    this.options.put("description", description);
    return this;
  }

  public VectorActionBuilder template(Map<String, Object> template) {
    this.options.put("template", template);
    return this;
  }

  public VectorActionBuilder parameters(List<Map<String, Object>> parameters) {
    this.options.put("parameters", parameters);
    return this;
  }

  /**
   * The checks only test that a key is present. A setter called with null still passes them, but
   * Map.copyOf rejects null values and then throws NullPointerException.
   */
  public Map<String, Object> build() {
    if (!this.options.containsKey("product")) {
      throw new IllegalStateException("Product tag is required");
    }
    if (!this.options.containsKey("vector")) {
      throw new IllegalStateException("Vector database tag is required");
    }
    if (!this.options.containsKey("name")) {
      throw new IllegalStateException("Action name is required");
    }
    if (!this.options.containsKey("actionTag")) {
      throw new IllegalStateException("Action tag is required");
    }
    if (!this.options.containsKey("operation")) {
      throw new IllegalStateException("Operation type is required");
    }
    if (!this.options.containsKey("template")) {
      throw new IllegalStateException("Template is required");
    }
    return Map.copyOf(this.options);
  }
}
