/*
 * Attaches apps to products and keeps each link usable by checking that the referenced app still
 * exists. connect creates or reuses an app access whose tag is the app tag joined to the workspace
 * name. add turns such an access into an "app" component on the product, and list and fetch read
 * those components back. Each public call first makes sure the product builder exists and resolves
 * the product id from its tag, and app lookups try a direct fetch by tag before scanning all
 * workspace apps.
 */
package app.zalravan.sdk.products;

import app.zalravan.sdk.api.services.AppApiService;
import app.zalravan.sdk.api.services.WorkspaceApiService;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.Tagify;
import app.zalravan.sdk.products.services.ProductsService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Product-app attach operations; live app/access lookups use {@link AppApiService}.
 */
public final class ProductAppOperations {

  private static final String COMPONENT_APP = "app";

  private final ProductsBuilderRuntime runtime;
  private final ProductsService products;
  private final AppApiService apps;
  private final WorkspaceApiService workspaces;

  ProductAppOperations(
    ProductsBuilderRuntime runtime,
    ProductsService products,
    AppApiService apps,
    WorkspaceApiService workspaces
  ) {
    this.runtime = Objects.requireNonNull(runtime);
    this.products = Objects.requireNonNull(products);
    this.apps = Objects.requireNonNull(apps);
    this.workspaces = Objects.requireNonNull(workspaces);
  }

  public Map<String, Object> connect(String productTag, String appTag) {
    return connect(productTag, appTag, "");
  }

  public Map<String, Object> connect(String productTag, String appTag, String knownAppId) {
    var auth = products.authContext();
    runtime.ensureProductBuilder(productTag);
    String productId = products.resolveProductIdByTag(productTag);
    if (productId.isBlank()) {
      throw new IllegalStateException("product id missing for " + productTag);
    }

    Map<String, Object> ws = workspaces.fetchWorkspaceById(auth, false);
    // With app tag "billing" and a workspace name that Tagify turns into "w", the access tag is
    // "billing:w".
    String accessTag = appTag + ":" + Tagify.apply(stringField(ws, "name"));

    // A supplied app id skips the tag lookup, which throws when no app matches.
    String appId = knownAppId == null ? "" : knownAppId.trim();
    if (appId.isBlank()) {
      appId = resolveAppId(auth, appTag);
    }

    // An existing access is reused only when its app can still be fetched; lookup errors fall
    // through to creating a new access.
    try {
      Map<String, Object> existing = apps.fetchAccessByTag(accessTag, auth);
      if (!stringField(existing, "access_tag").isBlank() && accessIsLive(existing, auth)) {
        Map<String, Object> out = new HashMap<>();
        out.put("access_tag", stringField(existing, "access_tag"));
        out.put("access", existing);
        return out;
      }
    } catch (RuntimeException ignored) {
      // create path
    }

    Map<String, Object> created;
    try {
      created = apps.createAppAccess(appId, productId, accessTag, auth);
    } catch (RuntimeException e) {
      // When creation fails, the access is looked up again and returned if it now exists and is
      // live; otherwise the original creation error is thrown.
      try {
        Map<String, Object> existing = apps.fetchAccessByTag(accessTag, auth);
        if (!stringField(existing, "access_tag").isBlank() && accessIsLive(existing, auth)) {
          Map<String, Object> out = new HashMap<>();
          out.put("access_tag", stringField(existing, "access_tag"));
          out.put("access", existing);
          return out;
        }
      } catch (RuntimeException ignored) {
        // rethrow original below
      }
      throw e;
    }

    String tag = stringField(created, "access_tag");
    Map<String, Object> out = new HashMap<>();
    // Falls back to the computed tag when the created row carries no access_tag.
    out.put("access_tag", tag.isBlank() ? accessTag : tag);
    out.put("access", created);
    return out;
  }

  private String resolveAppId(RequestContext auth, String appTag) {
    Map<String, Object> appRow = resolveAppByTag(auth, appTag);
    String appId = appIdFromRow(appRow);
    // The list fallback in resolveAppByTag can return a row without any id field, so the id is
    // checked here as well.
    if (appId.isBlank()) {
      throw new IllegalStateException("app not found for tag " + appTag);
    }
    return appId;
  }

