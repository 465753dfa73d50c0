/*
 * Collects flat healthcheck settings in one map with no nested parts; define returns an immutable
 * copy, and register files an equal copy on the ProductBuilder under the chain's tag.
 */
package app.zalravan.sdk.products.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class HealthcheckChain {
  private final ProductBuilder root;
  private final String tag;
  private final Map<String, Object> def = new LinkedHashMap<>();

  HealthcheckChain(ProductBuilder root, String tag) {
    this.root = Objects.requireNonNull(root);
    this.tag = Objects.requireNonNull(tag);
    def.put("tag", tag);
  }

  public HealthcheckChain withInterval(long intervalMs) {
    // Kept as a Long in milliseconds with no range check, so zero or negative values pass through.
    def.put("interval_ms", intervalMs);
    return this;
  }

  public HealthcheckChain withTimeout(long timeoutMs) {
    def.put("timeout_ms", timeoutMs);
    return this;
  }

  public HealthcheckChain withMethod(String method) {
    def.put("method", method);
    return this;
  }

  public HealthcheckChain withUrl(String url) {
    def.put("url", url);
    return this;
  }

  public HealthcheckChain withExpectedStatus(int status) {
    def.put("expected_status", status);
    return this;
  }

  public HealthcheckChain with(String key, Object value) {
    def.put(key, value);
    return this;
  }

  public Map<String, Object> define() {
    // Map.copyOf throws if any setting was given a null value, such as withUrl(null).
    return Map.copyOf(def);
  }

  public ProductBuilder register() {
    root.putHealthcheck(tag, Map.copyOf(def));
    return root;
  }
}
