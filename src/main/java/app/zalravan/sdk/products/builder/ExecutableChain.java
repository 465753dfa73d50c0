/*
 * Gives a fresh payload builder on each payload() call, bound to the owning ProductBuilder. build
 * returns the collected entries as an immutable map. generate maps them into
 * BootstrapModels.GenerateExecutablePayloadParams and asks the root to generate the payload. Both
 * fill product_tag from the root when the caller has not set one. Unlike the other chains, nothing
 * here is registered on the root.
 */
package app.zalravan.sdk.products.builder;

import app.zalravan.sdk.api.services.model.BootstrapModels;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ExecutableChain {
  private final ProductBuilder root;

  ExecutableChain(ProductBuilder root) {
    this.root = Objects.requireNonNull(root);
  }

  public PayloadBuilder payload() {
    return new PayloadBuilder(root);
  }

  public static final class PayloadBuilder {
    private final ProductBuilder root;
    private final Map<String, Object> data = new LinkedHashMap<>();

    PayloadBuilder(ProductBuilder root) {
      this.root = root;
    }

    public PayloadBuilder withProductTag(String productTag) {
      data.put("product_tag", productTag);
      return this;
    }

    public PayloadBuilder withComponentType(String componentType) {
      data.put("component_type", componentType);
      return this;
    }

    public PayloadBuilder withComponentTag(String componentTag) {
      data.put("component_tag", componentTag);
      return this;
    }

    public PayloadBuilder withEnvSlug(String envSlug) {
      data.put("env_slug", envSlug);
      return this;
    }

    public PayloadBuilder withInputs(Map<String, Object> inputs) {
      // Null inputs become an empty map; the copy means later edits to the caller's map are not
      // seen.
      data.put("inputs", Map.copyOf(inputs == null ? Map.of() : inputs));
      return this;
    }

    public PayloadBuilder with(String key, Object value) {
      data.put(key, value);
      return this;
    }

    public Map<String, Object> build() {
      // putIfAbsent writes into data, so the default also stays for later build or generate calls.
      data.putIfAbsent("product_tag", root.productTag());
      return Map.copyOf(data);
    }

    /**
     * Builds typed params from the collected data and generates the executable payload.
     */
    public BootstrapModels.GenerateExecutablePayloadResponse generate() {
      data.putIfAbsent("product_tag", root.productTag());
      @SuppressWarnings("unchecked")
      Map<String, String> targets = (Map<String, String>) data.get("targets");
      @SuppressWarnings("unchecked")
      Map<String, Object> inputHint = (Map<String, Object>) data.get("inputs");
      // Only product_tag, env_slug and inputs have dedicated setters; the other params are read
      // from keys set through with and are null when absent.
      var params = new BootstrapModels.GenerateExecutablePayloadParams(
          String.valueOf(data.getOrDefault("product_tag", root.productTag())),
          (String) data.get("env_slug"),
          (String) data.get("operation_family"),
          (String) data.get("method"),
          targets,
          (Boolean) data.get("include_session"),
          (Boolean) data.get("include_cache"),
          (String) data.get("schema_mode"),
          inputHint);
      return root.generateExecutablePayload(params);
    }
  }
}
