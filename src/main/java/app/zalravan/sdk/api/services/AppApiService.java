/*
 * Wraps the backend's app endpoints in typed Java methods that all send through one
 * ZalravanHttpClient bound to a base URL at construction. Each method builds a path, either by
 * placeholder substitution or by concatenation, and adds the caller's workspace, user and public
 * key from the RequestContext as query parameters or body fields. Most methods then unwrap the
 * "data" member of the JSON response into a Map, a List or a Boolean, while updateApp and
 * deleteApp ignore the response. updateAppAction composes an action body and delegates to
 * updateApp, so both end up with the same identity fields.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON {@code /apps/v1} client.
 */
public class AppApiService {
    /**
     * The only client every method sends through; it is fixed at construction and exposed by
     * http() so callers can reach the same base URL.
     */
    private final ZalravanHttpClient http;

    /**
     * Looks up the base URL for the "apps" service of the given environment through Urls.
     */
    public AppApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "apps"));
    }

    /**
     * Uses the given base URL as is, skipping the environment lookup.
     */
    public AppApiService(String baseUrl) {
        this.http = new ZalravanHttpClient(baseUrl);
    }

    public ZalravanHttpClient http() {
        return http;
    }

    /**
     * Posts the payload unchanged with a null RequestContext, so no auth context reaches the
     * client for this call, then returns "data" as a map.
     */
    public Map<String, Object> fetchAppBuilderSession(Map<String, Object> payload) {
        JsonNode data = http.post("/apps/v1/builder/validate", payload, null).get("data");
        return http.convertToMap(data);
    }

    /**
     * Same builder path without the validate suffix, and here the auth context is passed to the
     * client.
     */
    public Map<String, Object> createAppBuilderSession(Map<String, Object> payload, RequestContext auth) {
        JsonNode data = http.post("/apps/v1/builder", payload, auth).get("data");
        return http.convertToMap(data);
    }

    /**
     * Backend may return a JSON boolean or a map-shaped payload; preserve both.
     */
    public Object checkAppNameExists(String appName, RequestContext auth) {
        // The identity fields travel in the body next to app_name, while the same RequestContext
        // is also handed to the client.
        Map<String, Object> body = new HashMap<>();
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        body.put("app_name", appName);
        try {
            JsonNode data = http.post("/apps/v1/check-app-exists", body, auth).get("data");
            // Both a missing "data" member, for which Jackson's get returns null, and an explicit
            // JSON null are read as "does not exist", so {"data": null} yields Boolean.FALSE.
            if (data == null || data.isNull()) {
                return Boolean.FALSE;
            }
            // A JSON boolean comes back as a boxed Boolean, and any other shape goes through
            // convertToMap, which is why the return type is Object.
            if (data.isBoolean()) {
                return data.booleanValue();
            }
            return http.convertToMap(data);
        } catch (RuntimeException e) {
            // Every RuntimeException from the request or conversion is passed on to the caller, so
            // a failed check is not reported as FALSE.
            throw e;
        }
    }

    /**
     * Substitutes appId into the path and appends user_id and public_key exactly as given, e.g.
     * app "a1" gives /apps/v1/a1?user_id=u1&public_key=k1.
     */
    public Map<String, Object> fetchApp(String appId, RequestContext auth) {
        String url = StringUtils.parameterize("/apps/v1/:app_id", ":app_id", appId);
        url += String.format("?user_id=%s&public_key=%s", auth.userId(), auth.publicKey());
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> createApp(Map<String, Object> payload, RequestContext auth) {
        // The payload is copied, so it must not be null and the caller's map is left as it was;
        // the identity fields are written afterwards and replace any same-named payload keys, so
        // payload {"user_id":"x"} is sent with the auth user id.
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode data = http.post("/apps/v1/create", body, auth).get("data");
        return http.convertToMap(data);
    }

    /**
     * Sends a PUT with a copied payload plus the identity fields, which override same-named
     * payload keys; the response is not read.
     */
    public void updateApp(String appId, Map<String, Object> payload, RequestContext auth) {
        String url = StringUtils.parameterize("/apps/v1/:app_id", ":app_id", appId);
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        http.put(url, body, auth);
    }

    /**
     * A DELETE carries no body here, so the identity goes only in the query string.
     */
    public void deleteApp(String appId, RequestContext auth) {
        String url = StringUtils.parameterize("/apps/v1/:app_id", ":app_id", appId);
        url += String.format("?workspace_id=%s&user_id=%s&public_key=%s", auth.workspaceId(), auth.userId(), auth.publicKey());
        http.delete(url, auth);
    }

    /**
     * Two substitutions run in sequence, workspace from auth and then status, so status "active"
     * in workspace "w1" gives /apps/v1/workspace/w1/active; the raw List.class conversion leaves
     * element types to the client.
     */
    public List<Map<String, Object>> fetchWorkspaceApps(String status, RequestContext auth) {
        String url = StringUtils.parameterize("/apps/v1/workspace/:workspace_id/:status", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":status", status);
        JsonNode data = http.get(url + "?user_id=" + auth.userId() + "&public_key=" + auth.publicKey(), auth).get("data");
        return http.convert(data, List.class);
    }

    public Map<String, Object> fetchAccessByTag(String accessTag, RequestContext auth) {
        // Same two-step substitution as fetchWorkspaceApps, with the access tag in the second
        // segment.
        String url = StringUtils.parameterize("/apps/v1/access/:workspace_id/:access_tag", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":access_tag", accessTag);
        url += String.format("?user_id=%s&public_key=%s", auth.userId(), auth.publicKey());
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> fetchAppByTag(String appTag, RequestContext auth) {
        // Only the tag is URL-encoded with UTF-8 so that reserved characters cannot split the
        // query, e.g. "a b&c" becomes "a+b%26c".
        String encodedTag = URLEncoder.encode(appTag, StandardCharsets.UTF_8);
        String url = "/apps/v1/fetch/tag" + String.format("?user_id=%s&public_key=%s&tag=%s", auth.userId(), auth.publicKey(), encodedTag);
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    /**
     * The body is built from scratch with the three lookup keys plus the identity fields.
     */
    public Map<String, Object> createAppAccess(String appId, String integrationId, String accessTag, RequestContext auth) {
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("integration_id", integrationId);
        body.put("access_tag", accessTag);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode data = http.post("/apps/v1/access", body, auth).get("data");
        return http.convertToMap(data);
    }

    /**
     * appId and componentType are concatenated straight into the path, and version becomes the
     * first query parameter only when it is non-null and non-empty, e.g. "1.2.0" gives
     * ?version=1.2.0&user_id=...
     */
    public List<Map<String, Object>> fetchAppComponents(String appId, String componentType, RequestContext auth, String version) {
        String url = "/apps/v1/components/" + appId + "/" + componentType;
        if (version != null && !version.isEmpty()) {
            url += String.format("?version=%s&user_id=%s&public_key=%s", version, auth.userId(), auth.publicKey());
        } else {
            url += String.format("?user_id=%s&public_key=%s", auth.userId(), auth.publicKey());
        }
        JsonNode data = http.get(url, auth).get("data");
        return http.convert(data, List.class);
    }

    public Map<String, Object> fetchAppComponentByTag(String appId, String componentType, String tag,
                                                      RequestContext auth, String version) {
        // Adds the tag as a third path segment, with the same version rule as fetchAppComponents.
        String url = "/apps/v1/components/" + appId + "/" + componentType + "/" + tag;
        if (version != null && !version.isEmpty()) {
            url += String.format("?version=%s&user_id=%s&public_key=%s", version, auth.userId(), auth.publicKey());
        } else {
            url += String.format("?user_id=%s&public_key=%s", auth.userId(), auth.publicKey());
        }
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    public void updateAppAction(String appId, String tag, Map<String, Object> existingAction,
                                Map<String, Object> data, RequestContext auth) {
        // Starts from a copy of existingAction, or an empty map when it is null, so the caller's
        // map is not modified.
        Map<String, Object> body = new HashMap<>(existingAction != null ? existingAction : Map.of());
        // These two keys are removed before data is overlaid, so data can still supply them.
        body.remove("deleted");
        body.remove("__v");
        if (data != null) {
            body.putAll(data);
        }
        // These three keys are written last, so data cannot override them; e.g. data {"tag":"x"}
        // is replaced by the tag argument before updateApp adds identity.
        body.put("tag", tag);
        body.put("component", "action");
        body.put("action", "update");
        updateApp(appId, body, auth);
    }

    public Map<String, Object> initApp(String id, RequestContext auth) {
        // Only the id goes into the path, and unlike fetchApp no identity query parameters are
        // appended.
        String url = StringUtils.parameterize("/apps/v1/init/:id", ":id", id);
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> importApp(
        String appId,
        String type,
        byte[] file,
        String fileName,
        String version,
        boolean update,
        RequestContext auth,
        boolean adminImport) {
        // The admin flag chooses the endpoint, and both routes use the same multipart parts.
        String url = adminImport ? "/apps/v1/import/admin" : "/apps/v1/import";
        List<ZalravanHttpClient.MultipartPart> parts = new ArrayList<>();
        // A blank fileName falls back to "upload-<appId>.json", or "upload-new.json" when appId is
        // null (an empty appId gives "upload-.json"); a null file is sent as zero bytes.
        parts.add(ZalravanHttpClient.MultipartPart.file(
            "file",
            fileName != null && !fileName.isBlank() ? fileName : ("upload-" + (appId == null ? "new" : appId) + ".json"),
            file == null ? new byte[0] : file));
        // app_id is sent only when it is non-blank, while every other text part is always added.
        if (appId != null && !appId.isBlank()) {
            parts.add(ZalravanHttpClient.MultipartPart.text("app_id", appId));
        }
        parts.add(ZalravanHttpClient.MultipartPart.text("update", update ? "true" : "false"));
        parts.add(ZalravanHttpClient.MultipartPart.text("user_id", auth.userId()));
        // A null version defaults to "0.0.1", while an empty string is sent as given.
        parts.add(ZalravanHttpClient.MultipartPart.text("version", version == null ? "0.0.1" : version));
        parts.add(ZalravanHttpClient.MultipartPart.text("workspace_id", auth.workspaceId()));
        parts.add(ZalravanHttpClient.MultipartPart.text("public_key", auth.publicKey()));
        parts.add(ZalravanHttpClient.MultipartPart.text("type", type));
        JsonNode data = http.postMultipart(url, parts, auth).get("data");
        // A boolean result is wrapped as {"success": value} so that this case still returns a Map,
        // and other shapes go through convertToMap.
        if (data != null && data.isBoolean()) {
            return Map.of("success", data.booleanValue());
        }
        return http.convertToMap(data);
    }

}
