/*
 * Fetches pricing configuration through a ZalravanHttpClient bound to the environment's "pricing"
 * base URL. fetchPricingByTag fills the app id and pricing tag into the path, sends the caller's
 * credentials as query parameters and returns the response's data node as a map.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class PricingApiService {

    private final ZalravanHttpClient http;

    public PricingApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "pricing"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    /**
     * Fetches an app's pricing config by its tag and returns the {@code data}
     * block of the response.
     */
    public Map<String, Object> fetchPricingByTag(String appId, String pricingTag, RequestContext auth) {
        String url = StringUtils.parameterize("/pricing/v1/tag/:app_id/:pricing_tag",
                ":app_id", appId);
        // Fills :pricing_tag in the URL that already holds the app id; for example, app a1 and tag
        // basic give /pricing/v1/tag/a1/basic.
        url = StringUtils.parameterize(url, ":pricing_tag", pricingTag);

        Map<String, Object> query = new HashMap<>();
        query.put("workspace_id", auth.workspaceId());
        query.put("user_id", auth.userId());
        query.put("public_key", auth.publicKey());

        JsonNode envelope = http.get(url + StringUtils.buildQueryString(query), auth);
        JsonNode data = envelope.get("data");
        return http.convertToMap(data);
    }
}
