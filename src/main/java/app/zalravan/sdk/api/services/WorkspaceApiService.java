/*
 * Reads workspace details and the workspace private key from the workspaces service of one
 * environment. Both calls fill the workspace id into the path and add public_key and user_id from
 * the RequestContext as query parameters. fetchPrivateKey sends its request with a new context
 * that carries a caller-supplied access key.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class WorkspaceApiService {
    private final ZalravanHttpClient http;

    public WorkspaceApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "workspaces"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> fetchWorkspaceById(RequestContext auth, boolean subCheck) {
        String url = StringUtils.parameterize("/workspaces/v1/get/:workspace_id", ":workspace_id", auth.workspaceId());
        // subCheck is formatted as true or false in the check parameter, for example check=false.
        url += String.format("?public_key=%s&user_id=%s&check=%s", auth.publicKey(), auth.userId(), subCheck);
        JsonNode data = http.get(url, auth).get("data");
        return http.convertToMap(data);
    }

    /**
     * Fetch the workspace private key, sending the request with a context that carries the given access key.
     */
    public String fetchPrivateKey(RequestContext auth, String accessKey) {
        // The new context copies workspace, user, public key and token from auth and puts
        // accessKey last, while the auth object passed in is left as it was.
        RequestContext requestContext = new RequestContext(auth.workspaceId(), auth.userId(), auth.publicKey(), auth.token(), accessKey);
        String url = StringUtils.parameterize("/workspaces/v1/:workspace_id/private-key", ":workspace_id", auth.workspaceId());
        url += String.format("?public_key=%s&user_id=%s", auth.publicKey(), auth.userId());
        JsonNode data = http.get(url, requestContext).get("data");
        // Only the private_key text is taken from the data object.
        return data.get("private_key").asText();
    }
}
