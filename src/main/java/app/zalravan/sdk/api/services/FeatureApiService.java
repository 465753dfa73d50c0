/*
 * Calls the gateway's feature endpoints through one ZalravanHttpClient created at construction,
 * from either an environment's "integrations" base URL or a given base URL. Each call fills the
 * :feature_id placeholder in the path (and :step_tag for steps), then adds workspace_id, user_id
 * and public_key from the RequestContext. Reads send a GET with a query string, and writes send a
 * POST with a body map. Every method except sendSignal returns the response's data node converted
 * to a map. No state is kept between calls, so the methods can be called in any order.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.ApiException;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mid-level wrapper around the Feature Observability HTTP endpoints exposed by
 * the Zalravan gateway. Each public method builds its URL, attaches the
 * standard parameters (workspace_id / user_id / public_key), and unwraps
 * the {@code { data }} envelope.
 */
public class FeatureApiService {

    /**
     * Built once in the constructor and shared by every call; http() exposes this same client, so
     * callers reuse its base URL.
     */
    private final ZalravanHttpClient http;

    public FeatureApiService(EnvType environment) {
        // The base URL comes from the environment's "integrations" entry; all paths below are
        // relative to it.
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "integrations"));
    }

    public FeatureApiService(String baseUrl) {
        // Skips the environment lookup and uses the given base URL as it stands.
        this.http = new ZalravanHttpClient(baseUrl);
    }

    public ZalravanHttpClient http() {
        return http;
    }

    /**
     * Form-encodes a query value as UTF-8: spaces become '+' and reserved characters are escaped,
     * so "qa env&x" becomes "qa+env%26x". The checked exception is rethrown unchecked; every JVM
     * must support UTF-8, so it is not expected in practice.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ============================================================
    // Feature endpoints
    // ============================================================

    /**
     * Returns null when the feature does not exist yet. Maps a 404 to null so
     * callers can branch on "not found" without a try/catch.
     */
    public Map<String, Object> getStatus(String featureId, String productTag, String env, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/status",
                ":feature_id", featureId);
        // productTag and env are percent-encoded; a null one is sent as the text "null".
        url = url + String.format("?workspace_id=%s&user_id=%s&public_key=%s&product=%s&env=%s",
                auth.workspaceId(), auth.userId(), auth.publicKey(),
                encodeQueryValue(productTag), encodeQueryValue(env));
        // Only the GET and the data unwrapping sit inside the try, so the 404 mapping applies to
        // the request alone.
        try {
            JsonNode node = http.get(url, auth);
            JsonNode data = node.get("data");
            return http.convertToMap(data);
        } catch (ApiException e) {
            // Any other status, for example 401 or 500, is rethrown unchanged.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    public Map<String, Object> cancel(String featureId, String productTag, String env, String reason, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/cancel",
                ":feature_id", featureId);
        // Unlike the reads, cancel puts product, env and reason in the POST body rather than the
        // URL. HashMap accepts null values, so a null reason is still sent as a key.
        Map<String, Object> body = new HashMap<>();
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        body.put("product", productTag);
        body.put("env", env);
        body.put("reason", reason);
        JsonNode data = http.post(url, body, auth).get("data");
        return http.convertToMap(data);
    }

    public void sendSignal(String featureId, Map<String, Object> payload, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/signal",
                ":feature_id", featureId);
        // Copying the payload leaves the caller's map untouched. The credential keys are put after
        // the copy, so a payload entry named workspace_id, user_id or public_key is overwritten. A
        // null payload makes the HashMap copy constructor throw NullPointerException.
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        // The response is discarded, so nothing is returned to the caller.
        http.post(url, body, auth);
    }

    public Map<String, Object> getHistory(String featureId, String productTag, String env, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/history",
                ":feature_id", featureId);
        // Same query layout as getStatus, but there is no try/catch here, so a 404 is not turned
        // into null.
        url = url + String.format("?workspace_id=%s&user_id=%s&public_key=%s&product=%s&env=%s",
                auth.workspaceId(), auth.userId(), auth.publicKey(), encodeQueryValue(productTag), encodeQueryValue(env));
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    // ============================================================
    // Step endpoints
    // ============================================================

    public Map<String, Object> getStepDetail(String featureId, String stepTag, String productTag,
                                             String env, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/step/:step_tag",
                ":feature_id", featureId);
        // Placeholders are filled one at a time: the first call sets :feature_id, and this one
        // sets :step_tag in the result. For example, feature f1 and step s2 give
        // /integrations/v1/feature/f1/step/s2.
        url = StringUtils.parameterize(url, ":step_tag", stepTag);
        url = url + String.format("?workspace_id=%s&user_id=%s&public_key=%s&product=%s&env=%s",
                auth.workspaceId(), auth.userId(), auth.publicKey(), encodeQueryValue(productTag), encodeQueryValue(env));
        try {
            JsonNode data = http.get(url, auth).get("data");
            return http.convertToMap(data);
        } catch (ApiException e) {
            // Mirrors getStatus: a 404 yields null, and every other ApiException propagates.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    // ============================================================
    // Replay / restart / resume
    // ============================================================

    public Map<String, Object> replay(String featureId, Map<String, Object> payload, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/replay",
                ":feature_id", featureId);
        // replay, restart and resume share one body shape: a copy of the caller's payload plus the
        // credentials, which override same-named payload keys.
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode data = http.post(url, body, auth).get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> restart(String featureId, Map<String, Object> payload, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/restart",
                ":feature_id", featureId);
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode data = http.post(url, body, auth).get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> resume(String featureId, Map<String, Object> payload, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/resume",
                ":feature_id", featureId);
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode data = http.post(url, body, auth).get("data");
        return http.convertToMap(data);
    }

    // ============================================================
    // Cross-execution analysis
    // ============================================================

    /**
     * Returns the executions the gateway reports as related to the given feature.
     */
    public Map<String, Object> getRelatedExecutions(String featureId, String productTag, String env,
                                                    RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/feature/:feature_id/related", ":feature_id", featureId);
        // Only product and env pass through encodeQueryValue; the credentials are formatted into
        // the query directly.
        url = url + String.format("?workspace_id=%s&user_id=%s&public_key=%s&product=%s&env=%s",
                auth.workspaceId(), auth.userId(), auth.publicKey(), encodeQueryValue(productTag), encodeQueryValue(env));
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    /**
     * @param featureIds ids of the executions to compare.
     * @return the comparison returned in the response's {@code data} block.
     */
    public Map<String, Object> compareExecutions(List<String> featureIds, String productTag, String env,
                                                 RequestContext auth) {
        // The ids go in the body as a list rather than in the path, so this endpoint's URL is
        // fixed and needs no parameterize call.
        Map<String, Object> body = new HashMap<>();
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        body.put("product", productTag);
        body.put("env", env);
        // The list is stored as is and passed to http.post together with the other body fields.
        body.put("feature_ids", featureIds);
        JsonNode data = http.post("/integrations/v1/feature/compare", body, auth).get("data");
        return http.convertToMap(data);
    }
}
