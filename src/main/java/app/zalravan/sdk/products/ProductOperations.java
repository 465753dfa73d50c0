/*
 * Exposes product calls on top of a shared ProductsBuilderRuntime. Each tag-based method first
 * resolves the tag through the runtime's cache, which loads the product once and yields its
 * resolved tag and document id, then calls ProductsService with that id or tag. The constructor
 * builds one runtime and passes it to the app and environment operation objects, so all three
 * share the same cache and secrets bootstrap. create is the one call that skips the runtime, since
 * it needs no existing product.
 */
package app.zalravan.sdk.products;

import app.zalravan.sdk.api.services.AppApiService;
import app.zalravan.sdk.api.services.WorkspaceApiService;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.List;
import java.util.Map;

/**
 * Product operations: create, fetch, update, delete, environment creation, nested {@code apps} /
 * {@code environments}, and {@link #hasEnvSlug}.
 */
public final class ProductOperations {

  private final ProductsService products;
  private final ProductsBuilderRuntime runtime;
  private final ProductAppOperations apps;
  private final ProductEnvironmentOperations environments;

  public ProductOperations(
      WorkspaceApiService workspaces, ProductsService products, AppApiService appApi) {
    this.products = products;
    // One runtime per instance; the apps and environments objects below reuse it, so an eviction
    // made here is seen by them too.
    this.runtime = new ProductsBuilderRuntime(workspaces, products);
    this.apps = new ProductAppOperations(runtime, products, appApi, workspaces);
    this.environments = new ProductEnvironmentOperations(runtime, products);
  }

  public ProductAppOperations apps() {
    return apps;
  }

  public ProductEnvironmentOperations environments() {
    return environments;
  }

  public Map<String, Object> create(Map<String, Object> data) {
    return products.createProduct(data);
  }

  public Map<String, Object> fetch(String tag) {
    ProductsBuilderRuntime.ProductBuilderState state = runtime.ensureProductBuilder(tag);
    // Fetches by the resolved tag rather than the caller's, so it uses the tag stored on the
    // product itself.
    return products.fetchProductByTag(state.tag());
  }

  public void update(String tag, Map<String, Object> data) {
    ProductsBuilderRuntime.ProductBuilderState state = runtime.ensureProductBuilder(tag);
    products.updateProduct(state.productId(), data);
  }

  public void init(String tag) {
    // Only warms the cache, so a product that cannot be loaded fails here rather than on a later
    // call.
    runtime.ensureProductBuilder(tag);
  }

  public void delete(String tag) {
    ProductsBuilderRuntime.ProductBuilderState state = runtime.ensureProductBuilder(tag);
    products.deleteProduct(state.productId());
    // Both keys are evicted: the entry sits under the caller's tag, but an earlier call using the
    // resolved tag may have cached a second entry for the same product.
    runtime.evictProductBuilder(tag);
    runtime.evictProductBuilder(state.tag());
  }

  public void createEnv(String tag, Map<String, Object> data) {
    ProductsBuilderRuntime.ProductBuilderState state = runtime.ensureProductBuilder(tag);
    products.createEnv(state.productId(), data);
  }

  /** Returns whether the resolved product snapshot contains an environment with {@code slug}. */
  public boolean hasEnvSlug(String tag, String slug) {
    Map<String, Object> row = fetch(tag);
    Object envs = row.get("envs");
    // A missing or non-list envs field gives false; list items that are not maps, or that have no
    // slug, are skipped.
    if (envs instanceof List<?> list) {
      for (Object item : list) {
        if (item instanceof Map<?, ?> env) {
          Object s = env.get("slug");
          // Compares text forms, so a numeric slug 5 matches "5"; a null slug argument throws once
          // any env carries a slug.
          if (s != null && slug.equals(String.valueOf(s))) {
            return true;
          }
        }
      }
      return false;
    }
    return false;
  }
}