  public void add(String productTag, Map<String, Object> app) {
    String accessTag = stringField(app, "access_tag");
    if (accessTag.isBlank()) {
      throw new IllegalArgumentException("access_tag is required");
    }
    // Returns without changes when the product already has an app component with this access tag.
    Map<String, Object> existing = fetch(productTag, accessTag);
    if (existing != null && !existing.isEmpty()) {
      return;
    }

    var auth = products.authContext();
    runtime.ensureProductBuilder(productTag);
    String productId = products.resolveProductIdByTag(productTag);
    if (productId.isBlank()) {
      throw new IllegalStateException("product id missing for " + productTag);
    }
    // May create the access again when its app was removed, as resolveLiveAccess describes.
    Map<String, Object> access = resolveLiveAccess(auth, productId, accessTag);
    String appId = stringField(access, "app_id");
    if (appId.isBlank()) {
      throw new IllegalStateException("access to app " + accessTag + " not found");
    }

    Map<String, Object> appData = apps.fetchApp(appId, auth);
    if (appData == null || appData.isEmpty()) {
      throw new IllegalStateException("app " + accessTag + " not found");
    }

    String appTag = stringField(appData, "tag");
    // The caller's map is copied and its "name" removed; a missing pricing tag defaults to the
    // app's free plan, for example "billing:free".
    Map<String, Object> body = new LinkedHashMap<>(app);
    body.remove("name");
    if (stringField(body, "pricing_tag").isBlank()) {
      body.put("pricing_tag", appTag + ":free");
    }
    body.put("app_tag", appTag);
    body.put("access_tag", accessTag);
    body.put("component", COMPONENT_APP);
    body.put("action", "create");
    products.updateProduct(productId, body);
  }

  /**
   * Returns the access row for {@code accessTag} when its app still exists. Otherwise derives the
   * app tag from the workspace suffix of {@code accessTag}, looks up the live app id by tag and
   * creates the access again.
   */
  private Map<String, Object> resolveLiveAccess(RequestContext auth, String productId, String accessTag) {
    Map<String, Object> access;
    try {
      access = apps.fetchAccessByTag(accessTag, auth);
    } catch (RuntimeException ignored) {
      access = Map.of();
    }
    String appId = stringField(access, "app_id");
    if (!appId.isBlank()) {
      Map<String, Object> appData = apps.fetchApp(appId, auth);
      if (appData != null && !appData.isEmpty()) {
        return access;
      }
    }

    Map<String, Object> ws = workspaces.fetchWorkspaceById(auth, false);
    String wsSuffix = ":" + Tagify.apply(stringField(ws, "name"));
    // For "billing:w" with suffix ":w" this yields "billing"; a tag without the suffix leaves
    // nothing to look up and fails.
    String appTag = accessTag.endsWith(wsSuffix) ? accessTag.substring(0, accessTag.length() - wsSuffix.length()) : "";
    if (appTag.isBlank()) {
      throw new IllegalStateException("access to app " + accessTag + " not found");
    }

    Map<String, Object> appRow = resolveAppByTag(auth, appTag);
    String liveAppId = appIdFromRow(appRow);
    if (liveAppId.isBlank()) {
      throw new IllegalStateException("app not found for tag " + appTag);
    }

    return apps.createAppAccess(liveAppId, productId, accessTag, auth);
  }

  public List<Map<String, Object>> list(String productTag) {
    runtime.ensureProductBuilder(productTag);
    String productId = products.resolveProductIdByTag(productTag);
    // An unknown product throws here, while fetch returns null.
    if (productId.isBlank()) {
      throw new IllegalStateException("product id missing for " + productTag);
    }
    return products.fetchProductComponents(productId, COMPONENT_APP);
  }

  public Map<String, Object> fetch(String productTag, String accessTag) {
    runtime.ensureProductBuilder(productTag);
    String productId = products.resolveProductIdByTag(productTag);
    if (productId.isBlank()) {
      return null;
    }
    return products.fetchProductComponentByTag(productId, COMPONENT_APP, accessTag);
  }

  private Map<String, Object> resolveAppByTag(RequestContext auth, String appTag) {
    try {
      Map<String, Object> appRow = apps.fetchAppByTag(appTag, auth);
      if (!appIdFromRow(appRow).isBlank()) {
        return appRow;
      }
    } catch (RuntimeException ignored) {
      // list fallback
    }
    // Only an exact tag match counts.
    for (Map<String, Object> row : apps.fetchWorkspaceApps("all", auth)) {
      if (appTag.equals(stringField(row, "tag"))) {
        return row;
      }
    }
    throw new IllegalStateException("app not found for tag " + appTag);
  }

  private static String stringField(Map<String, Object> row, String key) {
    if (row == null) {
      return "";
    }
    Object v = row.get(key);
    // Values are trimmed, and a null row or value reads as the empty string.
    return v == null ? "" : String.valueOf(v).trim();
  }

  private static String appIdFromRow(Map<String, Object> row) {
    if (row == null) {
      return "";
    }
    // The first non-blank of app_id, _id and id wins, so {"_id": " ", "id": "a7"} gives "a7".
    for (String key : new String[] { "app_id", "_id", "id" }) {
      Object id = row.get(key);
      if (id != null) {
        String s = String.valueOf(id).trim();
        if (!s.isBlank()) {
          return s;
        }
      }
    }
    return "";
  }

  /**
   * An access is live only if it names an app and fetching that app returns a non-empty map; any
   * fetch error counts as not live.
   */
  private boolean accessIsLive(Map<String, Object> access, RequestContext auth) {
    String appId = stringField(access, "app_id");
    if (appId.isBlank()) {
      return false;
    }
    try {
      Map<String, Object> appData = apps.fetchApp(appId, auth);
      return appData != null && !appData.isEmpty();
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
