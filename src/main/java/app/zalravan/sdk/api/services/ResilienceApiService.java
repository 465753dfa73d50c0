/*
 * Wraps the integrations endpoints for a product's healthchecks, quotas and fallbacks, each with
 * create, get, update, delete and list calls. Healthchecks also have status and run calls, while
 * quotas and fallbacks have run and dispatch calls. The RequestContext is fixed at construction
 * and passed with every request through one ZalravanHttpClient. Unlike the products service, no
 * workspace, user or key fields are added to paths or bodies. Each path is built from a template
 * by withProductAndTag, and each response that is read is reduced to its "data" field, converted
 * to a map or list.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resilience API service.
 * Manages healthchecks, quotas, and fallbacks of a product.
 */
public class ResilienceApiService {
    private final ZalravanHttpClient http;
    /**
     * Set once in the constructor and sent with every request, so all calls on one instance act
     * for the same identity.
     */
    private final RequestContext auth;

    public ResilienceApiService(EnvType environment, RequestContext auth) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "integrations"));
        this.auth = auth;
    }

    /**
     * Returns the same client instance that every method here uses.
     */
    public ZalravanHttpClient http() { return http; }

    /**
     * Replaces ":product_id" with productTag, and replaces ":tag" with tag only when tag is
     * non-null, so templates without ":tag" are called with null. For example
     * ("/integrations/v1/:product_id/quota/:tag", "shop", "daily") gives
     * /integrations/v1/shop/quota/daily.
     */
    private String withProductAndTag(String template, String productTag, String tag) {
        String url = StringUtils.parameterize(template, ":product_id", productTag);
        if (tag != null) url = StringUtils.parameterize(url, ":tag", tag);
        return url;
    }

    // ─── Healthchecks ───────────────────────────────────────────────

    public Map<String, Object> createHealthcheck(String productTag, Map<String, Object> data) {
        String url = withProductAndTag("/integrations/v1/:product_id/healthcheck", productTag, null);
        // The caller's data map is sent as the body unchanged, with no identity fields added.
        JsonNode res = http.post(url, data, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> getHealthcheck(String productTag, String tag) {
        // Single reads and the list call go through /integrations/v1/components/..., while update,
        // delete, status and run use /integrations/v1/:product_id/healthcheck/... without the
        // components segment.
        String url = withProductAndTag("/integrations/v1/components/:product_id/healthcheck/:tag", productTag, tag);
        JsonNode res = http.get(url, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> updateHealthcheck(String productTag, String tag, Map<String, Object> data) {
        String url = withProductAndTag("/integrations/v1/:product_id/healthcheck/:tag", productTag, tag);
        JsonNode res = http.patch(url, data, auth);
        return http.convertToMap(res.get("data"));
    }

    public void deleteHealthcheck(String productTag, String tag) {
        String url = withProductAndTag("/integrations/v1/:product_id/healthcheck/:tag", productTag, tag);
        http.delete(url, auth);
    }

    public List<Map<String, Object>> listHealthchecks(String productTag) {
        String url = withProductAndTag("/integrations/v1/components/:product_id/healthcheck", productTag, null);
        JsonNode res = http.get(url, auth);
        return http.convert(res.get("data"), List.class);
    }

    public Map<String, Object> getHealthcheckStatus(String productTag, String tag, String env) {
        // env travels as a query parameter here but as a JSON body field in runHealthcheck.
        String url = withProductAndTag("/integrations/v1/:product_id/healthcheck/:tag/status", productTag, tag) + "?env=" + env;
        JsonNode res = http.get(url, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> runHealthcheck(String productTag, String tag, String env) {
        String url = withProductAndTag("/integrations/v1/:product_id/healthcheck/:tag/run", productTag, tag);
        // Map.of rejects null values, so a null env throws NullPointerException before any request
        // is sent.
        JsonNode res = http.post(url, Map.of("env", env), auth);
        return http.convertToMap(res.get("data"));
    }

    // ─── Quotas ─────────────────────────────────────────────────────

    public Map<String, Object> createQuota(String productTag, Map<String, Object> data) {
        String url = withProductAndTag("/integrations/v1/:product_id/quota", productTag, null);
        JsonNode res = http.post(url, data, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> getQuota(String productTag, String tag) {
        String url = withProductAndTag("/integrations/v1/:product_id/quota/:tag", productTag, tag);
        JsonNode res = http.get(url, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> updateQuota(String productTag, String tag, Map<String, Object> data) {
        String url = withProductAndTag("/integrations/v1/:product_id/quota/:tag", productTag, tag);
        JsonNode res = http.patch(url, data, auth);
        return http.convertToMap(res.get("data"));
    }

    public void deleteQuota(String productTag, String tag) {
        String url = withProductAndTag("/integrations/v1/:product_id/quota/:tag", productTag, tag);
        http.delete(url, auth);
    }

    public List<Map<String, Object>> listQuotas(String productTag) {
        // The list path uses the plural "quotas" directly under the product, not the components
        // prefix that listHealthchecks uses.
        String url = withProductAndTag("/integrations/v1/:product_id/quotas", productTag, null);
        JsonNode res = http.get(url, auth);
        return http.convert(res.get("data"), List.class);
    }

    public Object runQuota(Map<String, Object> options) {
        // The tag comes from "tag", or from "quota" only when the map has no "tag" key.
        // String.valueOf turns a missing product or tag into the text "null" inside the path.
        String url = withProductAndTag(
                "/integrations/v1/:product_id/quota/:tag/run",
                String.valueOf(options.get("product")),
                String.valueOf(options.getOrDefault("tag", options.get("quota"))));
        // Only these four options are forwarded. Keys absent from options are put as null values,
        // and any other option keys are ignored.
        Map<String, Object> body = new HashMap<>();
        body.put("env", options.get("env"));
        body.put("input", options.get("input"));
        body.put("session", options.get("session"));
        body.put("cache", options.get("cache"));
        JsonNode res = http.post(url, body, auth);
        // Declared as Object, but the value actually returned is the map from convertToMap.
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> dispatchQuota(Map<String, Object> options) {
        String url = withProductAndTag(
                "/integrations/v1/:product_id/quota/:tag/dispatch",
                String.valueOf(options.get("product")),
                String.valueOf(options.getOrDefault("tag", options.get("quota"))));
        Map<String, Object> body = new HashMap<>();
        body.put("env", options.get("env"));
        body.put("input", options.get("input"));
        body.put("session", options.get("session"));
        body.put("cache", options.get("cache"));
        // The body is the same as runQuota's plus schedule, which is also null when absent.
        body.put("schedule", options.get("schedule"));
        JsonNode res = http.post(url, body, auth);
        return http.convertToMap(res.get("data"));
    }

    // ─── Fallbacks ──────────────────────────────────────────────────

    public Map<String, Object> createFallback(String productTag, Map<String, Object> data) {
        String url = withProductAndTag("/integrations/v1/:product_id/fallback", productTag, null);
        JsonNode res = http.post(url, data, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> getFallback(String productTag, String tag) {
        String url = withProductAndTag("/integrations/v1/:product_id/fallback/:tag", productTag, tag);
        JsonNode res = http.get(url, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> updateFallback(String productTag, String tag, Map<String, Object> data) {
        String url = withProductAndTag("/integrations/v1/:product_id/fallback/:tag", productTag, tag);
        JsonNode res = http.patch(url, data, auth);
        return http.convertToMap(res.get("data"));
    }

    public void deleteFallback(String productTag, String tag) {
        String url = withProductAndTag("/integrations/v1/:product_id/fallback/:tag", productTag, tag);
        http.delete(url, auth);
    }

    public List<Map<String, Object>> listFallbacks(String productTag) {
        // The list path uses the plural "fallbacks" directly under the product.
        String url = withProductAndTag("/integrations/v1/:product_id/fallbacks", productTag, null);
        JsonNode res = http.get(url, auth);
        return http.convert(res.get("data"), List.class);
    }

    public Object runFallback(Map<String, Object> options) {
        // Resolves the tag the same way runQuota does, with "fallback" as the key that supplies
        // the tag when "tag" is absent.
        String url = withProductAndTag(
                "/integrations/v1/:product_id/fallback/:tag/run",
                String.valueOf(options.get("product")),
                String.valueOf(options.getOrDefault("tag", options.get("fallback"))));
        // Forwards the same four options as runQuota, with absent keys sent as null.
        Map<String, Object> body = new HashMap<>();
        body.put("env", options.get("env"));
        body.put("input", options.get("input"));
        body.put("session", options.get("session"));
        body.put("cache", options.get("cache"));
        JsonNode res = http.post(url, body, auth);
        return http.convertToMap(res.get("data"));
    }

    public Map<String, Object> dispatchFallback(Map<String, Object> options) {
        String url = withProductAndTag(
                "/integrations/v1/:product_id/fallback/:tag/dispatch",
                String.valueOf(options.get("product")),
                String.valueOf(options.getOrDefault("tag", options.get("fallback"))));
        Map<String, Object> body = new HashMap<>();
        body.put("env", options.get("env"));
        body.put("input", options.get("input"));
        body.put("session", options.get("session"));
        body.put("cache", options.get("cache"));
        // Adds schedule to the run body, the same difference as between runQuota and
        // dispatchQuota.
        body.put("schedule", options.get("schedule"));
        JsonNode res = http.post(url, body, auth);
        return http.convertToMap(res.get("data"));
    }
}
