/*
 * Reads and writes log data through a ZalravanHttpClient bound to the environment's "logs" base
 * URL. init must run before fetch: it resolves a product tag through ProductsService and/or an app
 * tag through AppApiService, then stores the resulting ids on the instance. fetch checks its
 * params, adds the stored app_id or product_id according to component, and hands off to fetchLogs.
 * fetchLogs adds the credentials, sends a GET and returns the data node as a map. logData,
 * fetchLogs and fetchDatabaseDashboard need no init and call their endpoints directly.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.observability.LogRows;
import app.zalravan.sdk.http.ZalravanHttpClient;
import app.zalravan.sdk.products.services.ProductsService;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogApiService {

    private final ZalravanHttpClient http;

    /**
     * Per-instance init state, set by init() and read by fetch().
     */
    private String initializedProductId;
    private String initializedAppId;
    private boolean initialized;

    public LogApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "logs"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    /**
     * Resolves product / app identifiers and stashes them so subsequent
     * fetch() calls can scope correctly.
     *
     * At least one of productTag / appTag must be provided. Product tags are
     * resolved to their IDs via the products service.
     */
    public void init(String productTag, String appTag,
                     ProductsService products, AppApiService apps, RequestContext auth) {
        // isBlank treats a whitespace-only tag like a missing one, so "  " counts as not provided.
        boolean hasProduct = productTag != null && !productTag.isBlank();
        boolean hasApp = appTag != null && !appTag.isBlank();
        if (!hasProduct && !hasApp) {
            throw new IllegalArgumentException("At least one of productTag or appTag must be provided");
        }

        String productId = null;
        if (hasProduct) {
            productId = products.resolveProductIdByTag(productTag);
        }

        String appId = null;
        if (hasApp) {
            Map<String, Object> app = apps.fetchAppByTag(appTag, auth);
            // The app id is read from "_id" first, then from "id". String.valueOf also turns a
            // numeric id such as 42 into "42". A null app or a missing id leaves appId null
            // without failing.
            Object id = app == null ? null : app.get("_id");
            if (id == null && app != null) id = app.get("id");
            appId = id == null ? null : String.valueOf(id);
        }

        // The fields are assigned only after both lookups succeed, so a lookup that throws leaves
        // any earlier init state in place.
        this.initializedProductId = productId;
        this.initializedAppId = appId;
        this.initialized = true;
    }

    /** Convenience: product-only init. */
    public void init(String productTag, ProductsService products) {
        // Passing null for apps and auth works because, with no app tag, the app branch never
        // touches them.
        init(productTag, null, products, null, null);
    }

    /**
     * Validates component (required), auto-injects the bound app_id / product_id
     * depending on {@code component}, and applies light-touch validation rules
     * (page >= 1, limit >= 1, tag only for type "actions").
     *
     * <p>Returns the {@code data} block of the gateway response.
     */
    public Object fetch(Map<String, Object> params, RequestContext auth) {
        if (!initialized) {
            throw new IllegalStateException("Logger service not initialized. Call logs.init() first");
        }

        // Checking params for null here means a null map fails with the component message before
        // the later params.get calls could throw.
        Object component = params == null ? null : params.get("component");
        if (component == null || String.valueOf(component).isBlank()) {
            throw new IllegalArgumentException("Component parameter is required (must be \"app\" or \"product\")");
        }

        Object page = params.get("page");
        // Only Number values are range-checked, using doubleValue, so 0 and 0.5 are rejected while
        // a String "0" passes unchecked.
        if (page instanceof Number n && n.doubleValue() < 1) {
            throw new IllegalArgumentException("page must be greater than or equal to 1");
        }

        Object limit = params.get("limit");
        if (limit instanceof Number n && n.doubleValue() < 1) {
            throw new IllegalArgumentException("limit must be greater than or equal to 1");
        }

        Map<String, Object> query = new LinkedHashMap<>(params);
        String componentStr = String.valueOf(component);
        if ("app".equals(componentStr)) {
            Object tag = params.get("tag");
            Object type = params.get("type");
            // type must equal the String "actions"; a tag sent with no type at all is also
            // rejected.
            if (tag != null && !"actions".equals(type)) {
                throw new IllegalArgumentException("tag parameter is only valid for type=\"actions\"");
            }
            // put overwrites any app_id the caller supplied, and stores null if init had no app
            // tag. A component other than "app" or "product" is sent with no injected id.
            query.put("app_id", initializedAppId);
        } else if ("product".equals(componentStr)) {
            query.put("product_id", initializedProductId);
        }

        return fetchLogs(query, auth);
    }

    /**
     * Applies the client context to every row before posting to
     * {@code /log/v1/create}.
     */
    public void logData(List<Map<String, Object>> data, RequestContext auth) {
        // Each row is copied before applyClientContext runs, so the caller's maps are never
        // modified.
        List<Map<String, Object>> enriched = new ArrayList<>(data.size());
        for (Map<String, Object> row : data) {
            Map<String, Object> copy = new LinkedHashMap<>(row);
            LogRows.applyClientContext(copy, auth);
            enriched.add(copy);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        body.put("data", enriched);
        http.post("/log/v1/create", body, auth);
    }

    public Object fetchLogs(Map<String, Object> params, RequestContext auth) {
        String url = StringUtils.parameterize("/log/v1/analytics/:workspace_id",
                ":workspace_id", auth.workspaceId());
        // Copying into a HashMap drops the insertion order that fetch kept, and the credential
        // keys overwrite same-named params. workspace_id appears both in the path and in the
        // query.
        Map<String, Object> query = new HashMap<>(params);
        query.put("workspace_id", auth.workspaceId());
        query.put("user_id", auth.userId());
        query.put("public_key", auth.publicKey());
        JsonNode node = http.get(url + StringUtils.buildQueryString(query), auth);
        JsonNode data = node.get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> fetchDatabaseDashboard(Map<String, Object> params, RequestContext auth) {
        String url = StringUtils.parameterize("/log/v1/database/dashboard/:workspace_id",
                ":workspace_id", auth.workspaceId());
        // Unlike fetchLogs, workspace_id travels only in the path here, not in the query.
        Map<String, Object> query = new HashMap<>(params);
        query.put("user_id", auth.userId());
        query.put("public_key", auth.publicKey());
        JsonNode node = http.get(url + StringUtils.buildQueryString(query), auth);
        JsonNode data = node.get("data");
        return http.convertToMap(data);
    }
}
