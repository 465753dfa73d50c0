/*
 * Builds an ordered fallback definition of scalar settings plus a list of steps; define freezes
 * it, and register files it on the ProductBuilder under the chain's tag.
 */
package app.zalravan.sdk.products.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FallbackChain {
  private final ProductBuilder root;
  private final String tag;
  private final Map<String, Object> def = new LinkedHashMap<>();
  /**
   * A list, so steps keep the order they were added in, and duplicates are kept.
   */
  private final List<Map<String, Object>> steps = new ArrayList<>();

  FallbackChain(ProductBuilder root, String tag) {
    this.root = Objects.requireNonNull(root);
    this.tag = Objects.requireNonNull(tag);
    def.put("tag", tag);
  }

  public FallbackChain withStrategy(String strategy) {
    def.put("strategy", strategy);
    return this;
  }

  public FallbackChain withStep(Map<String, Object> step) {
    if (step != null) {
      // Null steps are ignored; each step is copied now, so a step with a null value throws here.
      steps.add(Map.copyOf(step));
    }
    return this;
  }

  public FallbackChain with(String key, Object value) {
    def.put(key, value);
    return this;
  }

  public Map<String, Object> define() {
    Map<String, Object> out = new LinkedHashMap<>(def);
    // Written after def, so a steps key set through with is replaced.
    out.put("steps", List.copyOf(steps));
    return Map.copyOf(out);
  }

  public ProductBuilder register() {
    root.putFallback(tag, define());
    return root;
  }
}
