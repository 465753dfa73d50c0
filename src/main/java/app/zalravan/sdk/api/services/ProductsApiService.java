/*
 * Wraps the integrations HTTP endpoints for products, their components, stored files, session
 * users and bootstrap lookups, with one method per remote call. Each method builds a path and
 * usually a query string or JSON body. These carry a workspace id plus the user id and public key
 * from the RequestContext, and the same RequestContext is also handed to the single
 * ZalravanHttpClient the instance holds. Each response that is read is reduced to its "data" field
 * and converted into a map, a list or one of the BootstrapModels response records. The two
 * component fetches route failures through the private isNotFound and unwrapApiException helpers
 * so that not-found errors come back as null.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.ApiException;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state besides the HTTP client, and every identity value arrives through the
 * RequestContext argument, so one instance can serve calls made for different contexts.
 */
public class ProductsApiService {
    private final ZalravanHttpClient http;

    public ProductsApiService(EnvType environment) {
        // The base URL is resolved from the environment for the "integrations" service, and every
        // path used below is relative to it.
        http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "integrations"));
    }

    /**
     * Points the client at an explicit base URL instead of one resolved from an EnvType.
     */
    public ProductsApiService(String baseUrl) {
        http = new ZalravanHttpClient(baseUrl);
    }

    public Map<String, Object> createProduct(Map<String, Object> payload, RequestContext auth) {
        // Copying into a new HashMap leaves the caller's payload untouched. The three puts below
        // then override any workspace_id, user_id or public_key the payload already carried.
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode res = http.post("/integrations/v1/create", body, auth);
        // Only the "data" field of the response envelope is converted and returned, and any other
        // envelope fields are dropped.
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public void updateProduct(String productId, Map<String, Object> payload, RequestContext auth) {
        // The ":product_id" placeholder is replaced with productId, so productId "abc" gives
        // /integrations/v1/abc.
        String url = StringUtils.parameterize("/integrations/v1/:product_id", ":product_id", productId);
        // Uses the same copy-then-override body as createProduct. The PUT response is never read,
        // so nothing is returned.
        Map<String, Object> body = new HashMap<>(payload);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        http.put(url, body, auth);
    }

    public void deleteProduct(String productId, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/:product_id", ":product_id", productId);
        // DELETE sends no body here, so the identifying fields travel in the query string instead.
        url = url + String.format("?workspace_id=%s&public_key=%s&user_id=%s", auth.workspaceId(), auth.publicKey(), auth.userId());
        http.delete(url, auth);
    }

    public Map<String, Object> fetchProduct(String productId, RequestContext auth) {
        String url = StringUtils.parameterize("/integrations/v1/:product_id", ":product_id", productId);
        String query = String.format("?workspace_id=%s&public_key=%s&user_id=%s", auth.workspaceId(), auth.publicKey(), auth.userId());
        JsonNode res = http.get(url + query, auth);
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> fetchProductByTag(String productTag, RequestContext auth) {
        // Query values are inserted by String.format exactly as given, so tag "beta" yields
        // /integrations/v1/fetch/tag?workspace_id=...&user_id=...&public_key=...&tag=beta.
        String url = String.format("%s?workspace_id=%s&user_id=%s&public_key=%s&tag=%s",
                "/integrations/v1/fetch/tag", auth.workspaceId(), auth.userId(), auth.publicKey(), productTag);
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public List<Map<String, Object>> fetchWorkspaceProducts(String status, RequestContext auth) {
        // The two placeholders are filled in two passes, workspace id from auth first and then
        // status. With workspace "w1" and status "active" the path becomes
        // /integrations/v1/workspace/w1/active.
        String url = StringUtils.parameterize("/integrations/v1/workspace/:workspace_id/:status", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":status", status);
        // The workspace id is already in the path, so only user_id and public_key are added as
        // query parameters.
        url = url + "?user_id=" + auth.userId() + "&public_key=" + auth.publicKey();
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        // The conversion uses the raw List class, so the List<Map<String, Object>> return type is
        // unchecked and the element types are whatever the converter yields.
        return http.convert(data, List.class);
    }

    public List<Map<String, Object>> fetchProductStorageFiles(Map<String, Object> payload, RequestContext auth) {
        // Missing payload keys fall back to defaults: an empty product and event, page 1 and limit
        // 20. A payload of only product "p1" gives ...&product=p1&event=&page=1&limit=20.
        String url = String.format("%s?workspace_id=%s&user_id=%s&public_key=%s&product=%s&event=%s&page=%s&limit=%s",
                "/integrations/v1/files", auth.workspaceId(), auth.userId(), auth.publicKey(),
                payload.getOrDefault("product", ""), payload.getOrDefault("event", ""),
                payload.getOrDefault("page", 1), payload.getOrDefault("limit", 20));
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, List.class);
    }

    public List<Map<String, Object>> fetchProductSessionUsers(Map<String, Object> payload, RequestContext auth) {
        // Uses the same defaulting as fetchProductStorageFiles, with session and env also
        // defaulting to empty strings.
        String url = String.format("%s?workspace_id=%s&user_id=%s&public_key=%s&product=%s&session=%s&env=%s&page=%s&limit=%s",
                "/integrations/v1/users", auth.workspaceId(), auth.userId(), auth.publicKey(),
                payload.getOrDefault("product", ""), payload.getOrDefault("session", ""),
                payload.getOrDefault("env", ""), payload.getOrDefault("page", 1), payload.getOrDefault("limit", 20));
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, List.class);
    }

    public Map<String, Object> fetchProductSessionUser(String zalravanUserId, RequestContext auth) {
        // The user id becomes a path segment after /integrations/v1/users, whereas the list call
        // passes its filters in the query string.
        String url = String.format("%s/%s?workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/users", zalravanUserId, auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public Map<String, Object> checkProductNameExists(String name, RequestContext auth) {
        // Starts from an empty map rather than from a caller payload, so the request body holds
        // exactly these four fields.
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode res = http.post("/integrations/v1/check-product-exists", body, auth);
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public List<Map<String, Object>> fetchProductComponents(String productId, String componentType, RequestContext auth) {
        // productId and componentType are path segments, so "p1" and "database" give
        // /integrations/v1/components/p1/database.
        String url = String.format("/integrations/v1/components/%s/%s", productId, componentType);
        url = url + String.format("?user_id=%s&public_key=%s&workspace_id=%s", auth.userId(), auth.publicKey(), auth.workspaceId());
        // A failure that isNotFound recognises becomes a null return, so callers must null-check
        // the result. Any other RuntimeException is rethrown unchanged.
        try {
            JsonNode res = http.get(url, auth);
            JsonNode data = res.get("data");
            return http.convert(data, List.class);
        } catch (RuntimeException err) {
            if (isNotFound(err)) return null;
            throw err;
        }
    }

    public Map<String, Object> fetchProductComponentByTag(String productId, String componentType, String tag, RequestContext auth) {
        // Adds the tag as a third path segment after the component type.
        String url = String.format("/integrations/v1/components/%s/%s/%s", productId, componentType, tag);
        url = url + String.format("?user_id=%s&public_key=%s&workspace_id=%s", auth.userId(), auth.publicKey(), auth.workspaceId());
        // Not-found failures are handled the same way as in fetchProductComponents: null is
        // returned for not-found and every other RuntimeException is rethrown.
        try {
            JsonNode res = http.get(url, auth);
            JsonNode data = res.get("data");
            return http.convertToMap(data);
        } catch (RuntimeException err) {
            if (isNotFound(err)) return null;
            throw err;
        }
    }

    public Map<String, Object> initProduct(String id, RequestContext auth) {
        // The ":id" placeholder is filled with id, and the identity fields follow as query
        // parameters.
        String url = StringUtils.parameterize("/integrations/v1/init/:id", ":id", id);
        url = url + String.format("?user_id=%s&public_key=%s&workspace_id=%s", auth.userId(), auth.publicKey(), auth.workspaceId());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public BootstrapModels.BootstrapActionResponse bootstrapAction(BootstrapModels.BootstrapActionParams params, RequestContext auth) {
        // String.format renders each value as given, and a null one becomes the text "null" in the
        // query.
        String url = String.format("%s?env_slug=%s&access_tag=%s&action_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/action",
                params.env_slug(), params.access_tag(), params.action_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        // product_tag is optional here. It is appended only when it is non-null and non-empty,
        // while every other parameter is always formatted in.
        if (params.product_tag() != null && !params.product_tag().isEmpty())
            url = url + "&product_tag=" + params.product_tag();
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapActionResponse.class);
    }

    public BootstrapModels.BootstrapNotificationResponse bootstrapNotification(BootstrapModels.BootstrapNotificationParams params, RequestContext auth) {
        // The notification lookup sends both a notification tag and a message tag alongside the
        // product and environment.
        String url = String.format("%s?product_tag=%s&env_slug=%s&notification_tag=%s&message_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/notification",
                params.product_tag(), params.env_slug(), params.notification_tag(), params.message_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapNotificationResponse.class);
    }

    public BootstrapModels.BootstrapStorageResponse bootstrapStorage(BootstrapModels.BootstrapStorageParams params, RequestContext auth) {
        String url = String.format("%s?product_tag=%s&env_slug=%s&storage_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/storage",
                params.product_tag(), params.env_slug(), params.storage_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapStorageResponse.class);
    }

    public BootstrapModels.BootstrapSessionResponse bootstrapSession(BootstrapModels.BootstrapSessionParams params, RequestContext auth) {
        String url = String.format("%s?product_tag=%s&env_slug=%s&session_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/session",
                params.product_tag(), params.env_slug(), params.session_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapSessionResponse.class);
    }

    public BootstrapModels.BootstrapDatabaseResponse bootstrapDatabase(BootstrapModels.BootstrapDatabaseParams params, RequestContext auth) {
        String url = String.format("%s?product_tag=%s&env_slug=%s&database_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/database",
                params.product_tag(), params.env_slug(), params.database_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapDatabaseResponse.class);
    }

    public BootstrapModels.BootstrapBrokerResponse bootstrapBroker(BootstrapModels.BootstrapBrokerParams params, RequestContext auth) {
        // The StringBuilder lets the optional topic_tag be appended after the fixed parameters.
        StringBuilder url = new StringBuilder(String.format("%s?product_tag=%s&env_slug=%s&broker_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/broker",
                params.product_tag(), params.env_slug(), params.broker_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey()));
        // topic_tag is skipped when it is null or blank, so a whitespace-only tag such as " " is
        // also left out. bootstrapAction, by contrast, only checks isEmpty.
        if (params.topic_tag() != null && !params.topic_tag().isBlank())
            url.append("&topic_tag=").append(params.topic_tag());
        JsonNode res = http.get(url.toString(), auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapBrokerResponse.class);
    }

    public BootstrapModels.BootstrapGraphResponse bootstrapGraph(BootstrapModels.BootstrapGraphParams params, RequestContext auth) {
        String url = String.format("%s?product_tag=%s&env_slug=%s&graph_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/graph",
                params.product_tag(), params.env_slug(), params.graph_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapGraphResponse.class);
    }

    public BootstrapModels.BootstrapVectorResponse bootstrapVector(BootstrapModels.BootstrapVectorParams params, RequestContext auth) {
        String url = String.format("%s?product_tag=%s&env_slug=%s&vector_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/vector",
                params.product_tag(), params.env_slug(), params.vector_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapVectorResponse.class);
    }

    public BootstrapModels.BootstrapResilienceResponse bootstrapResilience(BootstrapModels.BootstrapResilienceParams params, RequestContext auth) {
        // Sends both component_type and component_tag, where the other bootstrap lookups send a
        // single tag.
        String url = String.format("%s?product_tag=%s&env_slug=%s&component_type=%s&component_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/resilience",
                params.product_tag(), params.env_slug(), params.component_type(), params.component_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapResilienceResponse.class);
    }

    public BootstrapModels.BootstrapIntelligenceResponse bootstrapIntelligence(BootstrapModels.BootstrapIntelligenceParams params, RequestContext auth) {
        String url = String.format("%s?product_tag=%s&env_slug=%s&agent_tag=%s&workspace_id=%s&user_id=%s&public_key=%s",
                "/integrations/v1/bootstrap/intelligence",
                params.product_tag(), params.env_slug(), params.agent_tag(),
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode res = http.get(url, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.BootstrapIntelligenceResponse.class);
    }

    public Map<String, Object> bootstrapFeature(BootstrapModels.BootstrapFeatureParams params, RequestContext auth) {
        // The request is a POST with a JSON body. workspace_id comes from params rather than from
        // auth, while user_id and public_key still come from auth.
        Map<String, Object> body = new HashMap<>();
        body.put("product_tag", params.product_tag());
        body.put("env_slug", params.env_slug());
        body.put("workspace_id", params.workspace_id());
        body.put("steps", params.steps());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode res = http.post("/integrations/v1/bootstrap/feature", body, auth);
        JsonNode data = res.get("data");
        return http.convertToMap(data);
    }

    public BootstrapModels.GenerateExecutablePayloadResponse generateExecutablePayload(
            BootstrapModels.GenerateExecutablePayloadParams params, RequestContext auth) {
        // Every params field is copied into the body as is, null values included, followed by the
        // three identity fields from auth.
        Map<String, Object> body = new HashMap<>();
        body.put("product_tag", params.product_tag());
        body.put("env_slug", params.env_slug());
        body.put("operation_family", params.operation_family());
        body.put("method", params.method());
        body.put("targets", params.targets());
        body.put("include_session", params.include_session());
        body.put("include_cache", params.include_cache());
        body.put("schema_mode", params.schema_mode());
        body.put("input_hint", params.input_hint());
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        JsonNode res = http.post("/integrations/v1/payloads/generate", body, auth);
        JsonNode data = res.get("data");
        return http.convert(data, BootstrapModels.GenerateExecutablePayloadResponse.class);
    }

    /**
     * Matches in two ways: an ApiException with status 404 anywhere in the cause chain, or failing
     * that a top-level message containing the lowercase text "not found". "Product not found"
     * matches and "Not Found" does not, and a 500 ApiException whose message contains "not found"
     * still matches.
     */
    private static boolean isNotFound(Throwable error) {
        var api = unwrapApiException(error);
        if (api != null && api.getStatusCode() == 404) return true;
        String message = error.getMessage();
        return message != null && message.contains("not found");
    }

    private static ApiException unwrapApiException(Throwable error) {
        // Walks getCause() from the error itself outward and returns the first ApiException it
        // meets, or null when the chain holds none.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof ApiException api) return api;
        }
        return null;
    }
}
