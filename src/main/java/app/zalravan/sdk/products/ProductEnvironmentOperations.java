/*
 * Lists and creates environment components of a product, addressed by product tag after making
 * sure its product builder exists.
 */
package app.zalravan.sdk.products;

import app.zalravan.sdk.products.services.ProductsService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ProductEnvironmentOperations {

  private final ProductsBuilderRuntime runtime;
  private final ProductsService products;

  ProductEnvironmentOperations(ProductsBuilderRuntime runtime, ProductsService products) {
    this.runtime = Objects.requireNonNull(runtime);
    this.products = Objects.requireNonNull(products);
  }

  public List<Map<String, Object>> list(String productTag) {
    runtime.ensureProductBuilder(productTag);
    String productId = products.resolveProductIdByTag(productTag);
    // An unknown product yields an empty list rather than an error.
    if (productId.isBlank()) {
      return List.of();
    }
    return products.fetchProductComponents(productId, "env");
  }

  public void create(String productTag, Map<String, Object> data) {
    ProductsBuilderRuntime.ProductBuilderState state = runtime.ensureProductBuilder(productTag);
    // Uses the product id held in the builder state instead of resolving the tag again.
    products.createEnv(state.productId(), data);
  }
}
