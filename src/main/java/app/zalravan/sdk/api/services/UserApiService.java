/*
 * Looks up a user by posting a caller-built payload to the users login endpoint of the chosen
 * environment and returning the data member as a map.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class UserApiService {
    private final ZalravanHttpClient http;

    public UserApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "users"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> fetchUserByPrivateKey(Map<String, Object> payload) {
        // null is passed as the request context here, so the payload is the only input the request
        // gets from the caller.
        JsonNode data = http.post("/users/v1/login/authKey", payload, null).get("data");
        return http.convertToMap(data);
    }
}
