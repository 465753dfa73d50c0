/*
 * Caches one ProductBuilderState per requested tag and, once per instance, tries to fill in a
 * missing workspace private key before any product lookup. ensureProductBuilder runs that
 * bootstrap, then loads the product through ProductsService only if the tag has no entry yet.
 * evictProductBuilder drops an entry so the next call reloads it. The cache and the ready flag are
 * the shared state, and both are guarded for concurrent callers.
 */
package app.zalravan.sdk.products;

import app.zalravan.sdk.api.services.WorkspaceApiService;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared in-memory product builder registry and secrets bootstrap.
 */
final class ProductsBuilderRuntime {

  private static final Logger LOG = LoggerFactory.getLogger(ProductsBuilderRuntime.class);

  private final WorkspaceApiService workspaces;
  private final ProductsService products;
  /**
   * Volatile so the unlocked check in ensureSecretsBootstrap sees the write made inside the lock.
   */
  private volatile boolean secretsReady;

  private final ConcurrentHashMap<String, ProductBuilderState> builders = new ConcurrentHashMap<>();

  ProductsBuilderRuntime(WorkspaceApiService workspaces, ProductsService products) {
    this.workspaces = workspaces;
    this.products = products;
  }

  ProductBuilderState ensureProductBuilder(String tag) {
    // Runs first so that a private key, once fetched, is handed to ProductsService before the
    // first initProduct call.
    ensureSecretsBootstrap();
    // computeIfAbsent loads each tag at most once; if initializeBuilder throws, nothing is stored
    // and the next call retries. A null tag throws, because ConcurrentHashMap takes no null keys.
    return builders.computeIfAbsent(tag, this::initializeBuilder);
  }

  void evictProductBuilder(String tag) {
    if (tag == null || tag.isBlank()) {
      return;
    }
    builders.remove(tag);
  }

  private ProductBuilderState initializeBuilder(String tag) {
    Map<String, Object> prod = products.initProduct(tag);
    if (prod == null) {
      throw new IllegalStateException("product with tag \"" + tag + "\" not found or failed to fetch");
    }
    String productId = ProductsService.productDocumentId(prod);
    if (productId.isBlank()) {
      throw new IllegalStateException("product missing _id after init");
    }
    Object tagObj = prod.get("tag");
    // Prefers the stored tag, trimmed: a request for "Shop" whose product has tag " shop " yields
    // state with tag "shop", cached under key "Shop".
    String resolvedTag = tagObj != null ? String.valueOf(tagObj).trim() : "";
    if (resolvedTag.isBlank()) {
      resolvedTag = tag;
    }
    return new ProductBuilderState(resolvedTag, productId, prod);
  }

  private void ensureSecretsBootstrap() {
    if (secretsReady) {
      return;
    }
    synchronized (this) {
      if (secretsReady) {
        return;
      }
      RequestContext auth = products.authContext();
      // The bootstrap only acts when no private key is set and an access key is present; otherwise
      // it just marks itself done.
      if ((auth.workspacePrivateKey() == null || auth.workspacePrivateKey().isBlank())
          && auth.accessKey() != null
          && !auth.accessKey().isBlank()) {
        try {
          String pk = workspaces.fetchPrivateKey(auth, auth.accessKey());
          if (pk != null && !pk.isBlank()) {
            products.updateAuth(
                new RequestContext(
                    auth.workspaceId(),
                    auth.userId(),
                    auth.publicKey(),
                    auth.token(),
                    auth.accessKey(),
                    pk));
          }
        } catch (Exception e) {
          // Failure is logged, not thrown, and the flag below is still set, so the key is not
          // fetched again for this instance.
          LOG.error("[Secrets] Failed to fetch private key: {}", e.getMessage());
        }
      }
      secretsReady = true;
    }
  }

  record ProductBuilderState(String tag, String productId, Map<String, Object> product) {}
}
