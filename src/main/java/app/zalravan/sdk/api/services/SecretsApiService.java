/*
 * Wraps the workspace secrets endpoints for one environment. Each method builds a path under the
 * secrets route, fills the workspace id and any secret key from its arguments, and appends
 * public_key and user_id from the RequestContext as query parameters. It then calls the one
 * ZalravanHttpClient made for the workspaces base URL. Replies are unwrapped from their data
 * member into maps or a list, while delete and revoke ignore the reply and report true.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public class SecretsApiService {
    /**
     * One client serves every call of this instance, and its base URL is fixed in the constructor,
     * so a different environment needs a new service.
     */
    private final ZalravanHttpClient http;

    public SecretsApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "workspaces"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> create(RequestContext auth, Map<String, Object> input) {
        // StringUtils.parameterize is given the placeholder token and the context's workspace id
        // to fill the path before any query text is added.
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets", ":workspace_id", auth.workspaceId());
        // String.format inserts the values as given, so a null public key or user id would appear
        // as the text null in the query.
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        // Only the data member of the response body is kept; the rest of the envelope is dropped
        // before conversion.
        JsonNode data = http.post(url, input, auth).get("data");
        return http.convertToMap(data);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> fetchAll(RequestContext auth) {
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets", ":workspace_id", auth.workspaceId());
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        JsonNode data = http.get(url, auth).get("data");
        // The list is converted with the raw List.class, so the declared map element type is not
        // checked at runtime.
        return http.convert(data, List.class);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> fetch(RequestContext auth, String key) {
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets/:key", ":workspace_id", auth.workspaceId());
        // The key is filled after the workspace id so both placeholders are resolved before the
        // query string is appended.
        url = StringUtils.parameterize(url, ":key", key);
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> fetchEncrypted(RequestContext auth, String key) {
        // Same steps as fetch, but aimed at the encrypted sub-path of the secret.
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets/:key/encrypted", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":key", key);
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> update(RequestContext auth, String key, Map<String, Object> input) {
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets/:key", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":key", key);
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        // PUT sends the caller's input map as the body, and the updated record is read from data.
        JsonNode data = http.put(url, input, auth).get("data");
        return http.convertToMap(data);
    }

    public boolean delete(RequestContext auth, String key) {
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets/:key", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":key", key);
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        // The reply is not inspected; true is returned whenever this call returns normally.
        http.delete(url, auth);
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean revoke(RequestContext auth, String key) {
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/secrets/:key/revoke", ":workspace_id", auth.workspaceId());
        url = StringUtils.parameterize(url, ":key", key);
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        // Revocation is a POST with an empty map body, so the action is carried entirely by the
        // revoke path.
        http.post(url, Map.of(), auth);
        return true;
    }
}
