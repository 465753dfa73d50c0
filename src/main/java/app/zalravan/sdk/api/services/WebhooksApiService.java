/*
 * Lists, registers and creates links for webhooks through a client bound to the webhooks service
 * of one environment. Listing sends workspace_id, user_id and public_key from the RequestContext
 * as query parameters. Register and generate-link put the same three identifiers in a body and
 * nest the caller's payload under data.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebhooksApiService {
    private final ZalravanHttpClient http;

    public WebhooksApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "webhooks"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    public Object fetchWebhooks(Map<String, Object> payload, RequestContext auth) {
        String url = "/webhooks/v1/webhooks" + String.format("?workspace_id=%s&user_id=%s&public_key=%s",
                auth.workspaceId(), auth.userId(), auth.publicKey());
        JsonNode data = http.get(url, auth).get("data");
        // The data node is converted to a map, although the method is declared to return Object.
        return http.convertToMap(data);
    }

    public Object registerWebhooks(List<Map<String, Object>> payload, RequestContext auth) {
        // The three identifiers are copied from the context into the body, and the payload sits
        // beside them under data.
        Map<String, Object> body = new HashMap<>();
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        body.put("data", payload);
        // The data node is returned as a Jackson JsonNode without conversion, unlike
        // fetchWebhooks.
        return http.post("/webhooks/v1/register", body, auth).get("data");
    }

    @SuppressWarnings("unchecked")
    public String generateLink(Map<String, Object> payload, RequestContext auth) {
        Map<String, Object> body = new HashMap<>();
        body.put("workspace_id", auth.workspaceId());
        body.put("user_id", auth.userId());
        body.put("public_key", auth.publicKey());
        body.put("data", payload);
        JsonNode data = http.post("/webhooks/v1/generate-link", body, auth).get("data");
        // Only the link field of the returned data object is kept, read as text.
        return data.get("link").asText();
    }
}
